/*
 * Routes incoming audio/video push messages. The JSON text becomes an AvMessage, and every "call"
 * is first recorded in call history. If the UI process is connected and reports a busy status, the
 * call is answered with an automatic "busy" reply. Otherwise it is handed to a service that starts
 * the UI process. Any other action is forwarded to the connected UI process, or dropped if none is
 * connected.
 */
package pritero.co.im.manage;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.gson.Gson;

import pritero.co.base.base.MyApplication;
import pritero.co.base.base.Tool;
import pritero.co.base.base.logUtil;
import pritero.co.base.entities.Back;
import pritero.co.base.entities.CallInfo;
import pritero.co.base.httpApi.messages.AvMessage;
import pritero.co.base.httpApi.messages.PushData;
import pritero.co.base.manage.PrefManage;
import pritero.co.base.manage.UserManage;
import pritero.co.im.aidl.UiCallback;
import pritero.co.im.model.Session;
import pritero.co.tv.manage.CallManage;
import pritero.co.tv.server.StartProcessService;

public class DealAvMsgManage {
    private final String TAG = this.getClass().getSimpleName();

    // 定义类的全局变量，用作全局中使用，供外部调用
    private static DealAvMsgManage INSTANCE = null;

    private Gson mGson;

    public static DealAvMsgManage getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new DealAvMsgManage();
        }
        return INSTANCE;
    }

    /**
     * Reuses the application's shared Gson for both parsing and re-serialising messages.
     */
    public DealAvMsgManage() {
        mGson = MyApplication.getInstance().getmGson();
    }

    // 处理Av消息
    public void dealWithAVMsg(String from, String pushMesg) {
        // The catch also covers dispatch failures, such as a missing action or no logged-in user,
        // and all of them show the same parse-failure toast.
        try {
            AvMessage avMessage = mGson.fromJson(pushMesg, AvMessage.class);
            managerAVmsg(from, avMessage);
        } catch (Exception e) {
            e.printStackTrace();
            // Shown on the main thread: the dealing thread has a looper already (or runs none).
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MyApplication.getAppContext(), "推送解析失败", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    // 按动作分发Av消息
    private void managerAVmsg(String from, AvMessage avMessage) {
        // call:呼叫
        if (avMessage.getAction().equals("call")) {
            // 保存会议室ID
            CallInfo callInfo = new CallInfo();
            // The call's session id serves as the meeting id, stamped with the arrival time in
            // milliseconds and the caller as its members.
            callInfo.setMeetingId(avMessage.getSessionId());
            callInfo.setMettingTime(System.currentTimeMillis());
            callInfo.setMembers(from);
            CallManage.getInstance().addCallData(callInfo);

            // Busy means two things at once: the UI process is connected and it returns a
            // non-empty busy-status preference.
            String prefValue = UiCallback.getInstance().getPrefValue(PrefManage.StringKey.busyUIStatus.toString());
            if (UiCallback.getInstance().isConnect() && !Tool.isEmpty(prefValue)) {   // UI进程
                // 拒绝接听视频
                AvMessage avMessageReject = new AvMessage();
                // The reply identifies the local user as sender so the caller knows who declined.
                avMessageReject.setSender(UserManage.getInstance().getLocalUser().getLoginResult().getId());
                avMessageReject.setSenderName(UserManage.getInstance().getLocalUser().getLoginResult().getName());
                avMessageReject.setSenderAvatar(UserManage.getInstance().getLocalUser().getLoginResult().getAvatarUrl());

                // Copying the session id and open type lets the caller match this reply to its own
                // call.
                avMessageReject.setSessionId(avMessage.getSessionId());
                avMessageReject.setOpenType(avMessage.getOpenType());
                avMessageReject.setAction("busy");
                avMessageReject.setVersion("2");
                avMessageReject.setPlatform("TV");
                avMessageReject.setAppName("谈吧");
                PushData pushData = new PushData();
                pushData.setAv(avMessageReject);
                // The reply is wrapped under PushData's av field, the same shape as incoming
                // pushes.
                String sendStr = MyApplication.getInstance().getmGson().toJson(pushData);
                logUtil.d_2(TAG, "拒绝邀请上线 = " + sendStr);

                // The reply goes through the one-to-one session with the caller. If that session
                // cannot be found, onError does nothing and no busy reply is sent.
                Users.getInstance().getCurrentUser().getSessions().getSessionByTargetId(from, "p2p", new Back.Result<Session>() {  // 聊天
                    @Override
                    public void onSuccess(Session data) {
                        Users.getInstance().getCurrentUser().getImBridges().avCallMessage(data, sendStr, null);
                    }

                    @Override
                    public void onError(int error, String description) {

                    }
                });
            } else {
                // 启动UI进程
                startUIService(from, avMessage);
            }
        } else {

            // Non-call actions are re-serialised and passed on unchanged. Without a UI connection
            // they are silently discarded.
            if (UiCallback.getInstance().isConnect()) {   // UI进程
                UiCallback.getInstance().dealWithAvMsg(from, mGson.toJson(avMessage));
            }
        }
    }

    private void startUIService(String from, AvMessage avMessage) {
        // The caller and the full message travel as string extras, so the started service can
        // rebuild the AvMessage with Gson.
        Intent intent = new Intent(MyApplication.getAppContext(), StartProcessService.class);
        Bundle bundle = new Bundle();
        bundle.putString("from", from);
        bundle.putString("avMessage", mGson.toJson(avMessage));
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MyApplication.getAppContext().startService(intent);
    }

}
