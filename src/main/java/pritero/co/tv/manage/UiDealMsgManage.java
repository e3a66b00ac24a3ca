/*
 * Decodes JSON commands sent from a UI peer to the TV and turns each action string into either a
 * launch of an activity or service, or a numbered message posted to a Handler registered with
 * HandlerManage. UiWithTvMsg is the single entry point: it parses into TvMessageForIm with the
 * application's Gson and branches on getAction(). The shared state is the bind user kept by
 * UserManage: RelateTV sets it when its user-info request succeeds, disconnect clears it, and
 * connect reads it to choose between AVCallGroupActivity and FloatAvcallService. Browser actions
 * go through BrowserCallback when it reports a connection; otherwise StrongWebViewActivity is
 * started.
 */
package pritero.co.tv.manage;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.google.gson.Gson;

import java.util.List;

import pritero.co.base.base.MyApplication;
import pritero.co.base.base.Tool;
import pritero.co.base.entities.TvMessageForIm;
import pritero.co.base.httpApi.impl.MyCallback;
import pritero.co.base.httpApi.impl.MyErrorMessage;
import pritero.co.base.httpApi.response.UserInfoResult;
import pritero.co.base.manage.UserManage;
import pritero.co.browser.ui.StrongWebViewActivity;
import pritero.co.tv.aidl.BrowserCallback;
import pritero.co.tv.manage.HandlerManage.updateType;
import pritero.co.tv.server.FloatAvcallService;
import pritero.co.tv.ui.activity.AVCallGroupActivity;
import pritero.co.tv.ui.activity.GalleryActivity;
import pritero.co.tv.ui.activity.SlideImageActivity;
import pritero.co.tv.ui.activity.VideoActivity;

/**
 * UI和TV消息处理
 */
public class UiDealMsgManage {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static UiDealMsgManage INSTANCE;

    private final String TAG = this.getClass().getSimpleName();

    //自定义Gson
    private Gson mGson;

    /**
     * The constructor is public as well, so code that calls new gets a separate object instead of
     * this shared one.
     */
    public static UiDealMsgManage getInstance(){
        if(null == INSTANCE){
            INSTANCE = new UiDealMsgManage();
        }
        return INSTANCE;
    }

    public UiDealMsgManage(){
        // MyApplication must already exist when the first instance is built, because the Gson used
        // for both parsing and re-serializing messages comes from it.
        mGson = MyApplication.getInstance().getmGson();
    }

    /**
     * UI发来给TV的消息
     */
    public void UiWithTvMsg(String from,String msgStr){
        // getAction must be non-null, since equals is called on it; an action that matches no
        // branch falls through and is ignored.
        TvMessageForIm msg = mGson.fromJson(msgStr, TvMessageForIm.class);
        String action = msg.getAction();
        if (action.equals("connect")) {
            connect(from,msg);
        } else if (action.equals("disconnect")) {
            disconnect();
        } else if (action.equals("switch")) {
            switch_tv(msg);
        } else if (action.equals("endMeeting")) {
            endMeeting();
        } else if (action.equals("hideSmallVideo")) {
            hideSmallVideo(msg);
        } else if (action.equals("openWhiteboard")) {  // 打开白板
            // Whiteboard and web view share one handler and differ only by the isWhiteboard flag
            // passed on to the browser activity.
            openWebView(from,msg,true);
        }  else if (action.equals("openWebView")) {  // 打开浏览器
            openWebView(from,msg,false);
        } else if (action.equals("closeWhiteboard") || action.equals("closeWebView")) {  // 关闭浏览器
            // Both close actions end in the same BrowserCallback exit.
            closeWebView();
        } else if(action.equals("excuteWebViewScript")){  // 执行脚本
            excuteWebViewScript(msg);
        } else if ((action.equals("groupImageSlideShow"))
                 || (action.equals("tvPicture_play"))) { //图片轮播
            // Both slide-show action names start the same SlideImageActivity with the same extras.
            ImageSlideShow(from,msg);
        } else if (action.equals("closeGroupImageSlideShow")) { //关闭图片轮播
            closeImageSlide();
        } else if (action.equals("playVideo")) {  //播放视频（视频组件播放）
            playVideo(from,msg);
        } else if (action.equals("closePlayVideo")) { //关闭视频
            closePlayVideo();
        } else if (action.equals("playImage")) {// 图片预览(视屏组件预览图片)
            playImage(from,msg);
        } else if (action.equals("RelateTV")) { // 绑定TV
            RelateTV(from);
        } else if (action.equals("RelateTVcallback")) { // 绑定TV回调
            RelateTVcallback();
        } else if (action.equals("showgallery")) {  // 相册
            showgallery(msg);
        } else if (action.equals("scale")) {  // 添加缩放效果
            scale(msg);
        } else if(action.equals("sendFileToTV")){ //弹出‘已收到来自XXX发来的资源’
            sendFileToTV();
        } else if(action.equals("avCallContrl")){
            avCallContrl(msg);
        } else if(action.equals("videoCtrol")){
            videoContrl(msg);
        } else if(action.equals("fastMetting")){
            fastMetting(msg);
        }
    }

    /**
     * 快速会议
     */
    private void fastMetting(TvMessageForIm msg) {
        // Starts the group call directly with the session id as channelId, without the bind-user
        // and sender check that connect applies.
        Intent avCallIntent = new Intent(MyApplication.getAppContext(), AVCallGroupActivity.class);
        avCallIntent.putExtra("channelId", msg.getSessionid());
        // NEW_TASK is required because the activity is started from the application context rather
        // than from an activity.
        avCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MyApplication.getAppContext().startActivity(avCallIntent);
    }

    /**
     * 视频组件控制
     */
    private void videoContrl(TvMessageForIm msg) {
        // Each Handler is looked up at the moment the message arrives; if that screen has not
        // registered one, the command is dropped without error.
        Handler videoHandler = HandlerManage.getInstance().getHandler(updateType.videoActivity);
        if (videoHandler != null) {
            // The whole message is re-serialized to JSON and passed as the obj of message 20017,
            // leaving the video screen to read whatever fields it needs.
            videoHandler.obtainMessage(20017, mGson.toJson(msg)).sendToTarget();
        }
    }

    /**
     * avcall控制
     */
    private void avCallContrl(TvMessageForIm msg) {
        // A null item list or a missing call handler means nothing is sent.
        Handler avcallHandler = HandlerManage.getInstance().getHandler(updateType.AVCallActivity);
        List<String> items = msg.getItems();
        if ((avcallHandler != null)&&(items != null)) {
            // Posts one 20016 message per item, in list order, so items ["a","b"] become two
            // messages carrying "a" and then "b".
            for (int i = 0; i < items.size(); i++) {
                avcallHandler.obtainMessage(20016, msg.getItems().get(i)).sendToTarget();
            }
        }
    }

    /**
     * 弹出‘已收到来自XXX发来的资源’
     */
    private void sendFileToTV() {
        Handler mainHandler = HandlerManage.getInstance().getHandler(updateType.mainActivity);
        if(mainHandler != null){
            // The same 20015 message with obj true goes to the main screen and the file screen, to
            // whichever of them is registered, so both, one or neither may react.
            mainHandler.obtainMessage(20015, true).sendToTarget();
        }

        Handler fileHandler = HandlerManage.getInstance().getHandler(updateType.tvfileactivity);
        if(fileHandler != null){
            fileHandler.obtainMessage(20015, true).sendToTarget();
        }
    }

    /**
     * 相册缩放
     */
    private void scale(TvMessageForIm msg) {
        Handler galleryHandler = HandlerManage.getInstance().getHandler(updateType.galleryActivity);
        if(null != galleryHandler){
            // Packs the four values in the fixed order x, y, width, height joined by '&'; for
            // x=10, y=20, width=300, height=200 the obj is "10&20&300&200", and the receiver must
            // split it in that same order.
            String obgStr = msg.getX() + "&" + msg.getY() + "&"
                    + msg.getWidth()+ "&" + msg.getHeight();
            galleryHandler.obtainMessage(20012, obgStr).sendToTarget();
        }
    }

    /**
     * 相册
     */
    private void showgallery(TvMessageForIm msg) {
        Intent galleryIntent = new Intent();
        // The start position goes in as a plain extra, while the list travels in a Bundle as a
        // Serializable.
        galleryIntent.putExtra("position",msg.getPosition());
        Bundle b = new Bundle();
        b.putSerializable("list",msg.getList());
        galleryIntent.putExtras(b);
        galleryIntent.setClass(MyApplication.getAppContext(),GalleryActivity.class);
        // setFlags replaces any flags already on the intent with just NEW_TASK.
        galleryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MyApplication.getAppContext().startActivity(galleryIntent);
    }

    /**
     * TV与UI绑定的回调
     */
    private void RelateTVcallback() {
        Handler mainHandler = HandlerManage.getInstance().getHandler(updateType.mainActivity);
        if(mainHandler != null){
            // Empty message 20014 tells the main screen that binding was confirmed.
            mainHandler.sendEmptyMessage(20014);
        }
    }

    /**
     * TV与UI绑定
     */
    private void RelateTV(final String from) {
        // 未登录时没有token,不请求
        if (UserManage.getInstance().getLocalUser() == null)
            return;
        // Uses the local user's login token and the sender id to fetch the sender's profile. The
        // request is asynchronous, so a connect that arrives before onSuccess still sees the
        // previous bind user.
        MyApplication.getInstance().getmApi().getDataTemplate().getUserInfo(UserManage.getInstance().getLocalUser().getLoginResult().getToken(), from, new MyCallback<UserInfoResult>() {
            @Override
            public void onError(MyErrorMessage msg) {
            }

            @Override
            public void onSuccess(UserInfoResult response) {
                UserManage.getInstance().setBindUser(response);
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * 播放图片(视频播放器控件播放)
     */
    private void playImage(String from, TvMessageForIm msg) {
        Intent videoIntent= new Intent();
        // Same activity and same URL getter as playVideo; only the extra key differs, imgSrc here
        // and url there.
        videoIntent.putExtra("imgSrc",msg.getUrl());
        videoIntent.setClass(MyApplication.getAppContext(),VideoActivity.class);
        videoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MyApplication.getAppContext().startActivity(videoIntent);
    }

    /**
     * 关闭视频控件
     */
    private void closePlayVideo() {
        Handler videoHandler = HandlerManage.getInstance().getHandler(updateType.videoActivity);
        if(videoHandler != null){
            // 20010 is the close code sent to the video, slide and gallery handlers alike.
            videoHandler.sendEmptyMessage(20010);
        }
    }

    /**
     * 播放视频
     */
    private void playVideo(String from, TvMessageForIm msg) {
        Intent videoIntent= new Intent();
        videoIntent.putExtra("url",msg.getUrl());
        videoIntent.setClass(MyApplication.getAppContext(),VideoActivity.class);
        videoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MyApplication.getAppContext().startActivity(videoIntent);
    }

    /**
     * 关闭轮询图片
     */
    private void closeImageSlide() {
        Handler slideHandler= HandlerManage.getInstance().getHandler(updateType.slideActivity);
        if (slideHandler != null) {
            slideHandler.sendEmptyMessage(20010);
        }
    }

    /**
     * 图片轮播
     */
    private void ImageSlideShow(String from,TvMessageForIm msg) {
        Intent slideIntent=new Intent();
        // All timing and list fields are copied into the intent, so the slide screen starts with
        // the position and step that the sender chose.
        slideIntent.putExtra("sessionid",msg.getSessionid());
        slideIntent.putExtra("token",msg.getToken());
        slideIntent.putExtra("beginTime",msg.getBeginTime());
        slideIntent.putExtra("step",msg.getStep());
        slideIntent.putStringArrayListExtra("items", msg.getItems());
        slideIntent.putExtra("position",msg.getPosition());
        slideIntent.setClass(MyApplication.getAppContext(),SlideImageActivity.class);
        slideIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MyApplication.getAppContext().startActivity(slideIntent);
    }

    /**
     * 执行脚本
     */
    private void excuteWebViewScript(TvMessageForIm msg) {
        String excuteScript = msg.getScript();
        // A script is forwarded only when it is non-null and non-empty.
        if (null != excuteScript && !excuteScript.equals("")) {
            BrowserCallback.getInstance().intoScript(excuteScript);
        }
    }

    /**
     * 关闭浏览器
     */
    private void closeWebView() {
        BrowserCallback.getInstance().exit();
    }

    /**
     * 打开浏览器
     */
    private void openWebView(String from,TvMessageForIm msg,boolean isWhiteboard) {
        // When the browser side reports a connection, the whole message is handed to it as JSON
        // instead of starting a new browser activity.
        if (BrowserCallback.getInstance().isConnect()) {
            BrowserCallback.getInstance().dealWithTvMsg(mGson.toJson(msg));
        } else {
            Intent webViewIntent = new Intent();
            webViewIntent.putExtra("webUrl", msg.getUrl());
            webViewIntent.putExtra("isWhiteboard", isWhiteboard);
            webViewIntent.putStringArrayListExtra("intoList", msg.getScriptUrl());
            String show = msg.getDidShow();
            // The didShow extra is added only when the field is exactly the string "false"; in
            // every other case it is left out.
            if(null !=show && !show.equals("") && show.equals("false")){
                webViewIntent.putExtra("didShow", false);
            }
            String excuteScript = msg.getScript();
            if (null != excuteScript && !excuteScript.equals("")) {
                webViewIntent.putExtra("script", excuteScript);
            }
            webViewIntent.setClass(MyApplication.getAppContext(), StrongWebViewActivity.class);
            webViewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyApplication.getAppContext().startActivity(webViewIntent);
        }

        //关闭轮询图片
        Handler slideHandler = HandlerManage.getInstance().getHandler(updateType.slideActivity);
        if(slideHandler != null){
            slideHandler.sendEmptyMessage(20010);
        }

        //关闭视频播放
        Handler videoHandler = HandlerManage.getInstance().getHandler(updateType.videoActivity);
        if(videoHandler != null){
            videoHandler.sendEmptyMessage(20010);
        }
    }

    /**
     * 隐藏视频小窗
     */
    private void hideSmallVideo(TvMessageForIm msg) {
        Handler avHandler = HandlerManage.getInstance().getHandler(updateType.AVCallActivity);
        if (avHandler != null) {
            // Hiding the small video window is applied only while the browser is not connected;
            // the obj is the message's isHide value.
            if (!BrowserCallback.getInstance().isConnect()) {
                avHandler.obtainMessage(20003, msg.getIsHide()).sendToTarget();
            }
        }
    }

    /**
     * 结束会议
     */
    private void endMeeting() {
        Handler avHandler = HandlerManage.getInstance().getHandler(updateType.AVCallActivity);
        if (avHandler != null) {
            // Message 20002 asks the call screen to end the meeting.
            avHandler.sendEmptyMessage(20002);
        }
    }

    /**
     * 交换视频流
     */
    private void switch_tv(TvMessageForIm msg) {
        Handler avHandler = HandlerManage.getInstance().getHandler(updateType.AVCallActivity);
        if (avHandler != null) {
            if (!BrowserCallback.getInstance().isConnect()) {
                // The video switch is likewise skipped while the browser is connected; the target
                // comes from getTo.
                avHandler.obtainMessage(20001, msg.getTo()).sendToTarget();
            }
        }
    }

    /**
     * 断开连接
     */
    private void disconnect() {
        Handler avHandler = HandlerManage.getInstance().getHandler(updateType.AVCallActivity);
        if (avHandler != null) {
            // Teardown order: end the call (20000), exit the browser, then close video, slide show
            // and gallery with 20010.
            avHandler.sendEmptyMessage(20000);
        }

        BrowserCallback.getInstance().exit();

        Handler videoHandler = HandlerManage.getInstance().getHandler(updateType.videoActivity);
        if(videoHandler != null){
            videoHandler.sendEmptyMessage(20010);
        }

        Handler slideHandler = HandlerManage.getInstance().getHandler(updateType.slideActivity);
        if (slideHandler != null) {
            slideHandler.sendEmptyMessage(20010);
        }

        Handler galleryHandler = HandlerManage.getInstance().getHandler(updateType.galleryActivity);
        if (galleryHandler != null) {
            galleryHandler.sendEmptyMessage(20010);
        }

        // 置空
        UserManage.getInstance().setBindUser(null);
    }

    /**
     * 连接
     */
    private void connect(String form,TvMessageForIm msg) {
        //绑定情况下，程序进入AVCallGroupActivity,否则进入FloatAvcallService
        UserInfoResult result = UserManage.getInstance().getBindUser();
        if(result != null){ // 绑定状态
            String sessionString = msg.getSessionid();

            // While bound, only a sender whose id equals the bind user's id can start a call, and
            // only with a non-empty session id; any other connect is ignored.
            if (form.equals(result.getId())) {
                if(!Tool.isEmpty(sessionString)){
                    Intent avCallIntent = new Intent(MyApplication.getAppContext(), AVCallGroupActivity.class);
                    avCallIntent.putExtra("channelId", sessionString);
                    avCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MyApplication.getAppContext().startActivity(avCallIntent);
                }
            }
        } else {
            // With no bind user, the sender id and the re-serialized message are handed to
            // FloatAvcallService as the extras "from" and "json".
            Intent intent = new Intent(MyApplication.getAppContext(), FloatAvcallService.class);
            Bundle bundle = new Bundle();
            bundle.putString("from",form);
            bundle.putString("json",mGson.toJson(msg));
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyApplication.getAppContext().startService(intent);
        }
    }
}
