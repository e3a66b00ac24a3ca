/*
 * Plain serializable holder of a user's display data. CurrentUser builds one from the login's
 * ContactEntity and passes it to its User superclass.
 */
package pritero.co.im.entities;

import java.io.Serializable;

/**
 * The data of an im.model.User: id, name and avatar.
 */
public class UserEntity implements Serializable {
    private String id;
    private String name;
    private String avatarUrl;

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
}
