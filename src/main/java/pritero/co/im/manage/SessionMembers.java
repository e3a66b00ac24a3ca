/*
 * Keeps the last member list the server returned for one session. forceUpdate asks the HTTP API
 * with the current user's token and the session id, and the callback swaps in the new list. Until
 * the first answer arrives, the list is empty but not null.
 */
package pritero.co.im.manage;

import java.util.ArrayList;
import java.util.List;

import pritero.co.base.base.MyApplication;
import pritero.co.base.base.logUtil;
import pritero.co.base.httpApi.impl.MyCallback;
import pritero.co.base.httpApi.impl.MyErrorMessage;
import pritero.co.base.httpApi.response.SessionMembersResult;
import pritero.co.im.model.Session;

/**
 * The members of a session as the server lists them (v1/sessions/{id}/members). The IM relay
 * delivers a session's messages to the members it stores itself, so this list is the IM side's
 * view only, refreshed by forceUpdate (AIDL forceupdateMembers).
 */
public class SessionMembers {
    private final String TAG = getClass().getSimpleName();
    private Session session;
    /**
     * Replaced as a whole and never changed in place by this class, so a list taken from
     * getMembers earlier keeps its old entries after an update.
     */
    private List<SessionMembersResult.Members> members = new ArrayList<SessionMembersResult.Members>();

    public SessionMembers(Session session) {
        this.session = session;
    }

    public List<SessionMembersResult.Members> getMembers() {
        return members;
    }

    public void forceUpdate() {
        CurrentUser user = session.getSessions().getUser();
        MyApplication.getInstance().getmApi().getDataTemplate().getSessionMembers(user.getLoginInfo().getToken(),
                session.getEntity().getId(), new MyCallback<SessionMembersResult>() {
            @Override
            public void onSuccess(SessionMembersResult result) {
                // An answer with no entries keeps the current list instead of setting null, so
                // getMembers never returns null; an empty list from the server does replace it.
                if (result.getEntries() != null) {
                    members = result.getEntries();
                }
            }

            @Override
            public void onError(MyErrorMessage errorMessage) {
                // On failure the previous list stays as it was.
                logUtil.d_2(TAG, "更新会话成员失败: " + errorMessage);
            }

            @Override
            public void onFinish() {
            }
        });
    }
}
