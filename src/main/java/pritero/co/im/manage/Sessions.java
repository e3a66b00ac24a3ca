/*
 * Caches the Session objects of the current user in two maps, so each session is made once and
 * then reused. getSessionByTargetId answers from the p2p cache, or asks the HTTP API for the p2p
 * session with the other user and caches the answer. getSessionById searches the p2p sessions by
 * id, and otherwise makes and caches a group session for that id without asking the server.
 */
package pritero.co.im.manage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import pritero.co.base.base.MyApplication;
import pritero.co.base.base.logUtil;
import pritero.co.base.entities.Back;
import pritero.co.base.httpApi.impl.MyCallback;
import pritero.co.base.httpApi.impl.MyErrorMessage;
import pritero.co.base.httpApi.response.SessionResult;
import pritero.co.im.entities.SessionEntity;
import pritero.co.im.model.Session;

/**
 * The current user's sessions, kept once found: p2p sessions by the other user's id (from the
 * server's v1/sessions/p2p), other sessions by their id.
 */
public class Sessions {
    private final String TAG = getClass().getSimpleName();
    private CurrentUser user;
    /**
     * Keyed by the other user's id. A concurrent map lets the HTTP callback add entries while
     * other threads read, without a lock.
     */
    private final Map<String, Session> p2pSessions = new ConcurrentHashMap<String, Session>();
    private final Map<String, Session> groupSessions = new ConcurrentHashMap<String, Session>();

    public Sessions(CurrentUser user) {
        this.user = user;
    }

    public CurrentUser getUser() {
        return user;
    }

    /**
     * Finds the session of type with targetId; only "p2p" is known. The answer comes on the main
     * thread when the server is asked, else at once.
     */
    public void getSessionByTargetId(final String targetId, final String type, final Back.Result<Session> result) {
        // The cache is checked before the type, so a cached p2p session is returned even when type
        // is not "p2p".
        Session session = p2pSessions.get(targetId);
        if (session != null) {
            result.onSuccess(session);
            return;
        }
        // Only a p2p session can be asked of the server; any other type fails at once through
        // onError, and no request is sent.
        if (!"p2p".equals(type)) {
            result.onError(-1, "unknown session type: " + type);
            return;
        }
        MyApplication.getInstance().getmApi().getDataTemplate().getP2PSession(user.getLoginInfo().getToken(),
                user.getEntity().getId(), targetId, new MyCallback<SessionResult>() {
            @Override
            public void onSuccess(SessionResult sessionResult) {
                SessionEntity entity = new SessionEntity();
                entity.setId(sessionResult.getId());
                entity.setType("p2p");
                entity.setTargetId(targetId);
                // Two calls for the same targetId made before either answer arrives both ask the
                // server, and the later answer replaces the cached Session.
                Session found = new Session(Sessions.this, entity);
                p2pSessions.put(targetId, found);
                result.onSuccess(found);
            }

            @Override
            public void onError(MyErrorMessage errorMessage) {
                logUtil.d_2(TAG, "获取p2p会话失败: " + errorMessage);
                result.onError(errorMessage.getCode(), errorMessage.getMessage());
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * The session with this id: a p2p session already found, else a group session (the relay
     * delivers to its members as the server stores them).
     */
    public Session getSessionById(String id) {
        // A linear search, because p2p sessions are keyed by target, not by id. Example: a p2p
        // session with id "s1" stored under "u2" is found by getSessionById("s1").
        for (Session session : p2pSessions.values()) {
            if (id.equals(session.getEntity().getId())) {
                return session;
            }
        }
        Session session = groupSessions.get(id);
        // An unknown id always gives a group session, even if the id belongs to a p2p session not
        // yet found through getSessionByTargetId; that Session then has no targetId.
        if (session == null) {
            SessionEntity entity = new SessionEntity();
            entity.setId(id);
            entity.setType("group");
            session = new Session(this, entity);
            groupSessions.put(id, session);
        }
        return session;
    }
}
