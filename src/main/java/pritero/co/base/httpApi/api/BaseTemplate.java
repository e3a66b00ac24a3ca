/*
 * Holds the base address that getUrl puts in front of every API path, and hands each built request
 * to one shared VolleyClient.
 */
package pritero.co.base.httpApi.api;

import com.android.volley.Request;

import pritero.co.base.httpApi.impl.VolleyClient;

/**
 * Shared part of the API templates: the server address and the request queue. Every request
 * is queued with a fresh tag, which the caller may hand back to cancelRequest.
 */
public class BaseTemplate {
    private VolleyClient mClient;
    /**
     * Empty until setServer runs, so until then getUrl returns the path alone.
     */
    private String mServer = "";

    public BaseTemplate(VolleyClient client) {
        mClient = client;
    }

    /**
     * The server address; a "/" is added when it does not end with one.
     */
    public void setServer(String server) {
        if (server == null) {
            server = "";
        }
        // "host" becomes "host/", so getUrl("users") gives "host/users", and a null server becomes
        // "/". Paths therefore should not start with "/".
        if (!server.endsWith("/")) {
            server += "/";
        }
        mServer = server;
    }

    public String getUrl(String path) {
        return mServer + path;
    }

    /**
     * Queues the request and returns its tag.
     */
    public Object postRequest(Request<?> request) {
        // A new Object is unique, so this tag matches only this request, and cancelling it leaves
        // other requests alone.
        Object tag = new Object();
        request.setTag(tag);
        mClient.addRequest(request);
        return tag;
    }

    /**
     * Cancels the request queued under this tag (a tag from postRequest); null is ignored.
     */
    public void cancelRequest(Object tag) {
        if (tag != null) {
            mClient.cancelAll(tag);
        }
    }
}
