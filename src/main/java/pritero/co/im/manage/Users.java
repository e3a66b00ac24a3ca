/*
 * Holds the one current user of the process behind a lazily made singleton. Both methods lock the
 * same instance, so a caller of getCurrentUser never sees a user half replaced.
 */
package pritero.co.im.manage;

import pritero.co.im.common.UserInfo;

/**
 * The IM side's logged-in user. The login service creates it after the HTTP login and then
 * connects its IM bridge.
 */
public class Users {
    private static Users INSTANCE;
    private CurrentUser currentUser;

    public static synchronized Users getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new Users();
        }
        return INSTANCE;
    }

    /**
     * Makes the user of loginInfo the current one. A previous current user's IM connection is
     * closed, so only one client polls for messages.
     */
    public synchronized CurrentUser createCurrentUser(UserInfo.LoginInfo loginInfo) {
        if (currentUser != null) {
            currentUser.getImBridges().disconnect();
        }
        // The new user's bridge starts unconnected; the caller connects it after this returns.
        currentUser = new CurrentUser(loginInfo);
        return currentUser;
    }

    /**
     * null until the login service has logged in.
     */
    public synchronized CurrentUser getCurrentUser() {
        return currentUser;
    }
}
