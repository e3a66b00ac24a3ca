/*
 * Wraps a UserEntity; getEntity creates an empty one on first call when none was given, so it
 * never returns null.
 */
package pritero.co.im.model;

import java.io.Serializable;

import pritero.co.im.entities.UserEntity;

public class User implements Serializable {
    private UserEntity entity;


    public User() {
    }

    public User(UserEntity entity) {
        this.entity = entity;

    }

    public UserEntity getEntity() {
        if(this.entity == null) {
            this.entity = new UserEntity();
        }
        return this.entity;
    }
}
