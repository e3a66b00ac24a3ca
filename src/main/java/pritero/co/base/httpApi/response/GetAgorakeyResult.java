/*
 * status is text, so compare it with the string "200", not a number. Each field is null when
 * absent.
 */
package pritero.co.base.httpApi.response;

/**
 * 通话频道key (v1/validates): status "200" means message holds the key, otherwise error says why.
 */
public class GetAgorakeyResult {
    private String status;
    private String message; // 频道key
    private String error;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getError() {
        return error;
    }
}
