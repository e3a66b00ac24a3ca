/*
 * Collects a new session through setters only; the String fields stay null until set.
 */
package pritero.co.base.httpApi.request;

/**
 * Body of a new session (POST v1/sessions); extend is the JSON text of a SessionExtend.
 */
public class SessionData {
    private String name;
    /**
     * A primitive boolean, so it cannot be null and is false unless set.
     */
    private boolean nameChanged;
    private String secureType;
    private String type;
    private String avatarUrl;
    /**
     * Pass the toString text of a SessionExtend here, since the field takes JSON text, not the
     * object.
     */
    private String extend;

    public void setName(String name) {
        this.name = name;
    }

    public void setNameChanged(boolean nameChanged) {
        this.nameChanged = nameChanged;
    }

    public void setSecureType(String secureType) {
        this.secureType = secureType;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }
}
