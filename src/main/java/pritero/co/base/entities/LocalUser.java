/*
 * Wraps the device account's LoginResult, which stays null until setLoginResult is called; the
 * reference is stored as given.
 */
package pritero.co.base.entities;

import pritero.co.base.httpApi.response.LoginResult;

/**
 * The device account after login.
 */
public class LocalUser {

    private LoginResult loginResult;

    public LoginResult getLoginResult() {
        return loginResult;
    }

    public void setLoginResult(LoginResult loginResult) {
        this.loginResult = loginResult;
    }
}
