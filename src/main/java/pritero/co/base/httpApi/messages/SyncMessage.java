/*
 * Sender side of a sync entry: setters fill type and sessionId, and nothing in this class reads
 * them back.
 */
package pritero.co.base.httpApi.messages;

/**
 * One entry of PushData.syncs, sent to a session's members: tells them to sync. type "0" with
 * no session, type "1" with sessionId "group_" + the session id. The receiver reads it as a
 * SysMessage.
 */
public class SyncMessage {
    private String type;
    private String sessionId;

    public void setType(String type) {
        this.type = type;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
