/*
 * Routes JSON commands pushed to the TV by other IM users to the right handler. dealWithTvMsg
 * parses each message once with the shared Gson and picks a path by its version field: version "2"
 * first passes the busy/hold check in userHoldGain, and every other version goes straight to
 * managerTVmsg. managerTVmsg switches on the action string and either forwards the message through
 * RelateTVManage or UiCallback, or opens a screen, starts FloatAvcallService or stores relate
 * preferences. Most handlers act only when the sender's id equals the currently bound user's id.
 * Replies travel back either through HoldGainManage (version 2) or through returnTVMsg over a p2p
 * session (empty version or "1").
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
import pritero.co.base.httpApi.messages.TvMessageForIm;
import pritero.co.base.httpApi.impl.MyCallback;
import pritero.co.base.httpApi.impl.MyErrorMessage;
import pritero.co.base.httpApi.messages.PushData;
import pritero.co.base.httpApi.request.SDKStatis;
import pritero.co.base.httpApi.response.PublicResult;
import pritero.co.base.httpApi.response.UserInfoResult;
import pritero.co.base.manage.PrefManage;
import pritero.co.base.manage.UserManage;
import pritero.co.im.aidl.UiCallback;
import pritero.co.im.model.Session;
import pritero.co.tv.server.FloatAvcallService;
import pritero.co.tv.ui.activity.AVCallGroupActivity;
import pritero.co.tv.ui.activity.GalleryActivity;
import pritero.co.tv.ui.activity.SlideImageActivity;
import pritero.co.tv.ui.activity.VideoActivity;

/**
 * TV推消息处理类
 */

public class DealMsgManage {
    /**
     * Created lazily on the first getInstance call and shared by every caller afterwards, so all
     * handlers use the same mGson.
     */
    private static DealMsgManage INSTANCE;
    /**
     * Taken from MyApplication when the instance is constructed, so MyApplication.getInstance()
     * must already be set before the first getInstance call.
     */
    private Gson mGson = MyApplication.getInstance().getmGson();
    private final String TAG = DealMsgManage.this.getClass().getSimpleName();

    public static DealMsgManage getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new DealMsgManage();

        }
        return INSTANCE;
    }

    /**
     * Entry point for one pushed message. Every exception thrown while parsing or dispatching is
     * caught here, including a NullPointerException from a message with no action, and it ends in
     * a long "推送解析失败" toast instead of reaching the caller.
     */
    public void dealWithTvMsg(String from, String msg) {
        //渠道为znds时，需要TV应用处于前台才处理
        if ("znds".equals("xiaomi")) {
            if (Tool.getAppSatus(MyApplication.getAppContext(), "pritero.co.tv") != 1) {
                return;
            }
        }
        try {
            //先拿到数据的version字段，判断版本号
            TvMessageForIm tvMessageForIm = mGson.fromJson(msg, TvMessageForIm.class);
            // Only the exact string "2" selects the hold path. A version of null, "1" or "3" all
            // fall through to managerTVmsg.
            String version = tvMessageForIm.getVersion();
            if (version != null && version.equals("2")) {
                userHoldGain(from, tvMessageForIm);
            } else {
                managerTVmsg(from, tvMessageForIm);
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

    //用于占坑服务的处理
    public void userHoldGain(String from, TvMessageForIm msg) {
        UserInfoResult userInfo = UserManage.getInstance().getBindUser();
        if (msg.getAction().equals("isbusy")) {
            if (userInfo == null) {
                resultMessageForversion2(from, msg, HoldGainManage.ActionKey.success);
            } else {
                resultMessageForversion2(from, msg, HoldGainManage.ActionKey.busy);
            }
        } else if (msg.getAction().equals("sendFileToTV")) {
            // Reply before dispatch, so the sender sees success even if no call is active and
            // sendFileToTV then does nothing.
            resultMessageForversion2(from, msg, HoldGainManage.ActionKey.success);
            managerTVmsg(from, msg);
        } else if (userInfo == null) {
            if (!msg.getAction().equals("disconnect")) {
                //isbusy成功后不占坑
                resultMessageForversion2(from, msg, HoldGainManage.ActionKey.wait);
                //需要开启一个服务转发推送
                Intent intent = new Intent(MyApplication.getAppContext(), FloatAvcallService.class);
                Bundle bundle = new Bundle();
                bundle.putString("from", from);
                bundle.putString("json", mGson.toJson(msg));
                intent.putExtras(bundle);
                // A new-task flag on an Intent used for startService has no visible effect; the
                // service receives the message through the bundle extras.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MyApplication.getAppContext().startService(intent);
            }
        } else {
            if (userInfo.getId().equals(from)) {
                resultMessageForversion2(from, msg, HoldGainManage.ActionKey.success);
                managerTVmsg(from, msg);
            } else if (!userInfo.getId().equals(from)) {
                resultMessageForversion2(from, msg, HoldGainManage.ActionKey.busy);
            }
        }
    }

    //请求成功后，回复占坑结果消息
    private void resultMessageForversion2(String from, TvMessageForIm msg, HoldGainManage.ActionKey action) {
        String appName = msg.getAppName();
        if (!Tool.isEmpty(appName) && !appName.equals("谈吧")) {
            String sessionId = "p2p_" + appName + "_" + msg.getUserId() +
                    "_" + UserManage.getInstance().getLocalUser()
                    .getLoginResult().getId();
            logUtil.d_3(TAG, "回复SDK消息的sessionId=" + sessionId);
            HoldGainManage.getInstance().sendResultMessageSDk(sessionId, msg.getExtra(), action);
        } else {
            HoldGainManage.getInstance().sendResultMessage(from, msg.getExtra(), action);
        }
    }

    /**
     * Actions not listed here are ignored silently. For the display actions, when RelateTVManage
     * reports HOSTSCREEN the whole message is serialized again and passed on through
     * RelateTVManage.sendMessage instead of being handled locally. A null action throws on the
     * first equals and is caught in dealWithTvMsg.
     */
    private void managerTVmsg(String from, TvMessageForIm msg) {
        String action = msg.getAction();

        if (action.equals("isbusy")) {//查询TV绑定状态请求
            isbusy(from, msg);
        } else if (action.equals("connect")) {//连接会议
            connect(from, msg);
        } else if (action.equals("disconnect")) {//断开会议
            // Unlike the display actions, disconnect is always handled locally first, only then
            // forwarded when HOSTSCREEN, and RelateTVManage.disconnect runs in every case.
            disconnect(from, msg);
            if (RelateTVManage.getInstance().getStatus() == RelateTVManage.HOSTSCREEN) {
                RelateTVManage.getInstance().sendMessage(mGson.toJson(msg));
            }
            RelateTVManage.getInstance().disconnect();
        } else if (action.equals("switch")) {//摄像头翻转
            switch_tv(from, msg);
        } else if (action.equals("endMeeting")) {//多人房间中老师结束课程
            endMeeting(from, msg);
        } else if (action.equals("hideSmallVideo")) {//视屏缩小
            hideSmallVideo(from, msg);
        } else if (action.equals("openWhiteboard")) {//打开白板
            if (RelateTVManage.getInstance().getStatus() == RelateTVManage.HOSTSCREEN) {
                RelateTVManage.getInstance().sendMessage(mGson.toJson(msg));
            } else {
                openWebView(from, msg);
            }
        } else if (action.equals("closeWhiteboard")) {//关闭白板
            if (RelateTVManage.getInstance().getStatus() == RelateTVManage.HOSTSCREEN) {
                RelateTVManage.getInstance().sendMessage(mGson.toJson(msg));
            } else {
                closeWebView(from, msg);
            }
        } else if (action.equals("openWebView")) {//打开指定内部网页
            if (RelateTVManage.getInstance().getStatus() == RelateTVManage.HOSTSCREEN) {
                RelateTVManage.getInstance().sendMessage(mGson.toJson(msg));
            } else {
                openWebView(from, msg);
            }
        } else if (action.equals("closeWebView")) {//关闭网页
            if (RelateTVManage.getInstance().getStatus() == RelateTVManage.HOSTSCREEN) {
                RelateTVManage.getInstance().sendMessage(mGson.toJson(msg));
            } else {
                closeWebView(from, msg);
            }
        } else if (action.equals("excuteWebViewScript")) {//网页调用JS
            if (RelateTVManage.getInstance().getStatus() == RelateTVManage.HOSTSCREEN) {
                RelateTVManage.getInstance().sendMessage(mGson.toJson(msg));
            } else {
                excuteWebViewScript(from, msg);
            }
        } else if (action.equals("groupImageSlideShow") || action.equals("tvPicture_play")) {//启动图片远程播放
            if (RelateTVManage.getInstance().getStatus() == RelateTVManage.HOSTSCREEN) {
                RelateTVManage.getInstance().sendMessage(mGson.toJson(msg));
            } else {
                ImageSlideShow(from, msg);
            }
        } else if (action.equals("playVideo")) {//启动视频播放
            if (RelateTVManage.getInstance().getStatus() == RelateTVManage.HOSTSCREEN) {
                RelateTVManage.getInstance().sendMessage(mGson.toJson(msg));
            } else {
                playVideo(from, msg);
            }
        } else if (action.equals("playImage")) {//播放图片
            if (RelateTVManage.getInstance().getStatus() == RelateTVManage.HOSTSCREEN) {
                RelateTVManage.getInstance().sendMessage(mGson.toJson(msg));
            } else {
                playImage(from, msg);
            }
        } else if (action.equals("closeGroupImageSlideShow")) {//关闭图片播放
            if (RelateTVManage.getInstance().getStatus() == RelateTVManage.HOSTSCREEN) {
                RelateTVManage.getInstance().sendMessage(mGson.toJson(msg));
            } else {
                closeImageSlide(from, msg);
            }
        } else if (action.equals("closePlayVideo")) {//关闭视频播放
            if (RelateTVManage.getInstance().getStatus() == RelateTVManage.HOSTSCREEN) {
                RelateTVManage.getInstance().sendMessage(mGson.toJson(msg));
            } else {
                closePlayVideo(from, msg);
            }
        } else if (action.equals("saveRelateId")) {//自动绑定TV
            saveRelateId(from);
        } else if (action.equals("saveRelateIdcallback")) {//自动绑定TV反馈
            saveRelateIdcallback(from);
        } else if (action.equals("RelateTV")) {//自动绑定TV
            RelateTV(from, msg);
        } else if (action.equals("RelateTVcallback")) {//自动绑定TV反馈
            RelateTVcallback(from, msg);
        } else if (action.equals("showgallery")) {//图片墙播放
            showgallery(from, msg);
        } else if (action.equals("scale")) {//关联APP改变大小
            scale(from, msg);
        } else if (action.equals("sendFileToTV")) {//通话中推送文件
            sendFileToTV(from, msg);
        } else if (action.equals("avCallContrl")) {//远程控制
            avCallContrl(from, msg);
        } else if (action.equals("videoCtrol")) {//视频控制
            videoContrl(from, msg);
        } else if (action.equals("fastMetting")) {//快速开会
            fastMetting(from, msg);
        }
    }

    //是否绑定
    private void isbusy(String from, TvMessageForIm msg) {
        TvMessageForIm tvMessageResponse = new TvMessageForIm();
        tvMessageResponse.setFrom(UserManage.getInstance().getLocalUser().getLoginResult().getId());
        tvMessageResponse.setAction("isbusycallback");

        if (UserManage.getInstance().getBindUser() != null) {
            tvMessageResponse.setState("1");
            tvMessageResponse.setConnector(UserManage.getInstance().getBindUser().getId());
        } else {
            tvMessageResponse.setState("0");
        }

        String version = msg.getVersion();
        // Version-2 senders have already been answered through HoldGainManage, so this reply is
        // limited to an empty version or "1" to avoid a second answer. Any other version gets no
        // reply at all.
        if (Tool.isEmpty(version) || version.equals("1")) {
            returnTVMsg(from, tvMessageResponse);
        }

    }

    //绑定会议频道
    private void connect(String from, TvMessageForIm msg) {
        TvMessageForIm tvMessageResponse = new TvMessageForIm();
        tvMessageResponse.setFrom(UserManage.getInstance().getLocalUser().getLoginResult().getId());
        tvMessageResponse.setAction("connectcallback");

        if (UserManage.getInstance().getBindUser() != null) {
            UserInfoResult bindUserInfo = UserManage.getInstance().getBindUser();
            if (bindUserInfo != null) {
                if (from.equals(bindUserInfo.getId())) {//被已绑定TV绑定
                    tvMessageResponse.setState("0");
                    String channelId = msg.getSessionid();

                    // With an empty sessionid, the bound sender still gets state "0" but nothing
                    // is opened or forwarded.
                    if (!Tool.isEmpty(channelId)) {
                        //判断是否已经在会议中
                        if (UiCallback.getInstance().isConnect()) {
                            UiCallback.getInstance().dealWithTvMsg(from, mGson.toJson(msg));
                        } else {
                            //跳转到会议界面
                            Intent intent = new Intent(MyApplication.getAppContext(), AVCallGroupActivity.class);
                            intent.putExtra("channelId", channelId);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            MyApplication.getAppContext().startActivity(intent);
                        }
                    }

                } else {
                    tvMessageResponse.setState("1");
                    tvMessageResponse.setConnector(bindUserInfo.getId());
                }
            }

            String version = msg.getVersion();
            if (Tool.isEmpty(version) || version.equals("1")) {
                returnTVMsg(from, tvMessageResponse);
            }
        } else if (UiCallback.getInstance().isConnect()) {
            UiCallback.getInstance().dealWithTvMsg(from, mGson.toJson(msg));
        } else {
            //未绑定时开启服务转发推送
            Intent intent = new Intent(MyApplication.getAppContext(), FloatAvcallService.class);
            Bundle bundle = new Bundle();
            bundle.putString("from", from);
            bundle.putString("json", mGson.toJson(msg));
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyApplication.getAppContext().startService(intent);
        }

    }

    //断开会议频道
    private void disconnect(String from, TvMessageForIm msg) {
        TvMessageForIm tvMessageResponse = new TvMessageForIm();
        tvMessageResponse.setFrom(UserManage.getInstance().getLocalUser().getLoginResult().getId());
        tvMessageResponse.setAction("disconnectcallback");

        UserInfoResult bindUserInfo = UserManage.getInstance().getBindUser();
        if (bindUserInfo != null && from.equals(bindUserInfo.getId())) {
            tvMessageResponse.setState("0");//状态0返回

            UiCallback.getInstance().dealWithTvMsg(from, mGson.toJson(msg));
            TCAgent.onEvent(MyApplication.getAppContext(), "指令解绑TV");
        } else {
            tvMessageResponse.setState("1");//状态1返回
            if (bindUserInfo != null) {
                tvMessageResponse.setConnector(bindUserInfo.getId());
            }

        }

        String version = msg.getVersion();
        if (Tool.isEmpty(version) || version.equals("1")) {
            returnTVMsg(from, tvMessageResponse);
        }

    }

    //切换前后置摄像头
    private void switch_tv(String from, TvMessageForIm msg) {
        UserInfoResult bindUserInfo = UserManage.getInstance().getBindUser();
        if (bindUserInfo == null) {
            return;
        }

        if (from.equals(bindUserInfo.getId())) {
            UiCallback.getInstance().dealWithTvMsg(from, mGson.toJson(msg));
        }
    }

    //多人房间中老师结束会议
    private void endMeeting(String from, TvMessageForIm msg) {
        UserInfoResult bindUserInfo = UserManage.getInstance().getBindUser();
        if (bindUserInfo == null) {
            return;
        }

        if (from.equals(bindUserInfo.getId())) {
            UiCallback.getInstance().dealWithTvMsg(from, mGson.toJson(msg));
        }
    }

    //缩小视屏小图
    private void hideSmallVideo(String from, TvMessageForIm msg) {
        UserInfoResult bindUserInfo = UserManage.getInstance().getBindUser();
        if (bindUserInfo == null) {
            return;
        }

        if (from.equals(bindUserInfo.getId())) {
            UiCallback.getInstance().dealWithTvMsg(from, mGson.toJson(msg));
        }
    }

    //启动网页
    private void openWebView(String from, TvMessageForIm msg) {
        UserInfoResult bindUserInfo = UserManage.getInstance().getBindUser();
        if (bindUserInfo == null) {
            return;
        }

        if (from.equals(bindUserInfo.getId())) {
            UiCallback.getInstance().dealWithTvMsg(from, mGson.toJson(msg));
            TCAgent.onEvent(MyApplication.getAppContext(), "启动白板网页");
        }
    }

    //关闭网页
    private void closeWebView(String from, TvMessageForIm msg) {
        UserInfoResult bindUserInfo = UserManage.getInstance().getBindUser();
        if (bindUserInfo == null) {
            return;
        }

        if (from.equals(bindUserInfo.getId())) {
            UiCallback.getInstance().dealWithTvMsg(from, mGson.toJson(msg));
        }
    }

    //让网页执行js
    private void excuteWebViewScript(String from, TvMessageForIm msg) {
        UserInfoResult bindUserInfo = UserManage.getInstance().getBindUser();
        if (bindUserInfo == null) {
            return;
        }

        if (from.equals(bindUserInfo.getId())) {
            UiCallback.getInstance().dealWithTvMsg(from, mGson.toJson(msg));
        }
    }

    //播放图片
    private void ImageSlideShow(String from, TvMessageForIm msg) {
        UserInfoResult bindUserInfo = UserManage.getInstance().getBindUser();
        if (bindUserInfo == null) {
            return;
        }

        if (from.equals(bindUserInfo.getId())) {
            if (UiCallback.getInstance().isConnect()) {
                UiCallback.getInstance().dealWithTvMsg(from, mGson.toJson(msg));
            } else {
                Intent intent = new Intent();
                intent.putExtra("sessionid", msg.getSessionid());
                intent.putExtra("token", msg.getToken());
                intent.putExtra("beginTime", msg.getBeginTime());
                intent.putExtra("step", msg.getStep());
                intent.putStringArrayListExtra("items", msg.getItems());
                intent.putExtra("position", msg.getPosition());
                intent.setClass(MyApplication.getAppContext(), SlideImageActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MyApplication.getAppContext().startActivity(intent);
            }

            TCAgent.onEvent(MyApplication.getAppContext(), "播放远端图片");
        }
    }

    //播放视频
    private void playVideo(String from, TvMessageForIm msg) {
        UserInfoResult bindUserInfo = UserManage.getInstance().getBindUser();
        if (bindUserInfo == null) {
            return;
        }

        if (from.equals(bindUserInfo.getId())) {
            if (UiCallback.getInstance().isConnect()) {
                UiCallback.getInstance().dealWithTvMsg(from, mGson.toJson(msg));
            } else {
                Intent intent = new Intent();
                intent.putExtra("url", msg.getUrl());
                intent.setClass(MyApplication.getAppContext(), VideoActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MyApplication.getAppContext().startActivity(intent);
            }

            TCAgent.onEvent(MyApplication.getAppContext(), "启动视频播放");
        }
    }

    //播放图片
    private void playImage(String from, TvMessageForIm msg) {
        UserInfoResult bindUserInfo = UserManage.getInstance().getBindUser();
        if (bindUserInfo == null) {
            return;
        }

        if (from.equals(bindUserInfo.getId())) {
            if (UiCallback.getInstance().isConnect()) {
                UiCallback.getInstance().dealWithTvMsg(from, mGson.toJson(msg));
            } else {
                Intent intent = new Intent();
                intent.putExtra("imgSrc", msg.getUrl());
                intent.setClass(MyApplication.getAppContext(), VideoActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MyApplication.getAppContext().startActivity(intent);
            }

            TCAgent.onEvent(MyApplication.getAppContext(), "播放远端图片");
        }
    }

    //关闭图片播放
    private void closeImageSlide(String from, TvMessageForIm msg) {
        UserInfoResult bindUserInfo = UserManage.getInstance().getBindUser();
        if (bindUserInfo == null) {
            return;
        }

        if (from.equals(bindUserInfo.getId())) {
            UiCallback.getInstance().dealWithTvMsg(from, mGson.toJson(msg));
        }
    }

    //关闭视频播放
    private void closePlayVideo(String from, TvMessageForIm msg) {
        UserInfoResult bindUserInfo = UserManage.getInstance().getBindUser();
        if (bindUserInfo == null) {
            return;
        }

        if (from.equals(bindUserInfo.getId())) {
            UiCallback.getInstance().dealWithTvMsg(from, mGson.toJson(msg));
        }
    }

    //自动绑定TV
    private void saveRelateId(String from) {
        TvMessageForIm tvMessageForImResponse = new TvMessageForIm();
        tvMessageForImResponse.setFrom(UserManage.getInstance().getLocalUser().getLoginResult().getId());
        tvMessageForImResponse.setAction("saveRelateIdcallback");

        returnTVMsg(from, tvMessageForImResponse);

        MyApplication.getInstance().getPrefManage().setStringValueByKey(PrefManage.StringKey.relateId, from);
        MyApplication.getInstance().getPrefManage().setBooleanValueByKey(PrefManage.BooleanKey.isRelateTV, true);

    }

    //自动绑定TV
    private void saveRelateIdcallback(String from) {

        MyApplication.getInstance().getPrefManage().setStringValueByKey(PrefManage.StringKey.relateId, from);
        MyApplication.getInstance().getPrefManage().setBooleanValueByKey(PrefManage.BooleanKey.isRelateTV, true);
    }


    //关联APP直接连接
    private void RelateTV(String from, TvMessageForIm msg) {

        boolean flag = MyApplication.getInstance().getPrefManage().getBooleanValueByKey(PrefManage.BooleanKey.isRelateTV);
        if (flag && MyApplication.getInstance().getPrefManage().getStringValueByKey(PrefManage.StringKey.relateId).equals(from)) {
            if (UserManage.getInstance().getBindUser() != null) {//已绑定TV无视绑定指令

            } else {
                RelateTVManage.getInstance().setRelateStaue(false);
                RelateTVManage.getInstance().setBindName(msg.getConName());
                RelateTVManage.getInstance().setBindId(msg.getConnector());
                TvMessageForIm tvMessageForImResponse = new TvMessageForIm();
                tvMessageForImResponse.setFrom(UserManage.getInstance().getLocalUser().getLoginResult().getId());
                tvMessageForImResponse.setAction("RelateTVcallback");

                returnTVMsg(from, tvMessageForImResponse);
                UiCallback.getInstance().dealWithTvMsg(from, mGson.toJson(msg));

            }

        }
    }

    //关联APP直接连接反馈
    private void RelateTVcallback(String from, TvMessageForIm msg) {
        RelateTVManage.getInstance().setRelateStaue(true);
        UiCallback.getInstance().dealWithTvMsg(from, mGson.toJson(msg));
    }

    //图片墙播放
    private void showgallery(String from, final TvMessageForIm msg){

        UserInfoResult bindUserInfo = UserManage.getInstance().getBindUser();
        if (bindUserInfo == null) {
            return;
        }

        if (from.equals(bindUserInfo.getId())) {
            if (UiCallback.getInstance().isConnect()) {
                UiCallback.getInstance().dealWithTvMsg(from, mGson.toJson(msg));
            } else {
                Intent intent = new Intent();
                intent.putExtra("position", msg.getPosition());
                Bundle bundle = new Bundle();
                bundle.putSerializable("list", msg.getList());
                intent.putExtras(bundle);
                intent.setClass(MyApplication.getAppContext(), GalleryActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MyApplication.getAppContext().startActivity(intent);
            }

            TCAgent.onEvent(MyApplication.getAppContext(), "播放远端图片");

            String appName = msg.getAppName();
            if (!Tool.isEmpty(appName) && !appName.equals("谈吧")) {//接入SDK
                SDKStatis sdkStatis = new SDKStatis();
                sdkStatis.setAppKey(appName);
                sdkStatis.setUserId(msg.getUserId());

                // The callbacks only log the outcome, so a failed statistics call does not affect
                // the gallery or the reply path.
                MyApplication.getInstance().getmApi().getSdkDataTemplate().sendSDKCount(sdkStatis, new MyCallback<PublicResult>() {
                    @Override
                    public void onError(MyErrorMessage msg) {
                        logUtil.d_3(TAG, "发送SDK投屏统计->失败");
                    }
                    @Override
                    public void onSuccess(PublicResult response) {
                        logUtil.d_3(TAG, "发送SDK投屏统计->成功");
                    }
                    @Override
                    public void onFinish() {
                    }
                });

            }
        }




    }

    //设置关联APP图标大小
    private void scale(String from, TvMessageForIm msg) {
        UserInfoResult bindUserInfo = UserManage.getInstance().getBindUser();
        if (bindUserInfo == null) {
            return;
        }

        if (from.equals(bindUserInfo.getId())) {
            if (UiCallback.getInstance().isConnect()) {
                UiCallback.getInstance().dealWithTvMsg(from, mGson.toJson(msg));
            }
        }

    }

    //通话中推送文件
    private void sendFileToTV(String from, TvMessageForIm msg) {
        if (UiCallback.getInstance().isConnect()) {
            UiCallback.getInstance().dealWithTvMsg(from, mGson.toJson(msg));
        }
    }

    //远程控制
    private void avCallContrl(String from, TvMessageForIm msg) {
        if (UiCallback.getInstance().isConnect()) {
            UiCallback.getInstance().dealWithTvMsg(from, mGson.toJson(msg));
        }
    }

    //视频控制
    private void videoContrl(String from, TvMessageForIm msg) {
        if (UiCallback.getInstance().isConnect()) {
            UiCallback.getInstance().dealWithTvMsg(from, mGson.toJson(msg));
        }
    }

    //快速开会
    private void fastMetting(String from, TvMessageForIm msg) {
        UserInfoResult bindUserInfo = UserManage.getInstance().getBindUser();
        if (bindUserInfo == null) {
            return;
        }
        if (from.equals(bindUserInfo.getId())) {
            if (UiCallback.getInstance().isConnect()) {
                UiCallback.getInstance().dealWithTvMsg(from, mGson.toJson(msg));
            } else {
                //跳转到会议界面
                Intent intent = new Intent(MyApplication.getAppContext(), AVCallGroupActivity.class);
                intent.putExtra("channelId", msg.getSessionid());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MyApplication.getAppContext().startActivity(intent);
            }
        }
    }


    //return消息给TV
    private void returnTVMsg(String from, TvMessageForIm tvMessageForIm) {

        PushData pushData = new PushData();
        pushData.setTv(tvMessageForIm);

        // Declared final so the anonymous Back.Result can capture it.
        final String sendMsg = mGson.toJson(pushData);

        Users.getInstance().getCurrentUser().getSessions().getSessionByTargetId(from, "p2p", new Back.Result<Session>() {
            @Override
            public void onSuccess(Session session) {
                Users.getInstance().getCurrentUser().getImBridges().avCallMessage(session, sendMsg, null);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {

            }
        });
    }
}
