/*
 * Describes a member to add to a session: user id, display name, avatar, role and status, all set
 * through write-only setters. Unset fields stay null.
 */
package pritero.co.base.httpApi.request;

/**
 * Body of a new session member (POST v1/sessions/{id}/members).
 */
public class SessionUser {
    private String userId;
    private String name;
    private String avatarUrl;
    private String role;
    private String status;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
