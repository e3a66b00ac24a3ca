/*
 * Entry point to the HTTP layer: it wraps one RequestQueue in a single VolleyClient and gives each
 * endpoint template that same client plus its own base host. All templates are created once in the
 * constructor and handed out through getters, so every request they make shares one queue, and no
 * template is ever replaced or rebuilt.
 */
package pritero.co.base.httpApi.api;

import com.android.volley.RequestQueue;

import pritero.co.base.httpApi.impl.VolleyClient;

public class ApiTemplate {
    private DataTemplate dataTemplate;
    private TokenTemplate tokenTemplate;
    private UpdateTemplate updateTemplate;
    private CompayServerTemplate compayServerTemplate;
    private AvcallStatisTemplate avcallStatisTemplate;
    private TvSrcTemplate tvSrcTemplate;
    private ToPdfTemplate toPdfTemplate;
    private SDKDataTemplate sdkDataTemplate;
    private UIManagerTemplate uiManagerTemplate;

    private VolleyClient mClient;

    public ApiTemplate(RequestQueue requestQueue) {
        // The client must exist before the templates below are built, because each one is handed
        // this same instance.
        mClient = new VolleyClient(requestQueue);

        // Each base host is fixed here, so changing a service address means editing this list.
        // Only the enterprise host ends with a slash, while the paths the templates add start
        // without one.
        dataTemplate = new DataTemplate(mClient, "http://im.cloudhost.example");
        tokenTemplate = new TokenTemplate(mClient, "http://console.cloudhost.example");
        updateTemplate = new UpdateTemplate(mClient, "http://update.tvupdate.example");
        compayServerTemplate = new CompayServerTemplate(mClient, "http://enterprise.cloudhost.example/");
        avcallStatisTemplate = new AvcallStatisTemplate(mClient, "http://conference.cloudhost.example");
        tvSrcTemplate = new TvSrcTemplate(mClient,"http://tvbackend.cloudhost.example");
        toPdfTemplate = new ToPdfTemplate(mClient,"http://doc2pi.cloudhost.example");
        sdkDataTemplate = new SDKDataTemplate(mClient,"http://api.cloudhost.example");
        uiManagerTemplate = new UIManagerTemplate(mClient,"http://tvmanager.cloudhost.example");
    }

    public DataTemplate getDataTemplate() {
        return dataTemplate;
    }

    public TokenTemplate getTokenTemplate() {
        return tokenTemplate;
    }

    public UpdateTemplate getUpdateTemplate() {
        return updateTemplate;
    }

    public CompayServerTemplate getCompayServerTemplate() {
        return compayServerTemplate;
    }

    public AvcallStatisTemplate getAvcallStatisTemplate() {
        return avcallStatisTemplate;
    }

    public TvSrcTemplate getTvSrcTemplate() {
        return tvSrcTemplate;
    }

    public ToPdfTemplate getToPdfTemplate() {
        return toPdfTemplate;
    }

    public SDKDataTemplate getSdkDataTemplate() {
        return sdkDataTemplate;
    }

    public UIManagerTemplate getUiManagerTemplate() {
        return uiManagerTemplate;
    }
}
