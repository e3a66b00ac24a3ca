/*
 * Looks up information for one document by id on the conversion host, with no token, and returns a
 * FilePdfInfoResult through the callback.
 */
package pritero.co.base.httpApi.api;

import pritero.co.base.httpApi.impl.MyCallback;
import pritero.co.base.httpApi.impl.MyRequest;
import pritero.co.base.httpApi.impl.MyVolleyListener;
import pritero.co.base.httpApi.impl.VolleyClient;
import pritero.co.base.httpApi.response.FilePdfInfoResult;

public class ToPdfTemplate extends BaseTemplate {
    public ToPdfTemplate(VolleyClient client, String server) {
        super(client);
        setServer(server);
    }

    public Object getFileInfo(String id, MyCallback<FilePdfInfoResult> callback) {
        // id is placed into v1/documents/{id}/info without encoding, and a null id becomes the
        // literal text null.
        String url = getUrl("v1/documents/" + id + "/info");

        MyRequest<FilePdfInfoResult> mRequest = new MyRequest<FilePdfInfoResult>(null, url, FilePdfInfoResult.class, new MyVolleyListener(callback));
        return postRequest(mRequest);
    }
}
