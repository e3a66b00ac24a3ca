/*
 * Reads two JSON files from the update host with no token: an update descriptor parsed into
 * UpdateResult and a mobile link file parsed into PhoneUrlResult.
 */
package pritero.co.base.httpApi.api;

import pritero.co.base.httpApi.impl.MyCallback;
import pritero.co.base.httpApi.impl.MyRequest;
import pritero.co.base.httpApi.impl.MyVolleyListener;
import pritero.co.base.httpApi.impl.VolleyClient;
import pritero.co.base.httpApi.response.PhoneUrlResult;
import pritero.co.base.httpApi.response.UpdateResult;

public class UpdateTemplate extends BaseTemplate {

    public UpdateTemplate(VolleyClient client, String server) {
        super(client);
        setServer(server);
    }

    public Object getUpdate(MyCallback<UpdateResult> callback) {
        String url;
        // the internal build flavor reads the test update file
        if ("pritero".equals("internal"))
            url = getUrl("test/cotv.json");
        else
            url = getUrl("tv/cotv.json");

        MyRequest<UpdateResult> mRequest = new MyRequest<UpdateResult>(null, url, UpdateResult.class, new MyVolleyListener(callback));
        return postRequest(mRequest);
    }

    public Object getPhoneUrl(MyCallback<PhoneUrlResult> callback) {
        // mobile.json has no flavor check and no timestamp, so the same URL is requested every
        // time.
        String url = getUrl("mobile.json");

        MyRequest<PhoneUrlResult> mRequest = new MyRequest<PhoneUrlResult>(null, url, PhoneUrlResult.class, new MyVolleyListener(callback));
        return postRequest(mRequest);
    }
}
