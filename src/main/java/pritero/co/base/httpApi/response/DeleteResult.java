/*
 * Exposes only state, which is null when the answer lacks it.
 */
package pritero.co.base.httpApi.response;

/**
 * 删除文件的返回值.
 */
public class DeleteResult {
    private String state;

    public String getState() {
        return state;
    }
}
