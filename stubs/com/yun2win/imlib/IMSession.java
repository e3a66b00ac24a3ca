// Stand-in for the yun2win IM SDK's session (com.yun2win.imlib.IMSession), which can't be had here.
// It names where a message goes through the stub server's IM relay: a session id and, for a p2p
// session, the other user's id.
package com.yun2win.imlib;

public class IMSession {

    private String id;
    private String targetId;

    /**
     * @param id       the session id (may be null when only the target user is known)
     * @param targetId the other user of a p2p session, else null
     */
    public IMSession(String id, String targetId) {
        this.id = id;
        this.targetId = targetId;
    }

    public String getId() {
        return id;
    }

    public String getTargetId() {
        return targetId;
    }
}
