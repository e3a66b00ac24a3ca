/*
 * Mutable holder that groups one session's server result, its extension data, its member list and
 * a creator id. It has plain getters and setters with no checks.
 */
package pritero.co.base.entities;

import pritero.co.base.httpApi.request.SessionExtend;
import pritero.co.base.httpApi.response.SessionMembersResult;
import pritero.co.base.httpApi.response.SessionResult;

/**
 * 获取session 和members 信息
 */
public class AvSessionInfo {
    /**
     * All four fields start null and change only through the setters. Nothing ties them together,
     * so the caller must fill them for the same session.
     */
    private SessionResult sessionResult;
    private SessionExtend sessionExtend;
    private SessionMembersResult sessionMembersResult;
    private String creatorId;

    public SessionResult getSessionResult() {
        return sessionResult;
    }

    public void setSessionResult(SessionResult sessionResult) {
        this.sessionResult = sessionResult;
    }

    public SessionExtend getSessionExtend() {
        return sessionExtend;
    }

    public void setSessionExtend(SessionExtend sessionExtend) {
        this.sessionExtend = sessionExtend;
    }

    public SessionMembersResult getSessionMembersResult() {
        return sessionMembersResult;
    }

    public void setSessionMembersResult(SessionMembersResult sessionMembersResult) {
        this.sessionMembersResult = sessionMembersResult;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }
}
