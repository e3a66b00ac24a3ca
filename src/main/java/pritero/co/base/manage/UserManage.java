/*
 * Keeps two users in one process-wide instance: the local user set through setCurrentUser and the
 * bound user set through setBindUser; init clears both. getInstance creates the instance on first
 * use and is synchronized, so two threads never create two instances. The getters and setters
 * themselves are not synchronized.
 */
package pritero.co.base.manage;

import pritero.co.base.entities.LocalUser;
import pritero.co.base.httpApi.response.UserInfoResult;

/**
 * The logged-in device user (set by the login service) and the phone user bound to this TV.
 */
public class UserManage {

    private static UserManage INSTANCE;
    private LocalUser localUser;
    private UserInfoResult bindUser;

    public static synchronized UserManage getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new UserManage();
        }
        return INSTANCE;
    }

    /**
     * Forgets both users, as at a fresh start or a logout.
     */
    public void init() {
        localUser = null;
        bindUser = null;
    }

    public LocalUser getLocalUser() {
        return localUser;
    }

    public void setCurrentUser(LocalUser user) {
        localUser = user;
    }

    public UserInfoResult getBindUser() {
        return bindUser;
    }

    public void setBindUser(UserInfoResult user) {
        bindUser = user;
    }
}
