/*
 * Plain serializable holder, filled by Sessions when it finds or makes a Session, and read by
 * ImBridges to address an IMSession.
 */
package pritero.co.im.entities;

import java.io.Serializable;

/**
 * The data of an im.model.Session: the server's session id, its type ("p2p" or "group") and, for
 * a p2p session, the other user's id.
 */
public class SessionEntity implements Serializable {
    private String id;
    private String type;
    /**
     * Stays null for group sessions made by Sessions.getSessionById; ImBridges passes it on as the
     * IMSession target either way.
     */
    private String targetId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }
}
