/*
 * Sets up a group video meeting on a server and then invites its members. createMeeting resets the
 * per-meeting state, posts a progress dialog and builds the session request. createSessionId
 * creates the session and adds the local user as creator, then each listed member is looked up
 * through ContactsManage and posted to the Handler, whose ADD_MEMBERS case calls addMeeting.
 * membersCount, sessionId, memberList and avSessionInfo are shared across these callbacks, so a
 * second createMeeting started before the first finishes overwrites them. When the last member add
 * succeeds, invitations and a sync message go out over ImAidlManage and the call screen opens.
 */
package pritero.co.tv.manage;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import pritero.co.base.base.MyApplication;
import pritero.co.base.base.Tool;
import pritero.co.base.base.logUtil;
import pritero.co.base.entities.AvSessionInfo;
import pritero.co.base.entities.CallInfo;
import pritero.co.base.entities.ContactsInfo;
import pritero.co.base.httpApi.impl.MyCallback;
import pritero.co.base.httpApi.impl.MyErrorMessage;
import pritero.co.base.httpApi.messages.AvMessage;
import pritero.co.base.httpApi.messages.PushData;
import pritero.co.base.httpApi.messages.SyncMessage;
import pritero.co.base.httpApi.request.SessionData;
import pritero.co.base.httpApi.request.SessionExtend;
import pritero.co.base.httpApi.request.SessionUser;
import pritero.co.base.httpApi.response.SessionResult;
import pritero.co.base.httpApi.response.SessionUserResult;
import pritero.co.base.manage.PrefManage;
import pritero.co.base.manage.UserManage;
import pritero.co.base.widget.MyProgressDialog;
import pritero.co.tv.aidl.ImAidlManage;
import pritero.co.tv.ui.activity.AVCallGroupActivity;

public class MeetingManage {
    private final String TAG = this.getClass().getSimpleName();
    private static MeetingManage INSTANCE;
    /**
     * Member user ids from the latest createMeeting, split on ';'; the same array drives the
     * count, the lookups and the invitations.
     */
    private String[] memberList;
    /**
     * Set to memberList.length when the session is created and decremented on each successful add;
     * with members a;b;c it goes 3, 2, 1, 0, and only the step to 0 sends invitations.
     */
    private int membersCount;    // 统计添加到会议中成功的个数
    private final static int ADD_MEMBERS = 10001;
    private final static int SHOW_PROGRESS = 10002;
    private final static int HIDE_PROGRESS = 10003;
    private final static int SET_PROGRESS = 10004;
    /**
     * Null until the first SHOW_PROGRESS of a meeting, so SET_PROGRESS and HIDE_PROGRESS do
     * nothing for a meeting started without a Context.
     */
    private MyProgressDialog ProDialog;
    /**
     * Id of the session created by createSessionId; addMeeting reads it, so no member is added
     * before creation succeeds.
     */
    private String sessionId;

    private boolean isCancel = false;
    /**
     * Handler(Callback) binds to the Looper of the thread that constructs the singleton, so that
     * thread must have one; all dialog work and every addMeeting call run there in the order
     * posted.
     */
    private Handler myHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case ADD_MEMBERS:   // 邀请成员
                    addMeeting((SessionUser) msg.obj);
                    break;
                case SHOW_PROGRESS:
                    // The dialog is built once per meeting (createMeeting forgets the last one),
                    // bound to the Context that started it.
                    if (ProDialog == null) {
                        MyProgressDialog.Builder builder = new MyProgressDialog.Builder();
                        // msg.obj is the Context passed to createMeeting; only SHOW_PROGRESS
                        // messages carry a Context.
                        ProDialog = builder.CreateDialog((Context) msg.obj);
                        ProDialog.tv_mydialog_text.setText("启动通话中。。。");
                        ProDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Each stored request handle is cancelled, covering the creation
                                // request and every member add issued so far.
                                for(int i = 0; i < apiObject.size(); i++) {
                                    MyApplication.getInstance().getmApi().getDataTemplate().cancelRequest(apiObject.get(i));
                                }
                                ProDialog.dismiss();
                            }
                        });
                    }
                    ProDialog.show();
                    break;
                case HIDE_PROGRESS:
                    if (ProDialog!=null){
                        ProDialog.cleanAnim();
                        ProDialog.dismiss();
                    }
                    break;
                case SET_PROGRESS:
                    if (ProDialog!=null){
                        ProDialog.tv_mydialog_text.setText((String)msg.obj);
                    }
                    break;
            }
            // Returning false lets the Handler's own handleMessage run too; this Handler does not
            // override it, so nothing more happens.
            return false;
        }
    });
    /**
     * Request handles returned by the data template, kept so the dialog's cancel listener can
     * cancel them; cleared at each createMeeting.
     */
    private List<Object> apiObject = new ArrayList<>();

    /**
     * Details of the session being built; createSessionId replaces it and gotoAvCall serializes it
     * for the call screen.
     */
    private AvSessionInfo avSessionInfo = new AvSessionInfo();

    public static MeetingManage getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new MeetingManage();
        }
        return INSTANCE;
    }

    /**
     * 创建会议
     */
    public void createMeeting(Context mContext, CallInfo callInfo) {
        // Cleared per meeting so that cancelling the dialog only aborts this meeting's requests,
        // and the dialog of an earlier meeting (and screen) is not reused.
        apiObject.clear();
        ProDialog = null;
        // An empty members string ends the call here with no dialog and no message, after the
        // state above has already been reset.
        if (!Tool.isEmpty(callInfo.getMembers())){
            // For members u1;u2 this gives two ids; a trailing ';' adds no empty entry because
            // String.split drops trailing empty strings.
            memberList = callInfo.getMembers().split(";");
            if(UserManage.getInstance().getLocalUser()!=null){
                if (mContext!=null){
                    // The dialog is only posted, so it appears when the Handler's thread next
                    // handles messages; the SET_PROGRESS from createSessionId is queued after it
                    // and finds the dialog built.
                    myHandler.obtainMessage(SHOW_PROGRESS,mContext).sendToTarget();
                }
                SessionExtend sessionExtend = new SessionExtend();
                sessionExtend.setType("conference");
                sessionExtend.setName(callInfo.getName());
                sessionExtend.setMode("0");
                sessionExtend.setPeriod("0");
                sessionExtend.setPeriod("video");
                sessionExtend.setClose(false);
                sessionExtend.setFirst(false);
                sessionExtend.setPro(true);
                // The pattern appends a literal Z to the time returned by
                // Tool.getCurrentFormatDate.
                sessionExtend.setStartTime(Tool.getCurrentFormatDate("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));

                SessionData sessionData = new SessionData();
                sessionData.setName(callInfo.getName());
                sessionData.setNameChanged(false);
                sessionData.setSecureType("private");
                sessionData.setType("group");
                sessionData.setAvatarUrl(callInfo.getAvatarUrl());
                // The extend settings travel as the string form of SessionExtend; createSessionId
                // parses the server's copy back with Gson.
                sessionData.setExtend(sessionExtend.toString());
                createSessionId(sessionData);
            }else {
                Toast.makeText(MyApplication.getAppContext(), "TV未登录!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 创建会议
     */
    public void createMeeting(Context mContext, ContactsInfo contactsInfo) {
        apiObject.clear();
        ProDialog = null;
        // Unlike the CallInfo overload there is no empty check, and an empty user id still yields
        // one empty member entry, since "".split(";") has length 1.
        memberList = contactsInfo.getUserId().split(";");
        if(UserManage.getInstance().getLocalUser()!=null){
            if (mContext!=null){
                myHandler.obtainMessage(SHOW_PROGRESS,mContext).sendToTarget();
            }
            // The session is named after this TV's stored number, while the extend name is the
            // local user's name.
            String tvNumber = MyApplication.getInstance().getPrefManage().getStringValueByKey(PrefManage.StringKey.tvNumber);
            SessionExtend sessionExtend = new SessionExtend();
            sessionExtend.setType("conference");
            sessionExtend.setName(UserManage.getInstance().getLocalUser().getLoginResult().getName());
            sessionExtend.setMode("0");
            sessionExtend.setPeriod("0");
            sessionExtend.setPeriod("video");
            sessionExtend.setClose(false);
            sessionExtend.setFirst(false);
            sessionExtend.setPro(true);
            sessionExtend.setStartTime(Tool.getCurrentFormatDate("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));

            SessionData sessionData = new SessionData();
            sessionData.setName(tvNumber);
            sessionData.setNameChanged(false);
            sessionData.setSecureType("private");
            sessionData.setType("group");
            sessionData.setExtend(sessionExtend.toString());
            createSessionId(sessionData);
        }else {
            Toast.makeText(MyApplication.getAppContext(), "TV未登录!", Toast.LENGTH_SHORT).show();
        }
    }

    private void createSessionId(SessionData sessionData) {
        myHandler.obtainMessage(SET_PROGRESS, "创建通话中。。。").sendToTarget();
        // A fresh object per meeting, so fields from a previous session never reach this meeting's
        // call screen.
        avSessionInfo = new AvSessionInfo();
        Object createCall = MyApplication.getInstance().getmApi().getDataTemplate().createSession(
                UserManage.getInstance().getLocalUser().getLoginResult().getToken(), sessionData,
                new MyCallback<SessionResult>() {
                    @Override
                    public void onSuccess(SessionResult sessionResult) {
                        avSessionInfo.setCreatorId(UserManage.getInstance().getLocalUser().getLoginResult().getId());
                        avSessionInfo.setSessionResult(sessionResult);
                        try {
                            String extendstr = sessionResult.getExtend();
                            logUtil.d_3(TAG, "extend : " + extendstr);
                            // Gson returns null for a null extend string, which the check below
                            // skips; malformed JSON throws and is caught, leaving the extend
                            // unset.
                            SessionExtend sessionExtend = MyApplication.getInstance().getmGson().fromJson(extendstr, SessionExtend.class);
                            if (sessionExtend != null) {
                                avSessionInfo.setSessionExtend(sessionExtend);
                            }
                        } catch (Exception e) {
                            logUtil.d_3(TAG, "创建会议获取Extend失败");
                            e.printStackTrace();
                        }

                        // The count starts at the full member list before any lookup, so a member
                        // whose lookup never reports success keeps it above zero.
                        membersCount = memberList.length;  // 统计加入组成功的个数
                        sessionId = sessionResult.getId();
                        SessionUser sessionUser = new SessionUser();
                        sessionUser.setName(UserManage.getInstance().getLocalUser().getLoginResult().getName());
                        sessionUser.setUserId(UserManage.getInstance().getLocalUser().getLoginResult().getId());
                        sessionUser.setAvatarUrl(UserManage.getInstance().getLocalUser().getLoginResult().getAvatarUrl());
                        // The creator is added before anyone else with role master;speaker; listed
                        // members get role user below.
                        sessionUser.setRole("master;speaker");
                        sessionUser.setStatus("active");

                        myHandler.obtainMessage(SET_PROGRESS, "创建通话使用者。。。").sendToTarget();
                        //创建成功先把创建者加进入
                        Object addCreatorCall = MyApplication.getInstance().getmApi().getDataTemplate().addSessionMembers(
                                UserManage.getInstance().getLocalUser().getLoginResult().getToken(),
                                sessionId, sessionUser, new MyCallback<SessionUserResult>() {
                                    @Override
                                    public void onSuccess(SessionUserResult sessionUserResult) {
                                        logUtil.d_3(TAG, "创建者加入成功:" + sessionUserResult.getName());
                                        myHandler.obtainMessage(SET_PROGRESS, "创建通话成员。。。").sendToTarget();

                                        for (int i = 0; i < memberList.length; i++) {
                                            // Each id is resolved to a contact asynchronously;
                                            // only the success path posts ADD_MEMBERS, so adds
                                            // reach addMeeting through the Handler in whatever
                                            // order the lookups finish.
                                            ContactsManage.getInstance().getUser(memberList[i], new ContactsManage.OnGetListener() {
                                                @Override
                                                public void onSuccess(ContactsInfo contactsInfo) {
                                                    SessionUser memberUser = new SessionUser();
                                                    memberUser.setName(contactsInfo.getName());
                                                    memberUser.setUserId(contactsInfo.getUserId());
                                                    memberUser.setAvatarUrl(contactsInfo.getHeadUrl());
                                                    memberUser.setRole("user");
                                                    memberUser.setStatus("active");
                                                    myHandler.obtainMessage(ADD_MEMBERS, memberUser).sendToTarget();
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onError(MyErrorMessage error) {
                                        // A failed creator add only hides the dialog; no member
                                        // lookups start, so no call screen opens.
                                        myHandler.sendEmptyMessage(HIDE_PROGRESS);
                                    }

                                    @Override
                                    public void onFinish() {

                                    }
                                });
                        // Stored only once the session callback fires, so cancelling before then
                        // can reach only the creation request.
                        apiObject.add(addCreatorCall);
                    }

                    @Override
                    public void onError(MyErrorMessage error) {
                        myHandler.sendEmptyMessage(HIDE_PROGRESS);
                        Toast.makeText(MyApplication.getAppContext(), "创建通话失败,请检查网络", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFinish() {

                    }
                });
        apiObject.add(createCall);
    }

    // 添加成员到会议中
    private void addMeeting(SessionUser sessionUser) {
        // Adds one member to sessionId with the local user's token; the handle is stored for the
        // dialog's cancel listener.
        Object call = MyApplication.getInstance().getmApi().getDataTemplate().addSessionMembers(
                UserManage.getInstance().getLocalUser().getLoginResult().getToken(),
                sessionId, sessionUser, new MyCallback<SessionUserResult>() {
                    @Override
                    public void onSuccess(SessionUserResult sessionUserResult) {
                        // Reaching zero happens at most once per meeting, since the count is reset
                        // only when a session is created.
                        membersCount--;
                        logUtil.d_3(TAG, "成员加入群成功:" + sessionUserResult.getName());
                        if (membersCount == 0) {
                            //向每个成员发送通话请求
                            for (int i = 0; i < memberList.length; i++) {
                                // Each member gets the same call payload with sender details and
                                // sessionId, serialized with Gson and sent to that member's id.
                                AvMessage avMessage = new AvMessage();
                                avMessage.setSender(UserManage.getInstance().getLocalUser().getLoginResult().getId());
                                avMessage.setSenderName(UserManage.getInstance().getLocalUser().getLoginResult().getName());
                                avMessage.setSenderAvatar(UserManage.getInstance().getLocalUser().getLoginResult().getAvatarUrl());
                                avMessage.setSessionId(sessionId);
                                avMessage.setOpenType("video");
                                avMessage.setAction("call");
                                avMessage.setVersion("2");
                                avMessage.setPlatform("TV");
                                avMessage.setAppName("谈吧");

                                PushData mDATA = new PushData();
                                mDATA.setAv(avMessage);

                                // addPns returns an entry on mDATA whose message is set to a call
                                // request naming the local user.
                                mDATA.addPns().setMsg("来自" + UserManage.getInstance().getLocalUser().getLoginResult().getName() + "的通话请求");
                                String avString = MyApplication.getInstance().getmGson().toJson(mDATA);
                                ImAidlManage.getInstance().sendMessage(memberList[i], avString);
                            }
                            // Cancelling dismisses the dialog, so a cancelled meeting never opens
                            // the call screen, though the invitations and the sync below are still
                            // sent. A meeting started without a Context has no dialog to cancel.
                            if(ProDialog == null || ProDialog.isShowing()){
                                gotoAvCall(avSessionInfo);
                            }

                            //同步成员
                            ImAidlManage.getInstance().forceupdateMembers(sessionId);
                            // Two sync entries of types 0 and 1, the second tied to the session as
                            // group_ plus sessionId, go out once to the whole session rather than
                            // per member.
                            List<SyncMessage> listSync = new ArrayList<>();
                            SyncMessage syncMessage1 = new SyncMessage();
                            syncMessage1.setType("0");
                            SyncMessage syncMessage2 = new SyncMessage();
                            syncMessage2.setType("1");
                            syncMessage2.setSessionId("group_" + sessionId);
                            listSync.add(syncMessage1);
                            listSync.add(syncMessage2);
                            PushData mDATA = new PushData();
                            mDATA.setSyncs(listSync);
                            String syncString = MyApplication.getInstance().getmGson().toJson(mDATA);
                            logUtil.d_2(TAG, "邀请所有成员同步session = " + syncString);
                            ImAidlManage.getInstance().sendMessageBySession(sessionId, syncString);
                        }
                    }

                    @Override
                    public void onError(MyErrorMessage error) {
                        // A failed add hides the dialog but leaves membersCount above zero, so no
                        // invitations are sent for this meeting.
                        myHandler.sendEmptyMessage(HIDE_PROGRESS);
                    }

                    @Override
                    public void onFinish() {

                    }
                });
        apiObject.add(call);
    }

    private void gotoAvCall(AvSessionInfo mAvSessionInfo) {
        // Hiding is queued through the Handler rather than done at once, so it can run after the
        // activity start below is issued.
        myHandler.sendEmptyMessage(HIDE_PROGRESS);
        logUtil.d_3(TAG, "启动普通版视频会议");
        Intent intent = new Intent(MyApplication.getAppContext(), AVCallGroupActivity.class);
        intent.putExtra("avSessionInfo", MyApplication.getInstance().getmGson().toJson(mAvSessionInfo));
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context, not from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MyApplication.getAppContext().startActivity(intent);
    }
}
