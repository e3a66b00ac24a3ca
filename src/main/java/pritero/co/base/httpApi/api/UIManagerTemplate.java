/*
 * Fetches binding data from the TV manager host with the caller's token and parses it into
 * UIMangerResult.
 */
package pritero.co.base.httpApi.api;

import pritero.co.base.httpApi.impl.MyCallback;
import pritero.co.base.httpApi.impl.MyRequest;
import pritero.co.base.httpApi.impl.MyVolleyListener;
import pritero.co.base.httpApi.impl.VolleyClient;
import pritero.co.base.httpApi.response.UIMangerResult;

public class UIManagerTemplate extends BaseTemplate {
    public UIManagerTemplate(VolleyClient client, String server) {
        super(client);
        setServer(server);
    }

    public Object getUIManagerData(String token, MyCallback<UIMangerResult> callback) {

        // The path is the single segment binding, with no query or timestamp added.
        String url = getUrl("binding");

        MyRequest<UIMangerResult> mRequest = new MyRequest<UIMangerResult>(token, url, UIMangerResult.class, new MyVolleyListener(callback));
        return postRequest(mRequest);
    }
}
