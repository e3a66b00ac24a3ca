/*
 * Sends call-related requests to the conference host. One hands a GetAgorakey body for
 * v1/validates to postRequest and expects a GetAgorakeyResult; the other sends statistics under a
 * caller-given code. Both pass null as the token and wrap the caller's MyCallback in a
 * MyVolleyListener.
 */
package pritero.co.base.httpApi.api;

import pritero.co.base.httpApi.impl.MyCallback;
import pritero.co.base.httpApi.impl.MyRequest;
import pritero.co.base.httpApi.impl.MyVolleyListener;
import pritero.co.base.httpApi.impl.VolleyClient;
import pritero.co.base.httpApi.request.AvcallStatis;
import pritero.co.base.httpApi.request.GetAgorakey;
import pritero.co.base.httpApi.response.GetAgorakeyResult;
import pritero.co.base.httpApi.response.ServerCommonResult;

public class AvcallStatisTemplate extends BaseTemplate {
    public AvcallStatisTemplate(VolleyClient client, String server) {
        super(client);
        setServer(server);
    }


    public Object getAgoraKey(GetAgorakey getAlias, MyCallback<GetAgorakeyResult> callback) {
        String url = getUrl("v1/validates");
        MyRequest<GetAgorakeyResult> mRequest = new MyRequest<GetAgorakeyResult>(null, url, getAlias, GetAgorakeyResult.class, new MyVolleyListener(callback));
        return postRequest(mRequest);
    }

    public Object sendAvcallStatis(String code, AvcallStatis avcallStatis, MyCallback<ServerCommonResult> callback) {
        // code becomes a path segment as given, with no encoding. For example, code "c1" yields
        // v1/statistics/c1?d= followed by the current milliseconds, so repeated sends never share
        // a URL.
        String url = getUrl("v1/statistics/") + code + "?d=" + System.currentTimeMillis();
        MyRequest<ServerCommonResult> mRequest = new MyRequest<ServerCommonResult>(null, url, avcallStatis, ServerCommonResult.class, new MyVolleyListener(callback));
        return postRequest(mRequest);
    }
}
