/*
 * Value object that MyVolleyListener builds for every failed call and hands to MyCallback.onError.
 */
package pritero.co.base.httpApi.impl;

/**
 * A failed API call: the server's message (or the network error text) and the HTTP status code
 * (0 when no answer came back).
 */
public class MyErrorMessage {
    private int code;
    private String message;

    /**
     * Leaves code at 0 and message null.
     */
    public MyErrorMessage() {
    }

    public MyErrorMessage(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        // Reads as "401: bad token", or "0: TimeoutError" when nothing came back.
        return code + ": " + message;
    }
}
