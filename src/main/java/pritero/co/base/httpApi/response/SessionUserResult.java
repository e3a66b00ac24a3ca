/*
 * Exposes only the added member's name, which is null when absent.
 */
package pritero.co.base.httpApi.response;

/**
 * 加入会话的成员 (v1/sessions/{id}/members).
 */
public class SessionUserResult {
    private String name;

    public String getName() {
        return name;
    }
}
