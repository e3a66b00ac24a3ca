/*
 * Turns TV control messages, received as JSON with a sender id, into UI actions. UiWithTvMsg
 * decodes a TvMessageForIm and picks a private handler by its action string. Each handler either
 * starts an activity or service from the application context with extras copied from the message,
 * or posts an integer-coded message to the per-screen handler kept by HandlerManage; the post is
 * skipped when no handler is registered. Bound-user state lives in UserManage: RelateTV fills it
 * from a server lookup, connect reads it and disconnect clears it. Web and whiteboard content goes
 * through BrowserCallback when it reports a connection.
 */
package pritero.co.tv.manage;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.google.gson.Gson;

import java.util.List;

import pritero.co.base.base.MyApplication;
import pritero.co.base.base.Tool;
import pritero.co.base.base.logUtil;
import pritero.co.base.httpApi.impl.MyCallback;
import pritero.co.base.httpApi.impl.MyErrorMessage;
import pritero.co.base.httpApi.messages.TvMessageForIm;
import pritero.co.base.httpApi.response.UserInfoResult;
import pritero.co.base.manage.UserManage;
import pritero.co.browser.ui.StrongWebViewActivity;
import pritero.co.tv.aidl.BrowserCallback;
import pritero.co.tv.server.FloatBindService;
import pritero.co.tv.ui.activity.AVCallGroupActivity;
import pritero.co.tv.ui.activity.GalleryActivity;
import pritero.co.tv.ui.activity.SlideImageActivity;
import pritero.co.tv.ui.activity.VideoActivity;

public class UiDealTvMsgManage {
    private final String TAG=this.getClass().getSimpleName();
    private static UiDealTvMsgManage INSTANCE;
    private Gson mGson= MyApplication.getInstance().getmGson();

    public static UiDealTvMsgManage getInstance(){
        if(null==INSTANCE)
            INSTANCE=new UiDealTvMsgManage();
        return INSTANCE;
    }

    /**
     * Actions are matched exactly and case-sensitively, and an action with no matching branch is
     * ignored. Some handlers serve two names: closeWhiteboard and closeWebView share one, and
     * groupImageSlideShow and tvPicture_play share another.
     */
    public void UiWithTvMsg(String from,String message) {
        TvMessageForIm msg = mGson.fromJson(message, TvMessageForIm.class);
        String action=msg.getAction();
        if(action.equals("connect")){
            connect(from,msg);
        }else if(action.equals("canelConnect")){
            canelConnect(from);
        }else if(action.equals("disconnect")){
            disconnect();
        }else if(action.equals("switch")){
            switch_tv(msg);
        }else if(action.equals("endMeeting")){
            endMeeting();
        }else if(action.equals("hideSmallVideo")){
            hideSmallVideo(msg);
        }else if(action.equals("openWhiteboard")){
            openWebView(from,msg,true);
        }else if(action.equals("openWebView")){
            openWebView(from,msg,false);
        }else if(action.equals("closeWhiteboard") || action.equals("closeWebView")){
            closeWebView();
        }else if(action.equals("excuteWebViewScript")){
            excuteWebViewScript(msg);
        }else if(action.equals("groupImageSlideShow") || action.equals("tvPicture_play")){
            ImageSlideShow(from,msg);
        }else if(action.equals("closeGroupImageSlideShow")){
            closeImageSlide();
        }else if(action.equals("playVideo")){
            playVideo(from,msg);
        }else if(action.equals("closePlayVideo")){
            closePlayVideo();
        }else if(action.equals("playImage")){
            playImage(from,msg);
        }else if(action.equals("RelateTV")){
            RelateTV(from);
        }else if(action.equals("RelateTVcallback")){// TV绑定的回调
            RelateTVcallback();
        }else if(action.equals("showgallery")){
            showgallery(msg);
        }else if(action.equals("scale")){
            scale(msg);
        }else if(action.equals("sendFileToTV")){
            sendFileToTV();
        }else if(action.equals("avCallContrl")){// 快打交互
            avCallContrl(msg);
        }else if(action.equals("videoCtrol")){// 专属视频交互
            videoContrl(msg);
        }else if(action.equals("fastMetting")){// 手机端快速入会
            fastMetting(msg);
        }else if(action.equals("updateConfig")){// 配置更新，已登录时刷新图片
            if (UserManage.getInstance().getLocalUser() != null)
                ServiceSrcManage.getInstance().updataImage();
        }
    }

    /**
     * 连接请求，已绑定则直接连接，否则交给绑定服务处理
     * @param from
     * @param msg
     */
    private void connect(String from,TvMessageForIm msg){
        // With a bound user, only a connect from that same user that carries a non-empty session
        // id opens the group call. For example, if the bound id is "u1" and from is "u2", nothing
        // happens. Without a bound user, the sender and the message, re-encoded as JSON, go to
        // FloatBindService under the "from" and "json" keys.
        UserInfoResult mBindUser = UserManage.getInstance().getBindUser();
        if(mBindUser != null){
            String sessionid = msg.getSessionid();
            if (from.equals(mBindUser.getId()) && !Tool.isEmpty(sessionid)) {
                Intent intent = new Intent(MyApplication.getAppContext(), AVCallGroupActivity.class);
                intent.putExtra("sessionId", sessionid);
                // The role extra is added only when present, so the call screen sees a missing key
                // rather than a null value.
                if (msg.getRole() != null)
                    intent.putExtra("role", msg.getRole());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MyApplication.getAppContext().startActivity(intent);
            }

        }else{
            Intent intent = new Intent(MyApplication.getAppContext(), FloatBindService.class);
            Bundle bundle = new Bundle();
            bundle.putString("from", from);
            bundle.putString("json", mGson.toJson(msg));
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyApplication.getAppContext().startService(intent);
        }
    }

    /**
     * 取消连接
     * @param from
     */
    private void canelConnect(String from){
        // The sender id travels as the payload of code 20010 to the bind-service handler.
        Handler mHandler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.bindService);
        if (mHandler != null)
            mHandler.obtainMessage(20010, from).sendToTarget();
    }

    /**
     * 断开连接，关闭相关界面并清除绑定用户
     */
    private void disconnect(){
        // 通知各界面退出
        Handler mHandler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.AVCallActivity);
        // Each open screen (call, browser, video, slides, gallery) is closed first. The bound user
        // is cleared before homefragment gets 20014, so the home screen already sees no bound user
        // when it handles that message.
        if (mHandler != null)
            mHandler.sendEmptyMessage(20010);
        BrowserCallback.getInstance().exit();
        mHandler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.videoActivity);
        if (mHandler != null)
            mHandler.sendEmptyMessage(20010);
        mHandler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.slideActivity);
        if (mHandler != null)
            mHandler.sendEmptyMessage(20010);
        mHandler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.galleryActivity);
        if (mHandler != null)
            mHandler.sendEmptyMessage(20010);

        UserManage.getInstance().setBindUser(null);
        mHandler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.homefragment);
        if (mHandler != null)
            mHandler.sendEmptyMessage(20014);//首页去掉绑定用户
    }

    /**
     * 移动端发送的切换界面指令，不处理
     * @param msg
     */
    private void switch_tv(TvMessageForIm msg){
        // The switch action is logged and otherwise ignored.
        logUtil.d_2(TAG,"移动端发送切换界面指令不处理!");
    }

    /**
     * 结束会议
     */
    private void endMeeting(){
        Handler mHandler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.AVCallActivity);
        if (mHandler != null)
            mHandler.sendEmptyMessage(20002);
    }

    /**
     * 是否隐藏本地视频
     * @param msg
     */
    private void hideSmallVideo(TvMessageForIm msg){
        Handler mHandler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.AVCallActivity);
        // The hide flag is posted with code 20003 only while BrowserCallback is not connected, so
        // the toggle has no effect while the browser channel is active.
        if (mHandler != null && !BrowserCallback.getInstance().isConnect())
            mHandler.obtainMessage(20003, msg.getIsHide()).sendToTarget();
    }

    /**
     * 操作白板或网页
     * @param from
     * @param msg
     * @param isWhiteboard      是否为白板
     */
    private void openWebView(String from,TvMessageForIm msg,boolean isWhiteboard){
        // When BrowserCallback is connected, the whole message is handed to it as JSON and no
        // activity starts. Otherwise StrongWebViewActivity is launched with the URL, the
        // whiteboard flag and the list of script URLs.
        if(BrowserCallback.getInstance().isConnect()) {
            BrowserCallback.getInstance().dealWithTvMsg(mGson.toJson(msg));
        }else{
            Intent intent = new Intent();
            intent.putExtra("webUrl", msg.getUrl());
            intent.putExtra("isWhiteboard", isWhiteboard);
            intent.putStringArrayListExtra("intoList", msg.getScriptUrl());
            String didShow=msg.getDidShow();
            // The didShow extra is set to false only when the field is exactly "false". Any other
            // value, including null or empty, leaves the extra absent.
            if(didShow != null && !didShow.equals("") && didShow.equals("false"))
                intent.putExtra("didShow",false);

            String script=msg.getScript();
            // A null or empty script adds no extra.
            if(script != null && !script.equals("")){
                intent.putExtra("script",script);
            }
            intent.setClass(MyApplication.getAppContext(), StrongWebViewActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyApplication.getAppContext().startActivity(intent);
        }

        // 结束其它界面
        Handler mHandler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.slideActivity);
        if (mHandler != null)
            mHandler.sendEmptyMessage(20010);
        mHandler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.videoActivity);
        if (mHandler != null)
            mHandler.sendEmptyMessage(20010);
    }

    /**
     * 关闭网页
     */
    private void closeWebView(){
        // The same exit call handles both whiteboard and web page closing.
        BrowserCallback.getInstance().exit();
    }

    /**
     * 网页执行JS
     * @param msg
     */
    private void excuteWebViewScript(TvMessageForIm msg){
        // 浏览器中操作而已,js指令
        String script=msg.getScript();
        // A null or empty script is skipped and nothing is sent to the browser.
        if(script != null && !script.equals(""))
            BrowserCallback.getInstance().intoScript(script);
    }

    /**
     * 开启幻灯播放
     * @param from
     * @param msg
     */
    private void ImageSlideShow(String from,TvMessageForIm msg){
        // Each call starts SlideImageActivity with the message's session id, token, beginTime,
        // step, items and start position.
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

    /**
     * 关闭幻灯
     */
    private void closeImageSlide(){
        Handler mHandler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.slideActivity);
        if(mHandler != null)
            mHandler.sendEmptyMessage(20010);
    }

    /**
     * 播放视频
     * @param from
     * @param msg
     */
    private void playVideo(String from,TvMessageForIm msg){
        // The video URL goes under the "url" key.
        Intent intent = new Intent();
        intent.putExtra("url",msg.getUrl());
        intent.setClass(MyApplication.getAppContext(), VideoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MyApplication.getAppContext().startActivity(intent);
    }

    /**
     * 关闭视频播放界面
     */
    private void closePlayVideo(){
        Handler mHandler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.videoActivity);
        if (mHandler != null)
            mHandler.sendEmptyMessage(20010);
    }

    /**
     * 播放大图
     * @param from
     * @param msg
     */
    private void playImage(String from,TvMessageForIm msg){
        Intent intent = new Intent();
        // This opens the same VideoActivity as playVideo but puts the URL under "imgSrc" instead
        // of "url".
        intent.putExtra("imgSrc",msg.getUrl());
        intent.setClass(MyApplication.getAppContext(), VideoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MyApplication.getAppContext().startActivity(intent);
    }

    /**
     * tv绑定命令，请求服务端获取绑定用户信息
     * @param from
     */
    private void RelateTV(String from){
        // 未登录时没有token,不请求
        if (UserManage.getInstance().getLocalUser() == null)
            return;
        // The sender's profile is looked up with the local user's token. The request is
        // asynchronous, so the bound user is set only later, in onSuccess. Errors leave any
        // existing binding unchanged, and the home screen is refreshed separately by the
        // RelateTVcallback action.
        MyApplication.getInstance().getmApi().getDataTemplate().getUserInfo(UserManage.getInstance().getLocalUser().getLoginResult().getToken(),from, null, new MyCallback<UserInfoResult>() {
            @Override
            public void onSuccess(UserInfoResult info) {
                UserManage.getInstance().setBindUser(info);
            }

            @Override
            public void onError(MyErrorMessage error) {
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * 绑定后回调，通知界面刷新
     */
    private void RelateTVcallback(){
        // Code 20014 is the same one disconnect sends after clearing the bound user.
        Handler mHandler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.homefragment);
        if (mHandler != null)
            mHandler.sendEmptyMessage(20014);
    }

    /**
     * 浏览图片
     * @param msg
     */
    private void showgallery(TvMessageForIm msg){
        Intent intent = new Intent();
        intent.putExtra("position", msg.getPosition());
        Bundle bundle = new Bundle();
        // The image list travels as a Serializable inside a Bundle, and the start position goes as
        // a plain extra.
        bundle.putSerializable("list", msg.getList());
        intent.putExtras(bundle);
        intent.setClass(MyApplication.getAppContext(), GalleryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MyApplication.getAppContext().startActivity(intent);
    }

    /**
     * 图片操作，参数以&符号分隔
     * @param msg
     */
    private void scale(TvMessageForIm msg){
        // The four values are joined with "&" in the order x, y, width, height. For example, x=10,
        // y=20, width=300 and height=200 give "10&20&300&200".
        Handler mHandler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.galleryActivity);
        if (mHandler != null)
            mHandler.obtainMessage(20012,
                    msg.getX()+"&"+
                            msg.getY()+"&"+
                            msg.getWidth()+"&"+
                            msg.getHeight()).sendToTarget();
    }

    /**
     * 传送文件到桌面，打开桌面悬浮窗口
     */
    private void sendFileToTV(){
        // Code 20015 is posted with Boolean true as its payload.
        Handler mHandler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.mainActivity);
        if (mHandler != null)
            mHandler.obtainMessage(20015, true).sendToTarget();
    }

    /**
     * 快打交互
     * @param msg
     */
    private void avCallContrl(TvMessageForIm msg){
        Handler mHandler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.AVCallActivity);
        // Each entry of items is posted as its own 20016 message, in list order. An empty or null
        // list posts nothing.
        List list = msg.getItems();
        if (mHandler != null && list != null) {
            for (int i = 0; i < list.size(); i++)
                mHandler.obtainMessage(20016, msg.getItems().get(i)).sendToTarget();
        }
    }

    /**
     * 专属视频交互
     * @param msg
     */
    private void videoContrl(TvMessageForIm msg){
        // The whole message is re-encoded as JSON and passed with code 20017.
        Handler mHandler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.videoActivity);
        if (mHandler != null)
            mHandler.obtainMessage(20017, mGson.toJson(msg)).sendToTarget();
    }

    /**
     * 手机端快速入会
     * @param msg
     */
    private void fastMetting(TvMessageForIm msg){
        // Unlike connect, there is no bound-user or sender check here: the group call opens for
        // any sender.
        Intent intent = new Intent(MyApplication.getAppContext(), AVCallGroupActivity.class);
        intent.putExtra("sessionId", msg.getSessionid());
        if (msg.getRole() != null)
            intent.putExtra("role", msg.getRole());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MyApplication.getAppContext().startActivity(intent);
    }

}
