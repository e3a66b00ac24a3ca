/*
 * Shows an incoming connection request from a phone user as an overlay in the top-right corner
 * with a countdown and a short alert sound, then accepts or rejects the request. onCreate builds
 * the overlay only when the isFloatConnect preference is set, and it starts the sound.
 * onStartCommand reads the channel, the caller id and optional JSON, then fetches the caller's
 * profile. Once the profile arrives, the service either fills the overlay and starts the 15-second
 * countdown or, with no overlay, accepts at once through gotoAvcall. Accept, reject and timeout
 * all go through returnSult to notify the caller before the service stops.
 */
package pritero.co.tv.serve;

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
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.google.gson.Gson;
import com.tendcloud.tenddata.TCAgent;
import com.yun2win.imlib.IMClient;
import com.yun2win.imlib.IMSession;
import com.yun2win.utils.Json;

import pritero.co.knocktv.manage.Users;
import pritero.co.knocktv.model.Session;
import pritero.co.knocktv.service.Back;
import pritero.co.tv.R;
import pritero.co.tv.base.AppState;
import pritero.co.tv.base.MyApplication;
import pritero.co.tv.base.Tool;
import pritero.co.tv.base.logUtil;
import pritero.co.tv.httpApi.impl.MyCallback;
import pritero.co.tv.httpApi.impl.MyErrorMessage;
import pritero.co.tv.httpApi.messages.PushData;
import pritero.co.tv.httpApi.messages.TvMessage;
import pritero.co.tv.httpApi.response.UserInfoResult;
import pritero.co.tv.manage.HoldGainManage;
import pritero.co.tv.manage.PrefManage;
import pritero.co.tv.ui.activity.AVCallGroupActivity;
import pritero.co.tv.ui.widget.GlideCircleTransform;

/**
 * 电视 点呼时,显示的悬浮窗服务
 */
public class FloatAvcallService extends Service {

    private static final String TAG = "FloatAvcallService";

    private Gson mGson = new Gson();

    private WindowManager wm;
    private Context appContext;
    private View view;
    private MediaPlayer player;
    /**
     * from is the caller's user id, used for the profile lookup and for the reply session.
     * jsonStr, when present, carries data that returnSult passes on to the hold-gain handling.
     */
    private String from, channelId, jsonStr;
    /**
     * This is set only when the profile fetch succeeds, and gotoAvcall refuses to accept while it
     * is null.
     */
    private UserInfoResult userInfo;

    private PrefManage prefManage;

    // 声明控件
    private ProgressBar video_mybar;
    private TextView tv_float_msg;
    private Button btn_float_ok, btn_float_canle;
    private ImageView iv_float_head;

    /**
     * The countdown runs in ticks of 100 ms, so 150 ticks give 15 seconds. This value is also the
     * bar's maximum, so the bar starts full.
     */
    private int time = 150;// 显示的时间15秒
    /**
     * Holds the preference value read in onCreate. It is turned off if the overlay could not be
     * added, and the request is then accepted without asking.
     */
    private boolean isFloatConnect;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = MyApplication.getAppContext();
        prefManage = AppState.getInstance().getPrefManage();
        isFloatConnect = prefManage.getBooleanValueByKey(PrefManage.BooleanKey.isFloatConnect);

        if (isFloatConnect) {
            try {
                wm = (WindowManager) appContext.getSystemService(WINDOW_SERVICE);
                view = LayoutInflater.from(appContext).inflate(R.layout.float_avcall, null);

                video_mybar = (ProgressBar) view.findViewById(R.id.video_mybar);
                tv_float_msg = (TextView) view.findViewById(R.id.tv_float_msg);
                btn_float_ok = (Button) view.findViewById(R.id.btn_float_ok);
                btn_float_canle = (Button) view.findViewById(R.id.btn_float_canle);
                iv_float_head = (ImageView) view.findViewById(R.id.iv_float_head);
                video_mybar.setMax(time);

                btn_float_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stopping the countdown first keeps a later tick from answering the
                        // request a second time.
                        myHandler.removeMessages(SHOW_TIME);
                        gotoAvcall();
                    }
                });

                btn_float_canle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myHandler.removeMessages(SHOW_TIME);
                        returnSult(false);
                        FloatAvcallService.this.stopSelf();
                    }
                });


                // The button that gets focus is the choice the countdown makes when time runs out,
                // so the preselected button matches the timeout result.
                if (prefManage.getBooleanValueByKey(PrefManage.BooleanKey.isOuttimeConnect)) {
                    btn_float_ok.requestFocus();
                } else {
                    btn_float_canle.requestFocus();
                }


                // 设置LayoutParams相关参数
                WindowManager.LayoutParams wmParams_time = new WindowManager.LayoutParams();
                // The window is a toast-type window placed above the current screen; x and y are
                // offsets from the top-right corner set by gravity.
                wmParams_time.type = WindowManager.LayoutParams.TYPE_TOAST;
                wmParams_time.format = PixelFormat.TRANSPARENT;   // 设置图片格式，效果为背景透明

                wmParams_time.gravity = Gravity.TOP | Gravity.RIGHT;// 调整悬浮窗显示的停靠位置为右上角
                wmParams_time.x = Tool.getDimenWidth(appContext, 50);
                wmParams_time.y = Tool.getDimenWidth(appContext, 100);

                // 设置悬浮窗口长宽数据
                wmParams_time.width = Tool.getDimenWidth(appContext, 850);
                wmParams_time.height = Tool.getDimenWidth(appContext, 100);
                wmParams_time.windowAnimations = R.style.float_avcall_anim;// 动画

                // 显示悬浮窗
                wm.addView(view, wmParams_time);
                TCAgent.onEvent(MyApplication.getAppContext(), "显示连接悬浮窗");

            } catch (Exception e) {
                logUtil.d_2(TAG, "悬浮窗显示失败");
                // The view was never added, so onDestroy must not remove it.
                view = null;
                // Clearing both the field and the preference makes this request, and later ones,
                // fall back to accepting without an overlay.
                isFloatConnect = false;
                prefManage.setBooleanValueByKey(PrefManage.BooleanKey.isFloatConnect, false);
            }
        }

        // 弹出界面的时候播放提示音
        startPlay();
        //播放音乐一段时间后停止
        myHandler.sendEmptyMessageDelayed(STOP_MUSIC, 1500);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            // The intent must carry extras. An empty channelId skips opening the call screen in
            // gotoAvcall, and a null json skips the hold-gain handling in returnSult.
            channelId = intent.getExtras().getString("channelId", "");
            from = intent.getExtras().getString("from", "");
            jsonStr = intent.getExtras().getString("json", null);

            // Looks up the caller's profile using the local user's token, and the result decides
            // the next step.
            AppState.getInstance().getmApi().getDataTemplate().getUserInfo(AppState.getInstance().getLocalUser().getLoginResult().getToken(), from, new MyCallback<UserInfoResult>() {
                @Override
                public void onSuccess(UserInfoResult response) {
                    userInfo = response;
                    // Without an overlay there is nothing to ask, so the request is accepted as
                    // soon as the caller is known.
                    if (isFloatConnect) {
                        String headUrl = response.getAvatarUrl();
                        if (!Tool.isEmpty(headUrl) && iv_float_head != null) {
                            headUrl = Tool.getYun2winImg(headUrl); //云服务器处理过下载地址
                            Glide.with(appContext)
                                    .load(headUrl)
                                    .dontAnimate()
                                    .placeholder(R.mipmap.head_default)
                                    .error(R.mipmap.head_default)
                                    .transform(new GlideCircleTransform(appContext, false))
                                    .into(iv_float_head);
                            logUtil.d_3(TAG, "头像的src = " + headUrl);
                        }
                        // The name and the countdown start only after the profile arrives, so
                        // userInfo is set whenever a tick reaches gotoAvcall.
                        myHandler.sendEmptyMessage(SHOW_NAME);
                        myHandler.sendEmptyMessage(SHOW_TIME);
                    } else {
                        gotoAvcall();
                    }
                }

                @Override
                public void onError(MyErrorMessage msg) {
                    // If the lookup fails, the service stops without sending any reply to the
                    // caller.
                    Toast.makeText(MyApplication.getAppContext(), "叩.tv获取连接者信息失败！", Toast.LENGTH_LONG).show();
                    FloatAvcallService.this.stopSelf();
                }

                @Override
                public void onFinish() {

                }
            });
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // view is null when the overlay was off or failed to be added, so removeView runs only for
        // a window that was actually shown.
        if (wm != null && view != null) {
            wm.removeView(view);
            view = null;
        }
        stopPlay();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding throws, so the service can only be used through startService.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private void gotoAvcall() {
        // Without the profile there is no user to bind, so the request stays open and only a toast
        // is shown.
        if (userInfo != null) {
            returnSult(true);
            AppState.getInstance().setBindUser(userInfo);
            AppState.getInstance().getRelateTVManage().GotoRelateTV();
            // An empty channelId binds the user without opening the call screen.
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
            // application context rather than from an activity.
            if (!Tool.isEmpty(channelId)){
                Intent intent = new Intent(MyApplication.getAppContext(), AVCallGroupActivity.class);
                intent.putExtra("channelId", channelId);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MyApplication.getAppContext().startActivity(intent);
            }
            FloatAvcallService.this.stopSelf();
        } else {
            Toast.makeText(appContext, "获取用户信息中...  请稍后！", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Sends the answer to the caller under the action connectcallback, with state "0" for accept
     * and "1" for reject. The p2p session lookup is asynchronous, so the reply goes out after this
     * method returns.
     */
    private void returnSult(boolean result) {

        final TvMessage tvMessageResponse = new TvMessage();
        tvMessageResponse.setFrom(AppState.getInstance().getLocalUser().getLoginResult().getId());
        tvMessageResponse.setAction("connectcallback");
        if (result) {
            tvMessageResponse.setState("0");
        } else {
            tvMessageResponse.setState("1");
        }

        Users.getInstance().getCurrentUser().getSessions()
                .getSessionByTargetId(from, "p2p", new Back.Result<Session>() {
                    @Override
                    public void onSuccess(Session session) {
                        PushData pushData = new PushData();
                        pushData.setTv(tvMessageResponse);
                        logUtil.d_2(TAG, "回复推送消息 = " + mGson.toJson(pushData));
                        Users.getInstance().getCurrentUser().getImBridges()
                                .avCallMessage(session, mGson.toJson(pushData), new IMClient.SendCallback() {
                                    @Override
                                    public void onReturnCode(int i, IMSession imSession, String s) {
                                    }
                                });
                    }

                    @Override
                    public void onError(int i, String s) {

                    }
                });

        // The hold-gain step runs only when the start intent carried JSON. Accepting passes the
        // whole JSON to userHoldGain, while rejecting sends back only its extra field with the
        // reject action.
        if (!Tool.isEmpty(jsonStr)) {
            Json json = new Json(jsonStr);
            if (result) {
                // 同意
                Users.getInstance().getCurrentUser().getImBridges().getReceiveUtil().userHoldGain(from, json);

            } else {
                // 驳回
                HoldGainManage.getInstance().sendResultMessage(from, json.getStr("extra"), HoldGainManage.ActionKey.reject);
            }
        }
    }

    // Handler消息类型
    private final int SHOW_TIME = 10000;
    /**
     * These final int fields are set from literals, which makes them constant expressions, so the
     * switch below can use them as case labels.
     */
    private final int SHOW_NAME = 10001;
    private final int STOP_MUSIC = 10002;
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SHOW_TIME:
                    // setProgress gets the value before it is decremented, so the bar shows 150
                    // down to 1. The 151st tick, about 15 s after the first, finds zero and takes
                    // the timeout branch.
                    if (time > 0) {
                        if (video_mybar != null) {
                            video_mybar.setProgress(time--);
                        }
                        //每100毫秒刷新一次倒计时进度
                        myHandler.sendEmptyMessageDelayed(SHOW_TIME, 100);
                    } else {
                        // On timeout the request is accepted or rejected according to
                        // isOuttimeConnect, the same preference that chose the focused button in
                        // onCreate.
                        if (prefManage.getBooleanValueByKey(PrefManage.BooleanKey.isOuttimeConnect)) {
                            gotoAvcall();
                        } else {
                            returnSult(false);
                            FloatAvcallService.this.stopSelf();
                        }
                    }
                    break;

                case SHOW_NAME:
                    if (tv_float_msg != null && userInfo != null) {
                        tv_float_msg.setText(userInfo.getName() + " 即将连接TV");
                    }
                    break;

                // This message is sent 1.5 s after onCreate, so the looping alert plays for about
                // that long while the overlay stays up.
                case STOP_MUSIC:
                    stopPlay();
                    break;
            }
        }
    };

    /********************** 播放提示音 ***************************/
    private void startPlay() {
        try {
            new MediaPlayer();
            // MediaPlayer.create returns null when the sound cannot be prepared. The exception
            // that follows is caught, player stays null, stopPlay then does nothing, and the
            // request goes on without sound.
            player = MediaPlayer.create(FloatAvcallService.this, R.raw.global);
            player.setLooping(true);// 设置循环播放
            player.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // 停止播放
    private void stopPlay() {
        // Only a playing player is stopped, so when both STOP_MUSIC and onDestroy call this, the
        // second call has no effect.
        if (player != null && player.isPlaying()) {
            try {
                player.stop();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
