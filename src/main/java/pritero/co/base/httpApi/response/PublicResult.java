/*
 * success is text, so test it with equals("true"); it is null when absent.
 */
package pritero.co.base.httpApi.response;

/**
 * 通用返回值: success is the string "true" when the call worked.
 */
public class PublicResult {
    private String success;

    public String getSuccess() {
        return success;
    }
}
