/*
 * Holds one conversation's stored entity and its owning Sessions, and gives it its own Messages
 * and SessionMembers objects, each built with a reference back to this session.
 */
package pritero.co.im.model;

import java.io.Serializable;

import pritero.co.im.entities.SessionEntity;
import pritero.co.im.manage.Messages;
import pritero.co.im.manage.SessionMembers;
import pritero.co.im.manage.Sessions;

public class Session implements Serializable {
    private SessionEntity entity;
    private Sessions sessions;
    private SessionMembers members;
    private Messages messages;

    public Session(Sessions sessions, final SessionEntity entity) {
        this.sessions = sessions;
        this.entity = entity;
        // entity and sessions are assigned before these constructors run, so both are already set
        // on this session when it is passed in.
        this.messages = new Messages(this);
        this.members = new SessionMembers(this);
    }

    public SessionMembers getMembers() {
        return members;
    }

    public Messages getMessages() {
        return messages;
    }

    public Sessions getSessions() {
        return sessions;
    }

    public SessionEntity getEntity() {
        return entity;
    }
}
