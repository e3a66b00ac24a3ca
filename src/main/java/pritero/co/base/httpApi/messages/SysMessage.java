/*
 * Receiver side of a sync entry: with no setters, the two private fields can be filled only by
 * deserialization or reflection.
 */
package pritero.co.base.httpApi.messages;

/**
 * A sync entry as the UI reads it (the JSON of a SyncMessage): type "1" with sessionId
 * "group_" + the session id means the group's members or data changed.
 */
public class SysMessage {
    private String type;
    private String sessionId;

    public String getType() {
        return type;
    }

    public String getSessionId() {
        return sessionId;
    }
}
