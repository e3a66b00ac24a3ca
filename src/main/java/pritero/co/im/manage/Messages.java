/*
 * Ties a message view to one Session; sending and receiving happen in ImBridges.
 */
package pritero.co.im.manage;

import pritero.co.im.model.Session;

/**
 * The messages of a session. Messages go out through the IM bridge (ImBridges.avCallMessage) and
 * come in through its receive side, so nothing is kept here; it only knows its session.
 */
public class Messages {
    private Session session;

    public Messages(Session session) {
        this.session = session;
    }
}
