/*
 * Read-only identifiers of the annotation session. Note that fileId is a String here, while
 * SessionMessage.Content.fileId is an int, so convert it when copying.
 */
package pritero.co.base.httpApi.response;

/**
 * 文件笔迹会话 (v1/users/{userId}/files/{id}/getMarkSession).
 */
public class MarkSessionResult {
    private String fileId;
    private String sessionId;
    private String originSessionId;

    public String getFileId() {
        return fileId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getOriginSessionId() {
        return originSessionId;
    }
}
