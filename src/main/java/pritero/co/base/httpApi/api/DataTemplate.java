/*
 * Builds and dispatches the IM host's user, file and session requests. Each method assembles a
 * path, appends query values, wraps the caller's MyCallback in a MyVolleyListener and returns what
 * postRequest returns; the parsed response arrives later through the callback. The MyRequest
 * constructor chosen sets the request's shape: token and url only, url then body, body ahead of
 * url for the update calls, or no response class for the delete. Only login passes a null token.
 */
package pritero.co.base.httpApi.api;

import pritero.co.base.httpApi.impl.MyCallback;
import pritero.co.base.httpApi.impl.MyRequest;
import pritero.co.base.httpApi.impl.MyVolleyListener;
import pritero.co.base.httpApi.impl.VolleyClient;
import pritero.co.base.httpApi.request.Login;
import pritero.co.base.httpApi.request.MarkSession;
import pritero.co.base.httpApi.request.QueryParameter;
import pritero.co.base.httpApi.request.Register;
import pritero.co.base.httpApi.request.SessionData;
import pritero.co.base.httpApi.request.SessionMessage;
import pritero.co.base.httpApi.request.SessionUser;
import pritero.co.base.httpApi.response.DeleteResult;
import pritero.co.base.httpApi.response.LoginResult;
import pritero.co.base.httpApi.response.MarkSessionResult;
import pritero.co.base.httpApi.response.RegisterResult;
import pritero.co.base.httpApi.response.SearchUserResult;
import pritero.co.base.httpApi.response.SessionMembersResult;
import pritero.co.base.httpApi.response.SessionMessageResult;
import pritero.co.base.httpApi.response.SessionResult;
import pritero.co.base.httpApi.response.SessionUserResult;
import pritero.co.base.httpApi.response.UserFileResult;
import pritero.co.base.httpApi.response.UserInfoResult;
import pritero.co.base.manage.UserManage;

public class DataTemplate extends BaseTemplate {


    public DataTemplate(VolleyClient client, String server) {
        super(client);
        setServer(server);
    }

    public Object searchUser(String token, QueryParameter parameter, MyCallback<SearchUserResult> callback) {
        String url = getUrl("v1/users?");

        // parameter.toString() is spliced straight after the '?' and d= follows with no separator,
        // so the query is well formed only when that string is empty or ends with '&'. For
        // example, "name=a&" gives v1/users?name=a&d=<millis>.
        url += parameter.toString();
        url += "d=" + System.currentTimeMillis();
        MyRequest<SearchUserResult> mRequest = new MyRequest<SearchUserResult>(token, url, SearchUserResult.class, new MyVolleyListener(callback));
        return postRequest(mRequest);
    }

    public Object register(String token, Register register, MyCallback<RegisterResult> callback) {
        String url = getUrl("v1/users/register");

        MyRequest<RegisterResult> mRequest = new MyRequest<RegisterResult>(token, url, register, RegisterResult.class, new MyVolleyListener(callback));
        return postRequest(mRequest);
    }

    public Object login(Login login, MyCallback<LoginResult> callback) {
        String url = getUrl("v1/users/login");

        // Sends the Login body with no token; it is the only method in this class that passes
        // null.
        MyRequest<LoginResult> mRequest = new MyRequest<LoginResult>(null, url, login, LoginResult.class, new MyVolleyListener(callback));
        return postRequest(mRequest);
    }

    public Object getUserInfo(String token, String userId, String startTime, MyCallback<UserInfoResult> callback) {
        String url = getUrl("v1/users/") + userId + "?d=" + System.currentTimeMillis();

        MyRequest<UserInfoResult> mRequest = new MyRequest<UserInfoResult>(token, url, UserInfoResult.class, new MyVolleyListener(callback));
        // startTime is stored on the request object rather than placed in the URL.
        mRequest.setStartTime(startTime);
        return postRequest(mRequest);
    }

    public Object putUserInfo(String token, String userId, LoginResult loginResult, MyCallback<UserInfoResult> callback) {
        String url = getUrl("v1/users/") + userId + "?d=" + System.currentTimeMillis();

        // Sends a whole LoginResult as the body. Here the body comes before the url, unlike
        // register's url-then-body call, so the argument order picks which MyRequest overload is
        // used.
        MyRequest<UserInfoResult> mRequest = new MyRequest<UserInfoResult>(token, loginResult, url, UserInfoResult.class, new MyVolleyListener(callback));
        return postRequest(mRequest);
    }

    public Object getUserFiles(String token, String userId, int limit, String startTime, MyCallback<UserFileResult> callback) {
        // limit goes into the query as a decimal int, with no timestamp added. For example, limit
        // 20 gives v1/users/{userId}/files?limit=20.
        String url = getUrl("v1/users/" + userId + "/files?limit=" + limit);

        MyRequest<UserFileResult> mRequest = new MyRequest<UserFileResult>(token, url, UserFileResult.class, new MyVolleyListener(callback));
        mRequest.setStartTime(startTime);
        return postRequest(mRequest);
    }

    public Object getUserFile(String token, String userId, String fileId, MyCallback<UserFileResult.UserFileItem> callback) {
        String url = getUrl("v1/users/" + userId + "/files/" + fileId);

        MyRequest<UserFileResult.UserFileItem> mRequest = new MyRequest<UserFileResult.UserFileItem>(token, url, UserFileResult.UserFileItem.class, new MyVolleyListener(callback));
        return postRequest(mRequest);
    }

    public Object deleteUserFile(String token, String userId, String fileId, MyCallback<DeleteResult> callback) {
        String url = getUrl("v1/users/" + userId + "/files/" + fileId);

        // The path is the same as getUserFile and only the constructor differs. This one takes
        // neither a body nor a response class, so DeleteResult appears only in the callback's
        // type.
        MyRequest<DeleteResult> mRequest = new MyRequest<DeleteResult>(token, url, new MyVolleyListener(callback));
        return postRequest(mRequest);
    }

    public Object getMarkSession(String token, String id, MarkSession markSession, MyCallback<MarkSessionResult> callback) {
        // The user id is read from UserManage's local login rather than passed in, so this call
        // depends on a login result already being held there. The id parameter names the file.
        String userId = UserManage.getInstance().getLocalUser().getLoginResult().getId();
        String url = getUrl("v1/users/" + userId + "/files/" + id + "/getMarkSession");

        MyRequest<MarkSessionResult> mRequest = new MyRequest<MarkSessionResult>(token, url, markSession, MarkSessionResult.class, new MyVolleyListener(callback));
        return postRequest(mRequest);
    }

    public Object createSession(String token, SessionData sessionData, MyCallback<SessionResult> callback) {
        String url = getUrl("v1/sessions");
        // The d= value changes every millisecond, which makes each URL distinct, so Volley's
        // cache, keyed by URL, does not return an earlier response.
        url += "?d=" + System.currentTimeMillis();

        MyRequest<SessionResult> mRequest = new MyRequest<SessionResult>(token, url, sessionData, SessionResult.class, new MyVolleyListener(callback));
        return postRequest(mRequest);
    }

    public Object addSessionMembers(String token, String id, SessionUser sessionUser, MyCallback<SessionUserResult> callback) {
        String url = getUrl("v1/sessions/" + id + "/members");
        url += "?d=" + System.currentTimeMillis();

        MyRequest<SessionUserResult> mRequest = new MyRequest<SessionUserResult>(token, url, sessionUser, SessionUserResult.class, new MyVolleyListener(callback));
        return postRequest(mRequest);
    }

    public Object getSession(String token, String id, MyCallback<SessionResult> callback) {
        String url = getUrl("v1/sessions/") + id;
        url += "?d=" + System.currentTimeMillis();

        MyRequest<SessionResult> mRequest = new MyRequest<SessionResult>(token, url, SessionResult.class, new MyVolleyListener(callback));
        return postRequest(mRequest);
    }

    public Object modifySession(String token, String id, SessionResult sessionResult, MyCallback<SessionResult> callback) {
        String url = getUrl("v1/sessions/") + id;
        url += "?d=" + System.currentTimeMillis();

        // Uses the body-before-url overload, as putUserInfo does, sending the full SessionResult.
        MyRequest<SessionResult> mRequest = new MyRequest<SessionResult>(token, sessionResult, url, SessionResult.class, new MyVolleyListener(callback));
        return postRequest(mRequest);
    }

    public Object getP2PSession(String token, String userId, String fromUserId, MyCallback<SessionResult> callback) {
        // The path is p2p/{userId}/{fromUserId}. The two ids are not ordered, so swapping them
        // builds a different URL.
        String url = getUrl("v1/sessions/p2p/") + userId + "/" + fromUserId+ "?d=" + System.currentTimeMillis();

        MyRequest<SessionResult> mRequest = new MyRequest<SessionResult>(token, url, SessionResult.class, new MyVolleyListener(callback));
        return postRequest(mRequest);
    }

    public Object getSessionMessage(String token, String id, QueryParameter parameter, String startTime, MyCallback<SessionMessageResult> callback) {
        // The same separator rule as in searchUser applies: the parameter text must be empty or
        // end with '&' before d= is appended.
        String url = getUrl("v1/sessions/") + id + "/messages?" + parameter.toString();
        url += "d=" + System.currentTimeMillis();

        MyRequest<SessionMessageResult> mRequest = new MyRequest<SessionMessageResult>(token, url, SessionMessageResult.class, new MyVolleyListener(callback));
        mRequest.setStartTime(startTime);
        return postRequest(mRequest);
    }

    public Object putSessionMessage(String token, String id, SessionMessage sessionMessage, MyCallback<SessionMessageResult.ImMessage> callback) {
        // The message is used twice: its toString() goes into the query and the object itself is
        // the body. As in searchUser, that text must be empty or end with '&'.
        String url = getUrl("v1/sessions/") + id + "/messages?" + sessionMessage.toString() + "d=" + System.currentTimeMillis();

        MyRequest<SessionMessageResult.ImMessage> mRequest = new MyRequest<SessionMessageResult.ImMessage>(token, url, sessionMessage, SessionMessageResult.ImMessage.class, new MyVolleyListener(callback));
        return postRequest(mRequest);
    }

    public Object getSessionMembers(String token, String id, MyCallback<SessionMembersResult> callback) {
        String url = getUrl("v1/sessions/") + id + "/members?d=" + System.currentTimeMillis();

        MyRequest<SessionMembersResult> mRequest = new MyRequest<SessionMembersResult>(token, url, SessionMembersResult.class, new MyVolleyListener(callback));
        return postRequest(mRequest);
    }

    public Object modifySessionMember(String token, String id, String accountId, SessionMembersResult.Members members, MyCallback<SessionMembersResult.Members> callback) {
        // accountId selects one member within session id. The Members body is sent ahead of the
        // url and the response is parsed back as a single Members.
        String url = getUrl("v1/sessions/") + id + "/members/" + accountId + "?d=" + System.currentTimeMillis();

        MyRequest<SessionMembersResult.Members> mRequest = new MyRequest<SessionMembersResult.Members>(token, members, url, SessionMembersResult.Members.class, new MyVolleyListener(callback));
        return postRequest(mRequest);
    }
}
