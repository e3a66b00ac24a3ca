/*
 * Switches between three full-screen activities: the whiteboard web view, the video player and the
 * slide show. Each solo method looks up the other two activities' CallBackUpdate entries in
 * AppData's update map and sends CLOSE_ACTIVITY to their handlers. It then starts its own activity
 * on the passed Intent and records a TCAgent event. closeMutexActivity sends the close message to
 * all three entries and starts nothing. sendEmptyMessage only queues the message, so the new
 * activity can start before the old ones have closed.
 */
package pritero.co.tv.manage;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.tendcloud.tenddata.TCAgent;

import pritero.co.knocktv.base.AppData;
import pritero.co.knocktv.common.CallBackUpdate;
import pritero.co.tv.base.MyApplication;
import pritero.co.tv.ui.activity.PopVideoActivity;
import pritero.co.tv.ui.activity.SlideImageActivity;
import pritero.co.tv.ui.activity.StrongWebViewActivity;

/**
 * 只保证一个界面存在,占有互斥性质的activity
 * 播放视频
 * 启动浏览器
 * 启动白板
 */

public class SoloActivityManager {

    /**
     * Sent as the message's what value to each registered handler to ask it to close.
     */
    public static final int CLOSE_ACTIVITY = 11111;
    private Context mContext;

    public SoloActivityManager(Context ctx){
        mContext = ctx;
    }

    //关闭幻灯片和视频，切换到白板网页
    public void soloWebviewActivity(Intent intent) {

        // Missing entries or null handlers are skipped.
        CallBackUpdate slideCallBack = (CallBackUpdate) AppData.getInstance().getUpdateHashMap().get(CallBackUpdate.updateType.slideActivity.toString());
        if (slideCallBack != null) {
            Handler handler = slideCallBack.getHandler();
            if (handler != null) {
                handler.sendEmptyMessage(CLOSE_ACTIVITY);
            }
        }

        CallBackUpdate videoCallBack = (CallBackUpdate) AppData.getInstance().getUpdateHashMap().get(CallBackUpdate.updateType.videoActivity.toString());
        if (videoCallBack != null) {
            Handler handler = videoCallBack.getHandler();
            if (handler != null) {
                handler.sendEmptyMessage(CLOSE_ACTIVITY);
            }
        }

        //strongWebView
        intent.setClass(mContext, StrongWebViewActivity.class);
        // setFlags replaces any flags the caller set on the intent with NEW_TASK alone. Android
        // requires NEW_TASK when an activity is started from a Context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);

        TCAgent.onEvent(MyApplication.getAppContext(), "启动白板网页");
    }

    //关闭白板网页和幻灯片，切换到视频播放
    public void soloVideoActivity(Intent intent) {
        // The same close step as in soloWebviewActivity, applied here to the web view and slide
        // entries.
        CallBackUpdate webCallBack = (CallBackUpdate) AppData.getInstance().getUpdateHashMap().get(CallBackUpdate.updateType.webViewActivity.toString());
        if (webCallBack != null) {
            Handler handler = webCallBack.getHandler();
            if (handler != null) {
                handler.sendEmptyMessage(CLOSE_ACTIVITY);
            }
        }

        CallBackUpdate slideCallBack = (CallBackUpdate) AppData.getInstance().getUpdateHashMap().get(CallBackUpdate.updateType.slideActivity.toString());
        if (slideCallBack != null) {
            Handler handler = slideCallBack.getHandler();
            if (handler != null) {
                handler.sendEmptyMessage(CLOSE_ACTIVITY);
            }
        }

        // The caller's intent keeps its extras; only its target class and flags are replaced.
        intent.setClass(mContext, PopVideoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);

        TCAgent.onEvent(MyApplication.getAppContext(), "启动视频播放");
    }

    //关闭视频和白板网页，切换到幻灯片
    public void soloSlideActivity(Intent intent) {

        // Closes the web view and video entries, the two that are not the slide show being
        // started.
        CallBackUpdate webCallBack = (CallBackUpdate) AppData.getInstance().getUpdateHashMap().get(CallBackUpdate.updateType.webViewActivity.toString());
        if (webCallBack != null) {
            Handler handler = webCallBack.getHandler();
            if (handler != null) {
                handler.sendEmptyMessage(CLOSE_ACTIVITY);
            }
        }

        CallBackUpdate videoCallBack = (CallBackUpdate) AppData.getInstance().getUpdateHashMap().get(CallBackUpdate.updateType.videoActivity.toString());
        if (videoCallBack != null) {
            Handler handler = videoCallBack.getHandler();
            if (handler != null) {
                handler.sendEmptyMessage(CLOSE_ACTIVITY);
            }
        }

        // Like the other solo methods, this does not close an already open slide show; it starts
        // SlideImageActivity again with the new intent.
        intent.setClass(mContext, SlideImageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);

        TCAgent.onEvent(MyApplication.getAppContext(), "启动幻灯片轮播");
    }

    /**
     * Sends the close request to the whiteboard, video and slide entries in turn. Any entry or
     * handler that is missing is skipped.
     */
    public void closeMutexActivity(){
        //关闭白板
        CallBackUpdate webCallBack = (CallBackUpdate) AppData.getInstance().getUpdateHashMap().get(CallBackUpdate.updateType.webViewActivity.toString());
        if (webCallBack != null) {
            Handler handler = webCallBack.getHandler();
            if (handler != null) {
                handler.sendEmptyMessage(CLOSE_ACTIVITY);
            }
        }

        //关闭视频
        CallBackUpdate videoCallBack = (CallBackUpdate) AppData.getInstance().getUpdateHashMap().get(CallBackUpdate.updateType.videoActivity.toString());
        if (videoCallBack != null) {
            Handler handler = videoCallBack.getHandler();
            if (handler != null) {
                handler.sendEmptyMessage(CLOSE_ACTIVITY);
            }
        }

        //关闭幻灯
        CallBackUpdate slideCallBack = (CallBackUpdate) AppData.getInstance().getUpdateHashMap().get(CallBackUpdate.updateType.slideActivity.toString());
        if (slideCallBack != null) {
            Handler handler = slideCallBack.getHandler();
            if (handler != null) {
                handler.sendEmptyMessage(CLOSE_ACTIVITY);
            }
        }
    }
}
