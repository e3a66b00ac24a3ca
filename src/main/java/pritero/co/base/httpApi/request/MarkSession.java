/*
 * Names the requesting user, the file and the avatar through setters only. The instance is filled
 * then sent, and unset fields stay null.
 */
package pritero.co.base.httpApi.request;

/**
 * Body of the request for a file's annotation session (POST v1/users/{userId}/files/{fileId}/getMarkSession).
 */
public class MarkSession {
    private String userName;
    private String fileName;
    private String avatarUrl;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
}
