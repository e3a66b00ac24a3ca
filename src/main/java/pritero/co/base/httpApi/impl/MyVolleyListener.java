/*
 * Adapts Volley's two listener callbacks to one MyCallback, turning a VolleyError into a
 * MyErrorMessage with the status code and the most useful text it can find. onFinish comes after
 * either onSuccess or onError, so a caller can end a loading state there.
 */
package pritero.co.base.httpApi.impl;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;

/**
 * Passes a request's answer to its MyCallback (which may be null): onSuccess or onError, then
 * onFinish.
 */
public class MyVolleyListener<T> implements Response.Listener<T>, Response.ErrorListener {
    private static final Gson GSON = new Gson();

    private MyCallback<T> mCallback;

    public MyVolleyListener(MyCallback<T> callback) {
        mCallback = callback;
    }

    @Override
    public void onResponse(T response) {
        // With a null callback, the answer is dropped.
        if (mCallback != null) {
            mCallback.onSuccess(response);
            mCallback.onFinish();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (mCallback != null) {
            mCallback.onError(toErrorMessage(error));
            mCallback.onFinish();
        }
    }

    /**
     * The server's "message" field when the error body is a JSON object holding one, else the
     * body text, else the Volley error text. Never null.
     */
    private static MyErrorMessage toErrorMessage(VolleyError error) {
        int code = 0;
        String message = null;
        NetworkResponse response = error.networkResponse;
        if (response != null) {
            // Stays 0 when no answer arrived, as with timeouts or ParseErrors.
            code = response.statusCode;
            if (response.data != null && response.data.length > 0) {
                String body;
                try {
                    body = new String(response.data, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    body = new String(response.data);
                }
                try {
                    // Status 401 with {"message":"bad token"} gives (401, "bad token"); a message
                    // that is an object or an array is kept as its JSON text.
                    JsonObject json = GSON.fromJson(body, JsonObject.class);
                    if (json != null) {
                        JsonElement element = json.get("message");
                        if (element != null && !element.isJsonNull()) {
                            message = element.isJsonPrimitive() ? element.getAsString() : element.toString();
                        }
                    }
                } catch (RuntimeException e) {
                    // not a JSON object
                }
                // Reached when the body wasn't a JSON object or had no message, so a plain "Server
                // down" body becomes the message.
                if (message == null && body.trim().length() > 0) {
                    message = body.trim();
                }
            }
        }
        if (message == null) {
            message = error.getMessage();
        }
        if (message == null) {
            // Last fallback, for example "TimeoutError", so the message is never null.
            message = error.getClass().getSimpleName();
        }
        return new MyErrorMessage(code, message);
    }
}
