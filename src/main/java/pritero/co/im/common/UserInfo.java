/*
 * Groups the IM side's user data types; here only LoginInfo, a serializable holder with plain
 * getters and setters. CurrentUser takes the user's identity from it, and Sessions and
 * SessionMembers take the token they pass with each HTTP call.
 */
package pritero.co.im.common;

import java.io.Serializable;

import pritero.co.im.entities.ContactEntity;

/**
 * User data of the IM side. LoginInfo is what the login service hands to
 * Users.createCurrentUser: the logged-in user and the credentials of the HTTP API.
 */
public class UserInfo {

    public static class LoginInfo implements Serializable {
        /**
         * CurrentUser copies id, name and avatar from this; if it is null, the user's fields stay
         * empty.
         */
        private ContactEntity entity;
        /**
         * Passed by Sessions and SessionMembers with each of their HTTP requests.
         */
        private String token;
        private String key;
        private String secret;
        private String role;

        public ContactEntity getEntity() {
            return entity;
        }

        public void setEntity(ContactEntity entity) {
            this.entity = entity;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getSecret() {
            return secret;
        }

        public void setSecret(String secret) {
            this.secret = secret;
        }

        public String getRole() {
            return role;
        }

        public void setRole(String role) {
            this.role = role;
        }
    }
}
