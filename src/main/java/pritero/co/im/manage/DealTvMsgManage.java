/*
 * Decodes JSON TV-control messages from an IM peer and routes each one by its action string.
 * Handlers either forward the message to the UI side through UiCallback, start a service that
 * hosts the UI, or send a reply back to the sender. Messages with version "2" first pass through
 * userHoldGain, which answers success, busy or wait through HoldGainManage before dispatching;
 * every other version goes straight to managerTVmsg. Most handlers act only when the sender equals
 * the bound user from UserManage. Busy state combines that bound user with the busyUIStatus
 * preference read through UiCallback. While RelateTVManage reports HOSTSCREEN, display actions are
 * relayed to the related screen instead of being handled here.
 */
package pritero.co.im.manage;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.gson.Gson;
import com.tendcloud.tenddata.TCAgent;

import pritero.co.base.base.MyApplication;
import pritero.co.base.base.Tool;
import pritero.co.base.base.logUtil;
import pritero.co.base.entities.Back;
import pritero.co.base.entities.CallInfo;
import pritero.co.base.httpApi.impl.MyCallback;
import pritero.co.base.httpApi.impl.MyErrorMessage;
import pritero.co.base.httpApi.messages.PushData;
import pritero.co.base.httpApi.messages.TvMessageForIm;
import pritero.co.base.httpApi.request.SDKStatis;
import pritero.co.base.httpApi.response.PublicResult;
import pritero.co.base.httpApi.response.UserInfoResult;
import pritero.co.base.manage.PrefManage;
import pritero.co.base.manage.UserManage;
import pritero.co.im.aidl.UiCallback;
import pritero.co.im.model.Session;
import pritero.co.tv.manage.CallManage;
import pritero.co.tv.server.FloatBindService;
import pritero.co.tv.server.StartProcessService;

public class DealTvMsgManage {
    private final String TAG = getClass().getSimpleName();
    /**
     * Created lazily by the first getInstance call and never reset, so all callers share one
     * parser and one set of handlers.
     */
    private static DealTvMsgManage INSTANCE;
    /**
     * Taken from the application at construction, so incoming JSON is parsed and outgoing messages
     * are re-serialized with the same configured Gson.
     */
    private Gson mGson;
    public static DealTvMsgManage getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new DealTvMsgManage();
        }
        return INSTANCE;
    }

    public DealTvMsgManage() {
        mGson = MyApplication.getInstance().getmGson();
    }

    /**
     * The handlers below run synchronously inside this try, so an exception from parsing or from
     * any handler ends here as a log plus a toast, and the sender gets no reply.
     */
    public void dealWithTvMsg(String from, String json) {
        try {
            TvMessageForIm message = mGson.fromJson(json, TvMessageForIm.class);

            //版本1不改动、版本2改动用户感知状态
            String version = message.getVersion();
            // Only the exact string "2" takes the reply-first path; null, "1" or any other value
            // is dispatched with no success, busy or wait answer.
            if (version != null) {
                if (version.equals("2")) {
                    userHoldGain(from, message);
                } else {
                    managerTVmsg(from, message);
                }
            } else {
                managerTVmsg(from, message);
            }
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

    /**
     * Traces for action "connect" from peer A. If the bound user is A, A gets success and the
     * message is dispatched. If the bound user is B, A gets busy. If no user is bound but the UI
     * is connected with a non-empty busyUIStatus, A gets busy. Otherwise A gets wait and the
     * message is handed to FloatBindService.
     */
    public void userHoldGain(String from, TvMessageForIm tvMessageForIm) {
        UserInfoResult user = UserManage.getInstance().getBindUser();
        //指令让TV端执行任务
        if (!isConnectAction(tvMessageForIm.getAction())) {
            // "isbusy" is not in bindAction, so it reaches this branch; it skips the generic
            // success here because the isbusy handler sends its own busy or success, which avoids
            // two replies.
            if (!tvMessageForIm.getAction().equals("isbusy")) {
                resultMessageForversion2(from, tvMessageForIm, HoldGainManage.ActionKey.success);
            }
            // Non-binding actions are dispatched whoever sent them; each handler applies its own
            // sender check.
            managerTVmsg(from, tvMessageForIm);
        } else {
            //链接指令状态交互
            String uiStatue = UiCallback.getInstance().getPrefValue(PrefManage.StringKey.busyUIStatus.toString());
            if (user != null && user.getId().equals(from)) {
                //链接
                resultMessageForversion2(from, tvMessageForIm, HoldGainManage.ActionKey.success);

                managerTVmsg(from, tvMessageForIm);
            } else if ((user != null && !user.getId().equals(from)) ||
                    (UiCallback.getInstance().isConnect() && !Tool.isEmpty(uiStatue))) {
                //忙碌中
                resultMessageForversion2(from, tvMessageForIm, HoldGainManage.ActionKey.busy);
            } else {
                //执行等待中
                resultMessageForversion2(from, tvMessageForIm, HoldGainManage.ActionKey.wait);

                Intent intent = new Intent(MyApplication.getAppContext(), FloatBindService.class);
                Bundle mBundle = new Bundle();
                mBundle.putString("from", from);
                mBundle.putString("json", mGson.toJson(tvMessageForIm));
                intent.putExtras(mBundle);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MyApplication.getAppContext().startService(intent);
            }
        }
    }

    /**
     * Actions that need the connection handshake in userHoldGain. Matching is exact and
     * case-sensitive, so "relatetv" would not count. "disconnect", "switch" and "isbusy" are not
     * listed and get the generic path.
     */
    private String[] bindAction = {"connect", "endMeeting", "hideSmallVideo", "openWhiteboard",
            "closeWhiteboard", "openWebView", "closeWebView", "excuteWebViewScript",
            "groupImageSlideShow", "playVideo", "playImage", "closeGroupImageSlideShow",
            "closePlayVideo", "RelateTV", "showgallery", "scale", "videoCtrol", "fastMetting"};

    /**
     * A linear scan that calls equals on the array entries, so a null action returns false instead
     * of throwing.
     */
    private boolean isConnectAction(String action) {
        boolean found = false;
        for (int i = 0; i < bindAction.length; i++) {
            if (bindAction[i].equals(action)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Builds a fresh reply whose action is the ActionKey name and whose extra is copied from the
     * request. For busy, connector is the bound user's id. State becomes "call_" plus busyUIStatus
     * only when the bound user is also the requester and that status is an integer. For example,
     * status "3" gives "call_3", with conName taken from CallManage.getOneCallinfo("3") when that
     * returns a call.
     */
    private void resultMessageForversion2(String from,
                                          TvMessageForIm tvMessageForIm,
                                          HoldGainManage.ActionKey actionKey) {
        TvMessageForIm tvMsg = new TvMessageForIm();
        tvMsg.setAction(actionKey.toString());
        tvMsg.setExtra(tvMessageForIm.getExtra());
        if (actionKey.equals(HoldGainManage.ActionKey.busy)) {
            UserInfoResult user = UserManage.getInstance().getBindUser();
            if (user != null) {
                tvMsg.setConnector(user.getId());

                String uiStatue = UiCallback.getInstance().getPrefValue(PrefManage.StringKey.busyUIStatus.toString());
                if (from.equals(user.getId()) && !Tool.isEmpty(uiStatue) && Tool.isInteger(uiStatue)) {
                    tvMsg.setState("call_" + uiStatue);
                    CallInfo callInfo = CallManage.getInstance().getOneCallinfo(uiStatue);
                    if (callInfo != null) {
                        tvMsg.setConName(callInfo.getName());
                    }
                }
            }
        }

        // A non-empty app name other than the fixed default is sent through the SDK channel
        // "p2p_<appName>_<userId>_<localLoginId>". For example, app "demo", user "u1" and local id
        // "42" give "p2p_demo_u1_42". Anything else is sent through the p2p session with the
        // sender id.
        String sdkAppName = tvMessageForIm.getAppName();
        if (!Tool.isEmpty(sdkAppName) && !sdkAppName.equals("谈吧")) {
            // Requires a local user with a login result; without one this line throws, and
            // dealWithTvMsg catches it.
            String channelId = "p2p" + "_" + sdkAppName + "_" + tvMessageForIm.getUserId() + "_" + UserManage.getInstance().getLocalUser().getLoginResult().getId();
            logUtil.d_3(TAG, "回复SDK消息的sessionId=" + channelId);
            HoldGainManage.getInstance().sendResultMessageSDk(channelId, tvMsg);
        } else {
            HoldGainManage.getInstance().sendResultMessage(from, tvMsg);
        }
    }

    /**
     * Dispatches on the exact action string; unknown actions are silently ignored. This runs after
     * any reply userHoldGain has already sent.
     */
    private void managerTVmsg(String from, TvMessageForIm tvMessageForIm) {
        String action = tvMessageForIm.getAction();
        if (action.equals("isbusy")) {
            isbusy(from, tvMessageForIm);
        } else if (action.equals("connect")) {
            //TV响应 回复connectcallback
            connect(from, tvMessageForIm);
        } else if (action.equals("disconnect")) {
            //TV响应 回复disconnectcallback
            disconnect(from, tvMessageForIm);
            // The local disconnect runs first, then the message is relayed while hosting, and
            // RelateTVManage.disconnect is called in every case. Because disconnect may rewrite
            // the action to "canelConnect", the relayed JSON carries the rewritten action.
            if (RelateTVManage.getInstance().getStatus() == RelateTVManage.HOSTSCREEN) {
                RelateTVManage.getInstance().sendMessage(mGson.toJson(tvMessageForIm));
            }
            RelateTVManage.getInstance().disconnect();
        } else if (action.equals("switch")) {
            switch_tv(from, tvMessageForIm);
        } else if (action.equals("endMeeting")) {
            endMeeting(from, tvMessageForIm);
        } else if (action.equals("hideSmallVideo")) {
            hideSmallVideo(from, tvMessageForIm);
        } else if (action.equals("openWhiteboard")) {
            // Under HOSTSCREEN the related screen receives the raw message and nothing is handled
            // locally. Note that openWhiteboard reuses the openWebView handler and closeWhiteboard
            // reuses closeWebView.
            if (RelateTVManage.getInstance().getStatus() == RelateTVManage.HOSTSCREEN) {
                RelateTVManage.getInstance().sendMessage(mGson.toJson(tvMessageForIm));
            } else {
                openWebView(from, tvMessageForIm);
            }
        } else if (action.equals("closeWhiteboard")) {
            if (RelateTVManage.getInstance().getStatus() == RelateTVManage.HOSTSCREEN) {
                RelateTVManage.getInstance().sendMessage(mGson.toJson(tvMessageForIm));
            } else {
                closeWebView(from, tvMessageForIm);
            }
        } else if (action.equals("openWebView")) {
            if (RelateTVManage.getInstance().getStatus() == RelateTVManage.HOSTSCREEN) {
                RelateTVManage.getInstance().sendMessage(mGson.toJson(tvMessageForIm));
            } else {
                openWebView(from, tvMessageForIm);
            }
        } else if (action.equals("closeWebView")) {
            if (RelateTVManage.getInstance().getStatus() == RelateTVManage.HOSTSCREEN) {
                RelateTVManage.getInstance().sendMessage(mGson.toJson(tvMessageForIm));
            } else {
                closeWebView(from, tvMessageForIm);
            }
        } else if (action.equals("excuteWebViewScript")) {
            if (RelateTVManage.getInstance().getStatus() == RelateTVManage.HOSTSCREEN) {
                RelateTVManage.getInstance().sendMessage(mGson.toJson(tvMessageForIm));
            } else {
                excuteWebViewScript(from, tvMessageForIm);
            }
        } else if ((action.equals("groupImageSlideShow"))
                || (action.equals("tvPicture_play"))) {
            if (RelateTVManage.getInstance().getStatus() == RelateTVManage.HOSTSCREEN) {
                RelateTVManage.getInstance().sendMessage(mGson.toJson(tvMessageForIm));
            } else {
                ImageSlideShow(from, tvMessageForIm);
            }
        } else if (action.equals("playVideo")) {
            if (RelateTVManage.getInstance().getStatus() == RelateTVManage.HOSTSCREEN) {
                RelateTVManage.getInstance().sendMessage(mGson.toJson(tvMessageForIm));
            } else {
                playVideo(from, tvMessageForIm);
            }
        } else if (action.equals("playImage")) {
            if (RelateTVManage.getInstance().getStatus() == RelateTVManage.HOSTSCREEN) {
                RelateTVManage.getInstance().sendMessage(mGson.toJson(tvMessageForIm));
            } else {
                playImage(from, tvMessageForIm);
            }
        } else if (action.equals("closeGroupImageSlideShow")) {
            if (RelateTVManage.getInstance().getStatus() == RelateTVManage.HOSTSCREEN) {
                RelateTVManage.getInstance().sendMessage(mGson.toJson(tvMessageForIm));
            } else {
                closeImageSlide(from, tvMessageForIm);
            }
        } else if (action.equals("closePlayVideo")) {
            if (RelateTVManage.getInstance().getStatus() == RelateTVManage.HOSTSCREEN) {
                RelateTVManage.getInstance().sendMessage(mGson.toJson(tvMessageForIm));
            } else {
                closePlayVideo(from, tvMessageForIm);
            }
        } else if (action.equals("saveRelateId")) {
            //TV响应 回复saveRelateIdcallback
            saveRelateId(from);
        } else if (action.equals("saveRelateIdcallback")) {
            saveRelateIdcallback(from);
        } else if (action.equals("RelateTV")) {
            RelateTV(from, tvMessageForIm);
        } else if (action.equals("RelateTVcallback")) {
            RelateTVcallback(from, tvMessageForIm);
        } else if (action.equals("showgallery")) {
            showgallery(from, tvMessageForIm);
        } else if (action.equals("scale")) {
            scale(from, tvMessageForIm);
        } else if (action.equals("sendFileToTV")) {
            sendFileToTV(from, tvMessageForIm);
        } else if (action.equals("avCallContrl")) {
            avCallContrl(from, tvMessageForIm);
        } else if (action.equals("videoCtrol")) {
            videoContrl(from, tvMessageForIm);
        } else if (action.equals("fastMetting")) {
            fastMetting(from, tvMessageForIm);
        } else if (action.equals("updateConfig")) {
            updateConfig(from, tvMessageForIm);
        }
    }

    /**
     * Receiving RelateTV has no local effect beyond the success reply userHoldGain may already
     * have sent.
     */
    private void RelateTV(String from, TvMessageForIm tvMessageForIm) {
    }

    private void saveRelateIdcallback(final String from) {
    }

    /**
     * Replies busy whenever any user is bound, even if the asker is that user, or when the UI is
     * connected with a non-empty busy status; otherwise it replies success. It always replies
     * through resultMessageForversion2, whatever the message version.
     */
    private void isbusy(String from, TvMessageForIm im) {
        UserInfoResult user = UserManage.getInstance().getBindUser();
        String uiStatue = UiCallback.getInstance().getPrefValue(PrefManage.StringKey.busyUIStatus.toString());
        if (user != null || (UiCallback.getInstance().isConnect() && !Tool.isEmpty(uiStatue))) {
            resultMessageForversion2(from, im, HoldGainManage.ActionKey.busy);
        } else {
            resultMessageForversion2(from, im, HoldGainManage.ActionKey.success);
        }
    }

    /**
     * Forwards the message when the sender is the bound user, or when no one is bound and the UI
     * is either disconnected or connected with no busy status. A connected UI gets it through
     * UiCallback; otherwise startUIService launches the UI with it.
     */
    private void connect(String from, TvMessageForIm im) {
        UserInfoResult user = UserManage.getInstance().getBindUser();
        String uiStatue = UiCallback.getInstance().getPrefValue(PrefManage.StringKey.busyUIStatus.toString());
        if ((user != null && user.getId().equals(from)) || (user == null && !UiCallback.getInstance().isConnect()) || (user == null && UiCallback.getInstance().isConnect() && Tool.isEmpty(uiStatue))) {
            if (UiCallback.getInstance().isConnect()) {
                UiCallback.getInstance().dealWithTvMsg(from, mGson.toJson(im));
            } else {
                startUIService(from, im);
            }
        }
        // Versions empty or "1" get a connectcallback only in the busy case, with state "1". The
        // check uses the user read before forwarding, so a connect from the bound user itself
        // still gets state "1" with itself as connector. Non-busy callers get no callback here.
        String version = im.getVersion();
        if (Tool.isEmpty(version) || version.equals("1")) {
            TvMessageForIm tvMessageForIm = new TvMessageForIm();
            tvMessageForIm.setAction("connectcallback");
            tvMessageForIm.setFrom(UserManage.getInstance().getLocalUser().getLoginResult().getId());
            if (user != null || (UiCallback.getInstance().isConnect() && !Tool.isEmpty(uiStatue))) {
                tvMessageForIm.setState("1");
                if (user != null) {
                    tvMessageForIm.setConnector(user.getId());
                }
                returnTVMsg(from, tvMessageForIm);
            }
        }
    }

    /**
     * State "0" means the bound user disconnected itself and the UI is told. State "1" means the
     * sender is not bound; it carries the bound user as connector when there is one. When no one
     * is bound, the UI is sent a cancel instead.
     */
    private void disconnect(String from, TvMessageForIm im) {
        TvMessageForIm tvMessageForIm = new TvMessageForIm();
        tvMessageForIm.setFrom(UserManage.getInstance().getLocalUser().getLoginResult().getId());
        tvMessageForIm.setAction("disconnectcallback");
        UserInfoResult user = UserManage.getInstance().getBindUser();
        if (user != null && from.equals(user.getId())) {
            tvMessageForIm.setState("0");
            UiCallback.getInstance().dealWithTvMsg(from, mGson.toJson(im));
            TCAgent.onEvent(MyApplication.getAppContext(), "指令解绑TV");
        } else {
            tvMessageForIm.setState("1");
            if (user != null) {
                tvMessageForIm.setConnector(user.getId());
            }

            if (user == null) {
                // This mutates the caller's message object rather than a copy, so later
                // serialization of it in managerTVmsg sees the new action; the version read below
                // is unaffected.
                im.setAction("canelConnect");
                UiCallback.getInstance().dealWithTvMsg(from, mGson.toJson(im));
            }
        }
        String version = im.getVersion();
        if (Tool.isEmpty(version) || version.equals("1")) {
            returnTVMsg(from, tvMessageForIm);
        }
    }

    /**
     * This handler and the similar ones after it ignore any sender other than the bound user. They
     * forward to UiCallback without checking isConnect and never start the UI service.
     */
    private void switch_tv(String from, TvMessageForIm im) {
        UserInfoResult user = UserManage.getInstance().getBindUser();
        if (user != null && from.equals(user.getId())) {
            UiCallback.getInstance().dealWithTvMsg(from, mGson.toJson(im));
        }
    }

    private void endMeeting(String from, TvMessageForIm im) {
        UserInfoResult user = UserManage.getInstance().getBindUser();
        if (user != null && from.equals(user.getId())) {
            UiCallback.getInstance().dealWithTvMsg(from, mGson.toJson(im));
        }
    }

    private void hideSmallVideo(String from, TvMessageForIm im) {
        UserInfoResult user = UserManage.getInstance().getBindUser();
        if (user != null && from.equals(user.getId())) {
            UiCallback.getInstance().dealWithTvMsg(from, mGson.toJson(im));
        }
    }

    private void openWebView(String from, TvMessageForIm im) {
        UserInfoResult user = UserManage.getInstance().getBindUser();
        if (user != null && from.equals(user.getId())) {
            UiCallback.getInstance().dealWithTvMsg(from, mGson.toJson(im));
            TCAgent.onEvent(MyApplication.getAppContext(), "启动白板网页");
        }
    }

    private void closeWebView(String from, TvMessageForIm im) {
        UserInfoResult user = UserManage.getInstance().getBindUser();
        if (user != null && from.equals(user.getId())) {
            UiCallback.getInstance().dealWithTvMsg(from, mGson.toJson(im));
        }
    }

    private void excuteWebViewScript(String from, TvMessageForIm im) {
        UserInfoResult user = UserManage.getInstance().getBindUser();
        if (user != null && from.equals(user.getId())) {
            UiCallback.getInstance().dealWithTvMsg(from, mGson.toJson(im));
        }
    }

    /**
     * Unlike the forward-only handlers, this one launches the UI service when UiCallback is not
     * connected. The analytics event is recorded in either case.
     */
    private void ImageSlideShow(String from, TvMessageForIm im) {
        UserInfoResult user = UserManage.getInstance().getBindUser();
        if (user != null && from.equals(user.getId())) {
            if (UiCallback.getInstance().isConnect()) {
                UiCallback.getInstance().dealWithTvMsg(from, mGson.toJson(im));
            } else {
                startUIService(from, im);
            }
            TCAgent.onEvent(MyApplication.getAppContext(), "播放远端图片");
        }
    }

    private void playVideo(String from, TvMessageForIm im) {
        UserInfoResult user = UserManage.getInstance().getBindUser();
        if (user != null && from.equals(user.getId())) {
            if (UiCallback.getInstance().isConnect()) {
                UiCallback.getInstance().dealWithTvMsg(from, mGson.toJson(im));
            } else {
                startUIService(from, im);
            }
            TCAgent.onEvent(MyApplication.getAppContext(), "启动视频播放");
        }
    }

    private void playImage(String from, TvMessageForIm im) {
        UserInfoResult user = UserManage.getInstance().getBindUser();
        if (user != null && from.equals(user.getId())) {
            if (UiCallback.getInstance().isConnect()) {
                UiCallback.getInstance().dealWithTvMsg(from, mGson.toJson(im));
            } else {
                startUIService(from, im);
            }
            TCAgent.onEvent(MyApplication.getAppContext(), "播放远端图片");
        }
    }

    private void closeImageSlide(String from, TvMessageForIm im) {
        UserInfoResult user = UserManage.getInstance().getBindUser();
        if (user != null && from.equals(user.getId())) {
            UiCallback.getInstance().dealWithTvMsg(from, mGson.toJson(im));
        }
    }

    private void closePlayVideo(String from, TvMessageForIm im) {
        UserInfoResult user = UserManage.getInstance().getBindUser();
        if (user != null && from.equals(user.getId())) {
            UiCallback.getInstance().dealWithTvMsg(from, mGson.toJson(im));
        }
    }

    /**
     * Replies to any sender without a bound-user check, whatever the version.
     */
    private void saveRelateId(String from) {
        TvMessageForIm tvMessageForIm = new TvMessageForIm();
        tvMessageForIm.setFrom(UserManage.getInstance().getLocalUser().getLoginResult().getId());
        tvMessageForIm.setAction("saveRelateIdcallback");
        returnTVMsg(from, tvMessageForIm);
    }

    /**
     * Sets the relation flag before forwarding, and from any sender, since there is no bound-user
     * check.
     */
    private void RelateTVcallback(String from, TvMessageForIm im) {
        RelateTVManage.getInstance().setRelateStaue(true);
        UiCallback.getInstance().dealWithTvMsg(from, mGson.toJson(im));
    }

    private void showgallery(String from, TvMessageForIm im) {
        UserInfoResult user = UserManage.getInstance().getBindUser();

        if (user != null && from.equals(user.getId())) {
            if (UiCallback.getInstance().isConnect()) {
                UiCallback.getInstance().dealWithTvMsg(from, mGson.toJson(im));
            } else {
                startUIService(from, im);
            }
            TCAgent.onEvent(MyApplication.getAppContext(), "播放远端图片");

            // Counts the cast for SDK app names other than the fixed default; the request's
            // outcome is only logged and never affects handling.
            String appName = im.getAppName();
            if (!Tool.isEmpty(appName) && !appName.equals("谈吧")) {
                SDKStatis sdkStatis = new SDKStatis();
                sdkStatis.setAppKey(appName);
                sdkStatis.setUserId(im.getUserId());
                MyApplication.getInstance().getmApi().getSdkDataTemplate().sendSDKCount(sdkStatis,
                        new MyCallback<PublicResult>() {
                    @Override
                    public void onSuccess(PublicResult object) {
                        logUtil.d_3(TAG, "发送SDK投屏统计->成功");
                    }

                    @Override
                    public void onError(MyErrorMessage errorMessage) {
                        logUtil.d_3(TAG, "发送SDK投屏统计->失败");
                    }

                    @Override
                    public void onFinish() {

                    }
                });
            }
        }
    }

    /**
     * Needs both the bound sender and a connected UI; otherwise the message is dropped, and no UI
     * service is started.
     */
    private void scale(String from, TvMessageForIm im) {
        UserInfoResult user = UserManage.getInstance().getBindUser();
        if (user != null && from.equals(user.getId())) {
            if (UiCallback.getInstance().isConnect()) {
                UiCallback.getInstance().dealWithTvMsg(from, mGson.toJson(im));
            }
        }
    }

    /**
     * This handler and the similar ones below check only that the UI is connected, not who sent
     * the message; when the UI is disconnected the message is dropped.
     */
    private void sendFileToTV(String from, TvMessageForIm im) {
        if (UiCallback.getInstance().isConnect()) {
            UiCallback.getInstance().dealWithTvMsg(from, mGson.toJson(im));
        }
    }

    private void avCallContrl(String from, TvMessageForIm im) {
        if (UiCallback.getInstance().isConnect()) {
            UiCallback.getInstance().dealWithTvMsg(from, mGson.toJson(im));
        }
    }

    private void videoContrl(String from, TvMessageForIm im) {
        if (UiCallback.getInstance().isConnect()) {
            UiCallback.getInstance().dealWithTvMsg(from, mGson.toJson(im));
        }
    }

    private void fastMetting(String from, TvMessageForIm im) {
        UserInfoResult user = UserManage.getInstance().getBindUser();
        if (user != null && from.equals(user.getId())) {
            if (UiCallback.getInstance().isConnect()) {
                UiCallback.getInstance().dealWithTvMsg(from, mGson.toJson(im));
            } else {
                startUIService(from, im);
            }
        }
    }

    private void updateConfig(String from, TvMessageForIm im) {
        if (UiCallback.getInstance().isConnect()) {
            UiCallback.getInstance().dealWithTvMsg(from, mGson.toJson(im));
        }
    }

    /**
     * Wraps the reply in PushData under its tv field and serializes it up front. The p2p session
     * lookup by peer id completes through a callback, and a lookup error is ignored, so the reply
     * is then lost.
     */
    private void returnTVMsg(String from, TvMessageForIm tvMessageForIm) {
        PushData pushData = new PushData();
        pushData.setTv(tvMessageForIm);

        final String sendMsg = mGson.toJson(pushData);
        Users.getInstance().getCurrentUser().getSessions().getSessionByTargetId
                (from, "p2p", new Back.Result<Session>() {
            @Override
            public void onSuccess(Session session) {
                Users.getInstance().getCurrentUser().getImBridges().avCallMessage
                        (session, sendMsg, null);
            }

            @Override
            public void onError(int code, String msg) {
            }
        });
    }

    /**
     * Hands the message to StartProcessService under the extras key "tvMessageForIm";
     * FloatBindService in userHoldGain receives the same data under "json" instead.
     */
    private void startUIService(String from, TvMessageForIm im) {
        Intent intent = new Intent(MyApplication.getAppContext(),
                StartProcessService.class);
        Bundle mBundle = new Bundle();
        mBundle.putString("from", from);
        mBundle.putString("tvMessageForIm", mGson.toJson(im));
        intent.putExtras(mBundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MyApplication.getAppContext().startService(intent);
    }
}
