/*
 * Plays a video or audio URL, or shows a still image, as chosen by the intent extras, and drives
 * its control bar and loading dialog through one Handler. getIntentData picks the source, sets any
 * start image and shows the dialog. When ELiveVideoView reports a start, the listener stores the
 * duration and seek step, starts the once-per-second GET_POS loop and hides the dialog. Remote
 * keys pause, resume and seek through dispatchKeyEvent. The same handler is registered under
 * videoActivity, so it receives 10010 and 20010 to close and 20017 for phone control; the page
 * also closes when playback completes.
 */
package pritero.co.tv.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tendcloud.tenddata.TCAgent;

import org.json.JSONObject;

import pritero.co.base.base.MyApplication;
import pritero.co.base.base.Tool;
import pritero.co.base.base.logUtil;
import pritero.co.base.httpApi.response.UIMangerResult;
import pritero.co.base.widget.MyProgressDialog;
import pritero.co.tv.R;
import pritero.co.tv.aidl.BrowserCallback;
import pritero.co.tv.manage.HandlerManage;
import pritero.co.tv.ui.widget.ELiveVideoView;

/**
 * All state lives in this instance except addTime and seekTime, which are static.
 */
public class VideoActivity extends Activity {

    private static final String TAG = "VideoActivity";
    private Context mContext = this;
    /**
     * Delay in ms before HIDE_BAR hides the bar: 5 seconds.
     */
    private static final int hideBarTime = 5 * 1000;
    private RelativeLayout rlay_video_bar;
    private TextView tv_video_pos, tv_video_dur;
    private ProgressBar sbar_video;
    private ELiveVideoView eLiveVideoView;
    private ImageView iv_video_img;
    /**
     * Both are replaced on every intent; videoUrl holds "url" or, failing that, "audioUrl".
     */
    private String videoUrl, imgSrc;
    private TextView tv_video_name;
    // The bar stays up (audio with "alwaysShow").
    private boolean alwaysShow;

    /**
     * Null while no dialog exists; SHOW_PROGRESS builds one lazily, and HIDE_PROGRESS dismisses it
     * and sets it back to null.
     */
    private MyProgressDialog ProDialog;
    /**
     * True from a seek step until TO_SEEK_OK, blocking further steps for that second.
     */
    private boolean seeking = false;
    private int type;
    /**
     * Static, so shared by every VideoActivity instance; 0 means the next press reads the live
     * position, and any other value is the last requested seek target in ms.
     */
    private static int addTime = 0;
    /**
     * Also static: it starts at 300 ms and is overwritten with a twentieth of the duration on each
     * start, so a new video uses the previous one's step until its own start.
     */
    private static int seekTime = 300;
    /**
     * Lock time in ms between seek steps while a key is held.
     */
    private static int oneSeekTime = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pop_video);

        // Registering under videoActivity is how other screens reach this page with 20010 or
        // 20017.
        HandlerManage.getInstance().addHandler(HandlerManage.updateType.videoActivity, myHandler);

        //取视图
        eLiveVideoView = (ELiveVideoView) findViewById(R.id.elive_popvideo);
        rlay_video_bar = (RelativeLayout) findViewById(R.id.rlay_video_bar);
        tv_video_pos = (TextView) findViewById(R.id.tv_video_pos);
        tv_video_dur = (TextView) findViewById(R.id.tv_video_dur);
        sbar_video = (ProgressBar) findViewById(R.id.video_mybar);
        iv_video_img = (ImageView) findViewById(R.id.iv_video_img);
        tv_video_name = (TextView) findViewById(R.id.tv_video_name);
        //加事件
        eLiveVideoView.setStartListener(startListener);
        eLiveVideoView.setCompletionListener(mCompletionListener);
        //处理数据
        getIntentData(getIntent());
        // The web screen is told to exit only after the new source is already set up.
        BrowserCallback.getInstance().exit();

        //通知图片页面关闭
        Handler handlerSlide = HandlerManage.getInstance().getHandler(HandlerManage.updateType.slideActivity);
        if (handlerSlide != null) {
            // Asks the slide page to close; this activity also finishes itself when it receives
            // the same code.
            handlerSlide.sendEmptyMessage(10010);
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        //先停了旧的 再处理新的
        Glide.clear(iv_video_img);
        // Drop the old video's position polling and seek unlock before the view is stopped and
        // reloaded; with the unlock gone, seeking is unlocked here.
        myHandler.removeMessages(GET_POS);
        myHandler.removeMessages(TO_SEEK_OK);
        seeking = false;
        // Stopping before getIntentData keeps the old source from playing while the new URI is
        // set.
        eLiveVideoView.stopPlayback();

        //处理数据
        getIntentData(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TCAgent.onPageStart(this, "播放视频"); // 统计页面
    }

    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPageEnd(this, "播放视频");
        // onResume does not restart playback; OK or a "play" control does.
        eLiveVideoView.pause();
        // While paused the bar stays visible, so any pending auto-hide is cancelled.
        myHandler.removeMessages(HIDE_BAR);
        // SHOW_BAR is posted, so the bar appears on the next pass of the message loop.
        myHandler.sendEmptyMessage(SHOW_BAR);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean value;
        // Only ACTION_DOWN and ACTION_UP are handled here; other actions go to super.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER://VK_OK
                    if (eLiveVideoView.isPlaying()) {
                        eLiveVideoView.pause();
                        // Pausing keeps the bar up; resuming lets it hide after hideBarTime (5 s).
                        myHandler.removeMessages(HIDE_BAR);
                        myHandler.sendEmptyMessage(SHOW_BAR);
                    } else {
                        eLiveVideoView.start();
                        myHandler.sendEmptyMessageDelayed(HIDE_BAR, hideBarTime);
                    }
                    // OK is still passed on, so views get it after the toggle.
                    value = super.dispatchKeyEvent(event);
                    break;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Held keys repeat ACTION_DOWN; seeking stays true until TO_SEEK_OK fires
                    // oneSeekTime (1000 ms) later, so at most one step of seekTime is taken per
                    // second while held.
                    if ((!seeking)) {
                        // For example with seekTime 10000 and playback at 60000 ms, the first
                        // press seeks to 50000, and a key still held a second later seeks to
                        // 40000.
                        myHandler.sendEmptyMessageDelayed(TO_SEEK_OK, oneSeekTime);
                        if (addTime == 0) {
                            addTime = eLiveVideoView.getCurrentPosition();
                        }
                        // Steps build on the last requested target in addTime rather than
                        // re-reading the position, and addTime is cleared on key-up so the next
                        // press starts from the live position.
                        addTime -= seekTime;
                        eLiveVideoView.seekTo(addTime);

                        myHandler.sendEmptyMessage(SHOW_BAR);
                        myHandler.removeMessages(HIDE_BAR);

                        seeking = true;
                    }
                    // Returning true consumes left and right, so they never move focus.
                    value = true;
                    break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if ((!seeking)) {
                        myHandler.sendEmptyMessageDelayed(TO_SEEK_OK, oneSeekTime);
                        if (addTime == 0) {
                            addTime = eLiveVideoView.getCurrentPosition();
                        }
                        // Same as left but forward: 60000 ms goes to 70000 with a 10000 ms step.
                        addTime += seekTime;
                        eLiveVideoView.seekTo(addTime);

                        myHandler.sendEmptyMessage(SHOW_BAR);
                        myHandler.removeMessages(HIDE_BAR);

                        seeking = true;
                    }
                    value = true;
                    break;
                default:
                    value = super.dispatchKeyEvent(event);
                    break;
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // The bar hides hideBarTime after release; seeking itself still unlocks only
                    // through TO_SEEK_OK.
                    addTime = 0;
                    myHandler.sendEmptyMessageDelayed(HIDE_BAR, hideBarTime);
                    value = true;
                    break;
                default:
                    value = super.dispatchKeyEvent(event);
                    break;
            }
        } else {
            value = super.dispatchKeyEvent(event);
        }
        return value;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //移除处理器 - 释放内存
        Handler handler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.videoActivity);
        if (handler != null) {
            // Only unregister when the stored handler is still ours, so a newer instance that
            // re-registered keeps its entry.
            if (myHandler.equals(handler)) {
                HandlerManage.getInstance().removeHandler(HandlerManage.updateType.videoActivity);
            }
        }
        eLiveVideoView.stopPlayback();

        //释放
        if (ProDialog != null) {
            // cleanAnim runs before dismiss, as in HIDE_PROGRESS.
            ProDialog.cleanAnim();
            ProDialog.dismiss();
            ProDialog = null;
        }
        // Stops the position loop and any pending seek unlock.
        myHandler.removeMessages(GET_POS);
        myHandler.removeMessages(TO_SEEK_OK);
    }

    /**
     * Message codes for myHandler; 10010, 20010 and 20017, which other screens send, are matched
     * as plain numbers.
     */
    private final int GET_POS = 10001;
    private final int SHOW_BAR = 10002;
    private final int HIDE_BAR = 10003;
    private final int SHOW_PROGRESS = 10004;
    private final int HIDE_PROGRESS = 10005;
    private final int TO_SEEK_OK = 10006;
    /**
     * Built on the main thread during construction, so all these messages run on the UI thread,
     * where the views may be touched.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_POS:
                    //取到播放中的位置 并显示到底部
                    int pos = eLiveVideoView.getCurrentPosition();
                    // Bar max is the duration in ms (set on start), so the raw ms position is the
                    // progress; the text shows whole seconds.
                    sbar_video.setProgress(pos);
                    // For example pos 65400 passes 65 seconds to stringForTimeAuto.
                    tv_video_pos.setText(Tool.stringForTimeAuto(pos / 1000));
                    // Reschedules itself every second until removed.
                    myHandler.sendEmptyMessageDelayed(GET_POS, 1000);
                    break;
                case SHOW_BAR:
                    rlay_video_bar.setVisibility(View.VISIBLE);
                    break;
                case HIDE_BAR:
                    // With alwaysShow set, every hide request is ignored, including those after
                    // seeks and on start.
                    if (alwaysShow)
                        break;
                    rlay_video_bar.setVisibility(View.INVISIBLE);
                    break;
                case SHOW_PROGRESS:
                    // An existing dialog is reused, so repeated SHOW_PROGRESS never stacks
                    // dialogs.
                    if (ProDialog == null) {
                        MyProgressDialog.Builder builder = new MyProgressDialog.Builder();
                        ProDialog = builder.CreateDialog(mContext);
                        // Cancelling the loading dialog before playback starts closes the whole
                        // page.
                        ProDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // finish also leads to onDestroy, whose cleanup dismisses this
                                // dialog.
                                finish();
                            }
                        });
                    }
                    ProDialog.show();
                    break;
                case HIDE_PROGRESS:
                    if (ProDialog != null) {
                        ProDialog.cleanAnim();
                        ProDialog.dismiss();
                        // Cleared so the next SHOW_PROGRESS builds a new dialog.
                        ProDialog = null;
                    }
                    if (eLiveVideoView != null) {
                        // Removes the per-type start image once playback has begun.
                        eLiveVideoView.setBackground(null);
                    }
                    break;
                case TO_SEEK_OK:
                    seeking = false;
                    break;
                case 10010:
                case 20010:
                    finish();
                    break;
                case 20017:
                    // Senders must put the JSON text in msg.obj; any other type fails this cast.
                    videoControl((String) msg.obj);
                    break;
            }
        }
    };

    private void getIntentData(Intent intent) {
        videoUrl = intent.getStringExtra("url");
        // A missing "type" means 0, which sets no start image.
        type = intent.getIntExtra("type", 0);
        imgSrc = intent.getStringExtra("imgSrc");
        // Audio ("audioUrl", with its "name") plays through the same player; a mall item
        // ("emallItem", JSON) shows its titles.
        alwaysShow = intent.getBooleanExtra("alwaysShow", false);
        // Audio pages send "audioUrl" instead; it is read only when "url" is empty.
        if (Tool.isEmpty(videoUrl)) {
            videoUrl = intent.getStringExtra("audioUrl");
        }
        String name = intent.getStringExtra("name");
        String emallItem = intent.getStringExtra("emallItem");
        if (!Tool.isEmpty(emallItem)) {
            UIMangerResult.Emall.EmallPage.EmallPageItem item = MyApplication.getInstance().getmGson().fromJson(emallItem, UIMangerResult.Emall.EmallPage.EmallPageItem.class);
            if (item != null) {
                // For example title1 "A" and title2 "B" give "A  B" with two spaces, and an empty
                // title2 gives just "A"; this replaces any "name" extra.
                name = Tool.isEmpty(item.getTitle2()) ? item.getTitle1() : item.getTitle1() + "  " + item.getTitle2();
            }
        }
        tv_video_name.setText(name == null ? "" : name);
        // An empty name hides the title view entirely.
        tv_video_name.setVisibility(Tool.isEmpty(name) ? View.GONE : View.VISIBLE);

        // A url wins over imgSrc; when both are empty the views keep their previous state.
        if (!Tool.isEmpty(videoUrl)) {
            // The still-image view is hidden so only the player shows.
            iv_video_img.setVisibility(View.GONE);
            eLiveVideoView.setVisibility(View.VISIBLE);

            myHandler.sendEmptyMessage(SHOW_BAR);

            // Types 1 to 4 show a start image behind the video until it plays; any other type sets
            // none.
            switch (type) {
                case 1:
                    eLiveVideoView.setBackgroundResource(R.mipmap.pop_video_1_start);
                    break;
                case 2:
                    eLiveVideoView.setBackgroundResource(R.mipmap.pop_video_2_start);
                    break;
                case 3:
                    eLiveVideoView.setBackgroundResource(R.mipmap.pop_video_3_start);
                    break;
                case 4:
                    eLiveVideoView.setBackgroundResource(R.mipmap.pop_video_4_start);
                    break;
            }
            eLiveVideoView.setVideoURI(Uri.parse(videoUrl));
            // The dialog stays up until the start listener sends HIDE_PROGRESS; cancelling it
            // closes the page.
            myHandler.sendEmptyMessage(SHOW_PROGRESS);
        } else if (!Tool.isEmpty(imgSrc)) {
            // With no URL but an image source, the page becomes a still-image viewer with no bar
            // or dialog.
            iv_video_img.setVisibility(View.VISIBLE);
            eLiveVideoView.setVisibility(View.GONE);
            // HIDE_BAR still respects alwaysShow; HIDE_PROGRESS also clears the player background.
            myHandler.sendEmptyMessage(HIDE_BAR);
            myHandler.sendEmptyMessage(HIDE_PROGRESS);
            // The image is sized through Tool.getDimenWidth and getDimenhight from a 1920 by 1080
            // base and skips Glide's memory cache.
            Glide.with(this)
                    .load(Tool.getYun2winImg(imgSrc))
                    .crossFade()
                    .dontAnimate()
                    .fitCenter()
                    .skipMemoryCache(true)
                    .override(Tool.getDimenWidth(mContext, 1920), Tool.getDimenhight(mContext, 1080))
                    .placeholder(R.mipmap.slideloading)
                    .error(R.mipmap.slideloaderror)
                    .into(iv_video_img);
        }
    }

    /**
     * 20017 (videoCtrol from the bound phone): the message JSON's "state" is "play", "pause" or
     * "stop" (closes the page).
     */
    private void videoControl(String json) {
        try {
            // Malformed JSON throws JSONException, which is caught below and logged; a missing
            // "state" gives an empty string and matches no branch.
            String state = new JSONObject(json).optString("state");
            // Each branch checks the playing state, so a repeated "play" or "pause" does nothing.
            if ("play".equals(state) && !eLiveVideoView.isPlaying()) {
                eLiveVideoView.start();
                // As with OK on the remote, resuming lets the bar hide after 5 s.
                myHandler.sendEmptyMessageDelayed(HIDE_BAR, hideBarTime);
            } else if ("pause".equals(state) && eLiveVideoView.isPlaying()) {
                eLiveVideoView.pause();
                myHandler.removeMessages(HIDE_BAR);
                myHandler.sendEmptyMessage(SHOW_BAR);
            } else if ("stop".equals(state)) {
                finish();
            }
        } catch (Exception e) {
            // Failures are only logged; playback is left as it was.
            logUtil.d_3(TAG, "videoCtrol: " + e);
        }
    }

    private ELiveVideoView.OnStartListener startListener = new ELiveVideoView.OnStartListener() {
        @Override
        public void onStart() {
            //取到长度显示到底部 并开始发送位置
            if (eLiveVideoView != null) {
                long dur = eLiveVideoView.getDuration();
                if (sbar_video != null) {
                    // The max is the duration in ms, cast to int.
                    sbar_video.setMax((int) dur);
                }
                if (tv_video_dur != null) {
                    tv_video_dur.setText(Tool.stringForTimeAuto((int) (dur / 1000)));
                }
                // Each seek step becomes one twentieth of the video, e.g. 200000 ms gives 10000 ms
                // per press; until the first start it stays 300 ms.
                seekTime = (int) (dur / 20.0);

                // Removing first keeps a single GET_POS loop running, since start may fire more
                // than once for one activity.
                myHandler.removeMessages(GET_POS);
                myHandler.sendEmptyMessage(GET_POS);
                // Playback has begun, so the loading dialog goes and the start image is cleared.
                myHandler.sendEmptyMessage(HIDE_PROGRESS);
                myHandler.sendEmptyMessage(SHOW_BAR);
                // The bar shows now and hides 5 s later unless alwaysShow is set.
                myHandler.sendEmptyMessageDelayed(HIDE_BAR, hideBarTime);
            }
        }
    };

    private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            logUtil.d_3(TAG, " mCompletionListener onCompletion");
            // The page closes by itself when the video ends.
            finish();
        }
    };
}
