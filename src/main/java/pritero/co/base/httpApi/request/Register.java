/*
 * Holds registration data through setters only: email, display name and password. Unset fields
 * stay null.
 */
package pritero.co.base.httpApi.request;

/**
 * Body of the account registration (POST v1/users/register).
 */
public class Register {
    private String email;
    private String name;
    private String password;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
