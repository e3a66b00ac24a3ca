/*
 * Shows an incoming audio/video call as a floating window over other apps, rings briefly, and
 * counts down to answer automatically. onCreate builds the window and starts the ring. Each
 * onStartCommand parses the call from the "json" extra, shows the caller and restarts the
 * countdown on myHandler. Accepting, by button or by timeout, opens the call screen, logs the call
 * and replies "agree" to the caller; cancelling replies "refuse". Both paths end in stopSelf, and
 * onDestroy then removes the window, stops the ring and clears the busy status set while the
 * prompt was up.
 */
package pritero.co.tv.server;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.tendcloud.tenddata.TCAgent;

import pritero.co.base.base.MyApplication;
import pritero.co.base.base.Tool;
import pritero.co.base.base.logUtil;
import pritero.co.base.entities.CallInfo;
import pritero.co.base.entities.ContactsInfo;
import pritero.co.base.httpApi.messages.AvMessage;
import pritero.co.base.httpApi.messages.PushData;
import pritero.co.base.manage.PrefManage;
import pritero.co.base.manage.UserManage;
import pritero.co.tv.R;
import pritero.co.tv.aidl.ImAidlManage;
import pritero.co.tv.manage.CallManage;
import pritero.co.tv.manage.ContactsManage;
import pritero.co.tv.manage.ImageHandler;
import pritero.co.tv.ui.activity.AVCallGroupActivity;
import pritero.co.tv.ui.widget.GlideCircleTransform;

public class FloatAvCallService extends Service {

    private Context appContext;
    private WindowManager wm;
    /**
     * Root of the floating window. It is set to null when adding fails, so that onStartCommand
     * refuses the call and onDestroy does not try to remove it.
     */
    private View view;
    private MediaPlayer player;

    private ProgressBar video_mybar;
    private TextView tv_float_msg;
    private Button btn_float_ok;
    private Button btn_float_canle;
    private ImageView iv_float_head;

    private final String TAG = this.getClass().getSimpleName();
    /**
     * Message codes for myHandler: SHOW_TIME drives the countdown and STOP_MUSIC ends the ring.
     */
    private static final int SHOW_TIME = 10000;
    private static final int STOP_MUSIC = 10002;

    private Gson mGson = MyApplication.getInstance().getmGson();
    /**
     * Countdown ticks left, each lasting 100 ms, so 150 gives 15 seconds before auto-accept. It
     * also sets the progress bar's maximum.
     */
    private int time = 150;
    /**
     * Sender id of the current call. A new sender resets the countdown, and the reply is addressed
     * here.
     */
    private String from;
    private AvMessage avCallMsg;

    /**
     * Built on the looper of the thread that creates the service, so ticks and UI updates run on
     * the same thread as the lifecycle callbacks.
     */
    private Handler myHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_TIME:
                    // The post-decrement shows 150, 149 … 1 on the bar. The tick after 1 finds
                    // time at 0 and accepts, about 15 seconds after the first tick.
                    if (time > 0) {
                        if (video_mybar != null) {
                            video_mybar.setProgress(time--);
                        }
                        // Each tick schedules the next, so removing SHOW_TIME stops the whole
                        // chain.
                        myHandler.sendEmptyMessageDelayed(SHOW_TIME, 100);
                    } else {
                        gotoAvcall();
                    }
                    break;
                case STOP_MUSIC:
                    stopPlay();
                    break;
                default:
                    break;
            }
            return false;
        }
    });


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = MyApplication.getAppContext();

        try {
            wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
            view = LayoutInflater.from(appContext).inflate(R.layout.float_avcall, null);

            video_mybar = (ProgressBar) view.findViewById(R.id.video_mybar);
            tv_float_msg = (TextView) view.findViewById(R.id.tv_float_msg);
            btn_float_ok = (Button) view.findViewById(R.id.btn_float_ok);
            btn_float_canle = (Button) view.findViewById(R.id.btn_float_canle);
            iv_float_head = (ImageView) view.findViewById(R.id.iv_float_head);
            // The bar starts full at 150 and drains toward 0 as the countdown ticks.
            video_mybar.setMax(time);

            btn_float_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    gotoAvcall();
                }
            });


            btn_float_canle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The pending tick is removed before refusing, so a timeout cannot accept the
                    // call afterwards.
                    myHandler.removeMessages(SHOW_TIME);
                    returnSult(false);
                    stopSelf();
                }
            });


            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            // A translucent toast-type window pinned to the top-right corner. Its offsets and size
            // come from Tool.getDimenWidth applied to 50, 100, 850 and 100.
            params.type = WindowManager.LayoutParams.TYPE_TOAST;
            params.format = PixelFormat.TRANSLUCENT;
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            params.x = Tool.getDimenWidth(appContext, 50);
            params.y = Tool.getDimenWidth(appContext, 100);
            params.width = Tool.getDimenWidth(appContext, 850);
            params.height = Tool.getDimenWidth(appContext, 100);
            params.windowAnimations = R.style.float_avcall_anim;  // 添加动画
            // This throws if the window cannot be added; the catch then leaves view null.
            wm.addView(view, params);

            TCAgent.onEvent(MyApplication.getAppContext(), "显示接听悬浮窗");

        } catch (Exception e) {
            logUtil.d_2(TAG, "悬浮窗显示失败");
            // The view was never added, so onDestroy must not remove it.
            view = null;
        }

        // 播放音频
        startPlay();
        // The ring loops, so it is stopped after 1500 ms. It plays even when the window failed to
        // show.
        myHandler.sendEmptyMessageDelayed(STOP_MUSIC, 1500);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            // A missing "json" extra gives a null message, and the service then ends.
            avCallMsg = mGson.fromJson(intent.getExtras().getString("json", null), AvMessage.class);
            if (avCallMsg == null) {
                Toast.makeText(FloatAvCallService.this, "来电提示框参数错误", Toast.LENGTH_LONG).show();
                stopSelf();
                return super.onStartCommand(intent, flags, startId);
            }

            // from starts as null, so the first call always counts as a new sender. A repeat from
            // the same sender keeps the remaining time; for example, a resend at time 60 leaves 6
            // seconds.
            if (!avCallMsg.getSender().equals(from)) {
                from = avCallMsg.getSender();
                time = 150;
            }

            // 来电提示框没有显示：用户看不到，不能倒计时后自动接听，拒绝并提示
            if (view == null) {
                Toast.makeText(appContext, avCallMsg.getSenderName() + " 的来电提示框显示失败，已拒绝", Toast.LENGTH_LONG).show();
                returnSult(false);
                stopSelf();
                return super.onStartCommand(intent, flags, startId);
            }

            // Clearing before posting keeps only one tick chain alive when the service is started
            // again mid-countdown.
            myHandler.removeMessages(SHOW_TIME);
            myHandler.sendEmptyMessage(SHOW_TIME);
            // Marks the UI as busy with a call until onDestroy clears it.
            MyApplication.getInstance().getPrefManage().setStringValueByKey(PrefManage.StringKey.busyUIStatus, "avcall");

            // 为客户端展示发送人信息
            ContactsInfo user = new ContactsInfo();
            user.setName(avCallMsg.getSenderName());
            user.setHeadUrl(avCallMsg.getSenderAvatar());
            user.setUserId(avCallMsg.getSender());

            // 更新到联系人列表
            ContactsManage.getInstance().updateUser(user);

            showUserInfo(user);

        } else {
            // 异常错误，终止
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (wm != null && view != null) {
            wm.removeView(view);
            view = null;
        }

        myHandler.removeMessages(SHOW_TIME);
        MyApplication.getInstance().getPrefManage().setStringValueByKey(PrefManage.StringKey.busyUIStatus, null);
        stopPlay();
    }


    /**
     * Loads the caller's avatar as a circular 144P thumbnail, falling back to the default head on
     * placeholder or error, and sets the invite text. An empty URL leaves the image the layout
     * already has.
     */
    private void showUserInfo(ContactsInfo user) {

        // 头像
        String headUrl = user.getHeadUrl();
        if (!Tool.isEmpty(headUrl)) {
            if (iv_float_head != null) {
                String src = Tool.getYun2winImg(headUrl);
                Glide.with(appContext).load(ImageHandler.getThumbnail144P(src))
                        .dontAnimate()
                        .placeholder(R.mipmap.head_default)
                        .error(R.mipmap.head_default)
                        .transform(new GlideCircleTransform(appContext, false))
                        .into(iv_float_head);

                logUtil.d_3(TAG, "头像的src = " + src);
            }
        }

        if (tv_float_msg != null) {
            tv_float_msg.setText(user.getName() + " 邀请你加入通话");
        }
    }

    /**
     * Accepts the call, whether from the OK button or from the countdown reaching zero. If no call
     * message is held yet, it only shows a wait toast and the window stays.
     */
    private void gotoAvcall() {
        if (avCallMsg != null) {
            // Stops the countdown so that a pending tick cannot run this a second time.
            myHandler.removeMessages(SHOW_TIME);

            TCAgent.onEvent(MyApplication.getAppContext(), "接受音视频会议");

            String meetingId = avCallMsg.getSessionId();
            // The call screen opens and the call is logged only when a session id exists. The
            // agree reply is sent either way.
            if (!Tool.isEmpty(meetingId)) {
                Intent intent = new Intent(FloatAvCallService.this, AVCallGroupActivity.class);
                intent.putExtra("sessionId", meetingId);
                // Needed because the activity is started from a service, which has no task of its
                // own.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                // 记录到历史通话
                CallInfo callInfo = new CallInfo();
                callInfo.setMeetingId(meetingId);
                callInfo.setMettingTime(System.currentTimeMillis());
                callInfo.setAnswerState("callInAccept");
                CallManage.getInstance().addCallData(callInfo);
            }

            // 同意
            returnSult(true);
            // Ends the prompt; onDestroy then removes the window and stops the ring.
            stopSelf();

        } else {
            Toast.makeText(appContext, "获取用户信息中...  请稍后！", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 返回处理结果
     *
     * @param agree
     */
    private void returnSult(boolean agree) {

        // Builds the reply as an AvMessage. It carries the local user's id, name and avatar, the
        // call's session id and open type, and the action "agree" or "refuse", and is sent as
        // PushData JSON to from. Nothing is sent while no call message is held.
        PushData pushdata;
        if (avCallMsg != null) {
            AvMessage msg = new AvMessage();
            msg.setSender(UserManage.getInstance().getLocalUser().getLoginResult().getId());
            msg.setSenderName(UserManage.getInstance().getLocalUser().getLoginResult().getName());
            msg.setSenderAvatar(UserManage.getInstance().getLocalUser().getLoginResult().getAvatarUrl());
            msg.setSessionId(avCallMsg.getSessionId());
            msg.setOpenType(avCallMsg.getOpenType());

            if (agree) {
                // 同意
                msg.setAction("agree");
            } else {
                // 拒绝
                msg.setAction("refuse");
            }

            msg.setVersion("2");
            msg.setPlatform("TV");
            msg.setAppName("谈吧");

            pushdata = new PushData();
            pushdata.setAv(msg);

            String jsonMsg = MyApplication.getInstance().getmGson().toJson(pushdata);
            ImAidlManage.getInstance().sendMessage(from, jsonMsg);
        }
    }

    // 播放音乐
    private void startPlay() {
        try {
            MediaPlayer mp = new MediaPlayer();
            // The ringtone loops from the raw resource until stopPlay. A failure is only printed,
            // and the prompt carries on silently.
            player = MediaPlayer.create(this, R.raw.global);
            player.setLooping(true);
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 停止音乐
    private void stopPlay() {
        // stop is called only on a playing player. When onDestroy runs after the 1500 ms stop, it
        // finds the player not playing and does nothing.
        if (player != null && player.isPlaying()) {
            try {
                player.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
