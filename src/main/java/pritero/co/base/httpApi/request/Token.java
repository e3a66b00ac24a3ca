/*
 * Holds the three OAuth 2.0 token request values. The underscore names match that standard's
 * grant_type, client_id and client_secret keys when serialized by field name.
 */
package pritero.co.base.httpApi.request;

/**
 * Body of the OAuth token request (POST oauth/token).
 */
public class Token {
    private String grant_type;
    private String client_id;
    private String client_secret;

    public void setGrant_type(String grant_type) {
        this.grant_type = grant_type;
    }

    public void setClient_id(String client_id) {
        this.client_id = client_id;
    }

    public void setClient_secret(String client_secret) {
        this.client_secret = client_secret;
    }
}
