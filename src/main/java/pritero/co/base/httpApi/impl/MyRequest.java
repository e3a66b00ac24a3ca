/*
 * A Volley request whose constructor overload picks the HTTP method. The headers carry the bearer
 * token and an optional startTime, and the body is the Gson JSON of the given object. Volley's
 * worker thread parses the answer before it goes to the MyVolleyListener, which is also the error
 * listener. Caching is off for every request.
 */
package pritero.co.base.httpApi.impl;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import pritero.co.base.httpApi.response.DeleteResult;

/**
 * A JSON API request: the body object is sent as JSON (Gson) and the answer body is parsed with
 * Gson into T. GET (no body), POST (body), PUT (body before the url) and DELETE (answer parsed
 * as DeleteResult; an empty body gives null).
 */
public class MyRequest<T> extends Request<T> {
    private static final String CHARSET = "UTF-8";
    private static final Gson GSON = new Gson();

    private final String mToken;
    private final Object mBody;
    /**
     * Class<?> rather than Class<T> lets DELETE pass DeleteResult; the cast in
     * parseNetworkResponse assumes T matches it.
     */
    private final Class<?> mClazz;
    private final MyVolleyListener<T> mListener;
    /**
     * Not final: set after construction but before the request runs, because getHeaders reads it
     * only when the request is performed.
     */
    private String mStartTime;

    /**
     * GET
     */
    public MyRequest(String token, String url, Class<T> clazz, MyVolleyListener<T> listener) {
        this(Method.GET, token, url, null, clazz, listener);
    }

    /**
     * POST
     */
    public MyRequest(String token, String url, Object body, Class<T> clazz, MyVolleyListener<T> listener) {
        // POST and PUT differ only in the order of url and body. With a String body both overloads
        // fit, and the call won't compile until one argument is cast.
        this(Method.POST, token, url, body, clazz, listener);
    }

    /**
     * PUT
     */
    public MyRequest(String token, Object body, String url, Class<T> clazz, MyVolleyListener<T> listener) {
        this(Method.PUT, token, url, body, clazz, listener);
    }

    /**
     * DELETE
     */
    public MyRequest(String token, String url, MyVolleyListener<T> listener) {
        this(Method.DELETE, token, url, null, DeleteResult.class, listener);
    }

    private MyRequest(int method, String token, String url, Object body, Class<?> clazz, MyVolleyListener<T> listener) {
        // The listener doubles as the ErrorListener, so Volley errors and the ParseErrors made
        // below reach it too.
        super(method, url, listener);
        mToken = token;
        mBody = body;
        mClazz = clazz;
        mListener = listener;
        // Every call goes to the network, and no answer is stored in Volley's cache.
        setShouldCache(false);
    }

    /**
     * Start of an incremental query (only entries updated since then); sent as the "startTime"
     * header when not null.
     */
    public void setStartTime(String startTime) {
        mStartTime = startTime;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/json");
        if (mToken != null) {
            headers.put("Authorization", "Bearer " + mToken);
        }
        if (mStartTime != null) {
            headers.put("startTime", mStartTime);
        }
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=" + CHARSET;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        if (mBody == null) {
            // Null means no body is written, as for GET and DELETE.
            return null;
        }
        try {
            return GSON.toJson(mBody).getBytes(CHARSET);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            T result = null;
            // An empty answer, such as a 204, succeeds with a null result.
            if (response.data != null && response.data.length > 0) {
                // The charset comes from the Content-Type header, or is UTF-8 when the header
                // names none.
                String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, CHARSET));
                result = (T) GSON.fromJson(json, mClazz);
            }
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (RuntimeException e) {
            // Gson's syntax errors are RuntimeExceptions. A ParseError made here carries no
            // networkResponse, so the listener reports code 0.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }
}
