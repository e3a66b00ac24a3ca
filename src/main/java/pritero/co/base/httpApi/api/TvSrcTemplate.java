/*
 * Fetches a JSON source list from the TV backend host with no token and parses it into TvSrcResult
 * for the callback.
 */
package pritero.co.base.httpApi.api;

import pritero.co.base.httpApi.impl.MyCallback;
import pritero.co.base.httpApi.impl.MyRequest;
import pritero.co.base.httpApi.impl.MyVolleyListener;
import pritero.co.base.httpApi.impl.VolleyClient;
import pritero.co.base.httpApi.response.TvSrcResult;

public class TvSrcTemplate extends BaseTemplate {

    public TvSrcTemplate(VolleyClient client, String server) {
        super(client);
        setServer(server);
    }

    public Object getTvSrc(MyCallback<TvSrcResult> callback) {
        String url;
        // the source list path depends on the build flavor
        if ("pritero".equals("lielanghr"))
            url = getUrl("release/lielanghr/json/cotvSrc.json");
        else if ("pritero".equals("internal"))
            url = getUrl("debug/internal/json/cotvSrc.json");
        else
            url = getUrl("release/tv1/json/cotvSrc.json");

        MyRequest<TvSrcResult> mRequest = new MyRequest<TvSrcResult>(null, url, TvSrcResult.class, new MyVolleyListener(callback));
        return postRequest(mRequest);
    }

}
