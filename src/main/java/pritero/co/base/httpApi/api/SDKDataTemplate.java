/*
 * Sends SDK statistics to the API host and requests SDK info from it. Both calls send a body with
 * no token; one expects a PublicResult and the other an SDKInfoResult, delivered through the
 * wrapped callback.
 */
package pritero.co.base.httpApi.api;

import pritero.co.base.httpApi.impl.MyCallback;
import pritero.co.base.httpApi.impl.MyRequest;
import pritero.co.base.httpApi.impl.MyVolleyListener;
import pritero.co.base.httpApi.impl.VolleyClient;
import pritero.co.base.httpApi.request.SDKInfo;
import pritero.co.base.httpApi.request.SDKStatis;
import pritero.co.base.httpApi.response.PublicResult;
import pritero.co.base.httpApi.response.SDKInfoResult;

public class SDKDataTemplate extends BaseTemplate {
    public SDKDataTemplate(VolleyClient client, String server) {
        super(client);
        setServer(server);
    }

    public Object sendSDKCount(SDKStatis sdkStatis, MyCallback<PublicResult> callback) {
        // Both paths are used as they are, with no id or timestamp added, so every call hits the
        // same URL and differs only in its body.
        String url = getUrl("stat/tvConnect");

        MyRequest<PublicResult> mRequest = new MyRequest<PublicResult>(null, url, sdkStatis, PublicResult.class, new MyVolleyListener(callback));
        return postRequest(mRequest);
    }

    public Object getSDKInfo(SDKInfo sdkInfo,MyCallback<SDKInfoResult> callback) {
        String url = getUrl("tvConnect/info");

        MyRequest<SDKInfoResult> mRequest = new MyRequest<SDKInfoResult>(null, url, sdkInfo, SDKInfoResult.class, new MyVolleyListener(callback));
        return postRequest(mRequest);
    }
}
