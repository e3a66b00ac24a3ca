/*
 * Builds the logged-in user from a LoginInfo and owns the per-user objects made from it. The order
 * of steps matters: super receives the converted entity first, then Sessions and ImBridges are
 * made with this. ImBridges reads the user's id right away to create its IM client. loginInfo must
 * not be null, since its entity is read before anything else.
 */
package pritero.co.im.manage;

import pritero.co.im.common.UserInfo;
import pritero.co.im.entities.ContactEntity;
import pritero.co.im.entities.UserEntity;
import pritero.co.im.model.User;

/**
 * The logged-in user of the IM side (Users.getCurrentUser): its login data, its sessions and its
 * IM bridge.
 */
public class CurrentUser extends User {
    private UserInfo.LoginInfo loginInfo;
    private Sessions sessions;
    private ImBridges imBridges;

    public CurrentUser(UserInfo.LoginInfo loginInfo) {
        super(toUserEntity(loginInfo.getEntity()));
        this.loginInfo = loginInfo;
        this.sessions = new Sessions(this);
        this.imBridges = new ImBridges(this);
    }

    /**
     * A null ContactEntity gives an empty UserEntity rather than failing, so the user's id is null
     * then.
     */
    private static UserEntity toUserEntity(ContactEntity contact) {
        UserEntity entity = new UserEntity();
        if (contact != null) {
            entity.setId(contact.getId());
            entity.setName(contact.getName());
            entity.setAvatarUrl(contact.getAvatarUrl());
        }
        return entity;
    }

    public UserInfo.LoginInfo getLoginInfo() {
        return loginInfo;
    }

    public Sessions getSessions() {
        return sessions;
    }

    public ImBridges getImBridges() {
        return imBridges;
    }
}
