/*
 * Holds login credentials through setters only; nothing in the class reads them back.
 */
package pritero.co.base.httpApi.request;

/**
 * Body of the account login (POST v1/users/login).
 */
public class Login {
    private String email;
    private String password;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
