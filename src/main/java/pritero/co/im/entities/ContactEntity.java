/*
 * Holds one user read from a JSON object of the HTTP API, copied field by field in parse.
 * CurrentUser turns it into a UserEntity and leaves the role behind.
 */
package pritero.co.im.entities;

import com.yun2win.utils.Json;

import java.io.Serializable;

/**
 * A user as the IM side knows it, read from the user JSON of the HTTP API (LoginResult /
 * UserInfoResult keys: id, name, avatarUrl, role).
 */
public class ContactEntity implements Serializable {
    private String id;
    private String name;
    private String avatarUrl;
    /**
     * Not carried over when CurrentUser converts this into a UserEntity.
     */
    private String role;

    /**
     * Each field is read with Json.getStr under the key of the same name. What a missing key gives
     * depends on Json.getStr, so callers should not count on any field being set.
     */
    public static ContactEntity parse(Json json) {
        ContactEntity entity = new ContactEntity();
        entity.setId(json.getStr("id"));
        entity.setName(json.getStr("name"));
        entity.setAvatarUrl(json.getStr("avatarUrl"));
        entity.setRole(json.getStr("role"));
        return entity;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }
}
