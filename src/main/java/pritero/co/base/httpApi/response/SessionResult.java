/*
 * Only extend can be changed. To update meeting state, parse extend as a SessionExtend, modify it,
 * pass its toString to setExtend, and send the object back.
 */
package pritero.co.base.httpApi.response;

/**
 * 会话信息 (v1/sessions); also sent back as the body of modifySession.
 */
public class SessionResult {
    private String id;
    private String avatarUrl;
    private String updatedAt;
    private String extend; // JSON of SessionExtend

    public String getId() {
        return id;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }
}
