/*
 * Mostly read-only. Only name and role have setters, so a caller can change those before sending
 * the object back while id, token, key and secret keep their received values.
 */
package pritero.co.base.httpApi.response;

/**
 * 登录返回的用户信息; also sent back as the body of putUserInfo.
 */
public class LoginResult {
    private String id;
    private String name;
    private String avatarUrl;
    private String role; // "tv" for a TV account
    private String token;
    /**
     * key and secret come only from the server; no setter changes them.
     */
    private String key;
    private String secret;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getToken() {
        return token;
    }

    public String getKey() {
        return key;
    }

    public String getSecret() {
        return secret;
    }
}
