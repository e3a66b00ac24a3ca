/*
 * Both methods pass straight through to one RequestQueue; BaseTemplate sends and cancels its
 * requests through here.
 */
package pritero.co.base.httpApi.impl;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

/**
 * Thin wrapper around the Volley RequestQueue that the API templates share.
 */
public class VolleyClient {
    private RequestQueue mRequestQueue;

    public VolleyClient(RequestQueue requestQueue) {
        mRequestQueue = requestQueue;
    }

    /**
     * Queues a request; its answer is delivered on the main looper.
     */
    public <T> Request<T> addRequest(Request<T> request) {
        // Volley returns the same request it was given.
        return mRequestQueue.add(request);
    }

    /**
     * Cancels every queued or running request carrying this tag. A cancelled request delivers
     * nothing to its listener.
     */
    public void cancelAll(Object tag) {
        // A null tag is ignored rather than passed to the queue.
        if (tag != null) {
            mRequestQueue.cancelAll(tag);
        }
    }
}
