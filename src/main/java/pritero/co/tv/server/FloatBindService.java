/*
 * Handles a request to connect a user to this TV. It shows a floating confirm window with a
 * countdown, or, when the isFloatConnect preference is off or the window fails, accepts as soon as
 * the requester is known. onStartCommand takes the sender from the "from" extra and the request
 * from the "json" extra, then resolves the requester by a server lookup or from the message
 * itself. Accepting stores the bound user, notifies the home screen, starts the TV relation and
 * replies; version 1 requests also open the call screen. myHandler is registered with
 * HandlerManage so that other code can stop this service for a given sender.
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
import pritero.co.base.entities.ContactsInfo;
import pritero.co.base.httpApi.impl.MyCallback;
import pritero.co.base.httpApi.impl.MyErrorMessage;
import pritero.co.base.httpApi.messages.PushData;
import pritero.co.base.httpApi.messages.TvMessageForIm;
import pritero.co.base.httpApi.response.UserInfoResult;
import pritero.co.base.manage.PrefManage;
import pritero.co.base.manage.UserManage;
import pritero.co.im.manage.HoldGainManage;
import pritero.co.im.manage.RelateTVManage;
import pritero.co.tv.R;
import pritero.co.tv.aidl.ImAidlManage;
import pritero.co.tv.manage.ContactsManage;
import pritero.co.tv.manage.HandlerManage;
import pritero.co.tv.manage.ImageHandler;
import pritero.co.tv.ui.activity.AVCallGroupActivity;
import pritero.co.tv.ui.widget.GlideCircleTransform;

/**
 * 配对悬浮窗显示
 */

public class FloatBindService extends Service {

    private Context appContext;
    private WindowManager wm;
    /**
     * Root of the floating window. It is null when the window is off or failed to add, which
     * onDestroy checks before removing it.
     */
    private View view;
    private MediaPlayer player;

    private ProgressBar video_mybar;
    private TextView tv_float_msg;
    private Button btn_float_ok;
    private Button btn_float_canle;
    private ImageView iv_float_head;

    private final String TAG = this.getClass().getSimpleName();
    private static final int SHOW_TIME = 10000;
    private static final int SHOW_NAME = 10001;
    private static final int STOP_MUSIC = 10002;

    private Gson mGson = MyApplication.getInstance().getmGson();
    /**
     * Countdown ticks of 100 ms each, so 150 gives 15 seconds before auto-accept. It also sets the
     * bar's maximum.
     */
    private int time = 150;
    /**
     * The requesting user's id from the "from" extra. A change resets the countdown, and all
     * replies go to this id.
     */
    private String from;
    private TvMessageForIm messageForIm;
    /**
     * Requester's profile. It stays null until resolved, and gotoAvcall refuses to proceed without
     * it.
     */
    private UserInfoResult userInfo;

    /**
     * Whether the confirm window is used. It is read from preferences in onCreate, and switched
     * off there too if the window cannot be shown.
     */
    private boolean isFloatConnect;

    private PrefManage prefManage;

    // 如果远程停止发送信息，就停止服务
    private static final int STOP_SELF = 20010;

    /**
     * Besides the countdown, this handler receives SHOW_NAME from showUserInfo and STOP_SELF from
     * other code through HandlerManage.
     */
    private Handler myHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_TIME:
                    // The post-decrement shows 150 … 1, and the tick after 1 accepts. The counter
                    // moves only while the bar exists, so with no window the tick repeats until
                    // gotoAvcall or onDestroy removes it.
                    if (time > 0) {
                        if (video_mybar != null) {
                            video_mybar.setProgress(time--);
                        }
                        myHandler.sendEmptyMessageDelayed(SHOW_TIME, 100);
                    } else {
                        // If time is 0 and no user info exists yet, gotoAvcall only shows a toast
                        // and no further tick is scheduled.
                        gotoAvcall();
                    }
                    break;
                case STOP_MUSIC:
                    stopPlay();
                    break;
                case SHOW_NAME:
                    // The text is set here rather than in showUserInfo, so the change runs on this
                    // handler's thread.
                    if (tv_float_msg != null && userInfo != null) {
                        tv_float_msg.setText(userInfo.getName() + " 即将连接TV");
                    }
                    break;

                case STOP_SELF:
                    // msg.obj carries the sender to cancel. An empty sender, or one that differs
                    // from from, leaves the current request running.
                    String fromUser = (String) msg.obj;
                    if(!Tool.isEmpty(fromUser)&& fromUser.equals(from)){
                        stopSelf();
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered first so that STOP_SELF messages can reach this service; it is removed again
        // in onDestroy.
        HandlerManage.getInstance().addHandler(HandlerManage.updateType.bindService, myHandler);
        appContext = MyApplication.getAppContext();

        prefManage = MyApplication.getInstance().getPrefManage();
        // When this is off, no window is built and the request is accepted without asking.
        isFloatConnect = prefManage.getBooleanValueByKey(PrefManage.BooleanKey.isFloatConnect);
        if (isFloatConnect) {
            try {
                wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
                view = LayoutInflater.from(appContext).inflate(R.layout.float_bind, null);

                video_mybar = (ProgressBar) view.findViewById(R.id.video_mybar);
                tv_float_msg = (TextView) view.findViewById(R.id.tv_float_msg);
                btn_float_ok = (Button) view.findViewById(R.id.btn_float_ok);
                btn_float_canle = (Button) view.findViewById(R.id.btn_float_canle);
                iv_float_head = (ImageView) view.findViewById(R.id.iv_float_head);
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
                        // The pending tick is removed before refusing, so the timeout cannot
                        // accept afterwards.
                        myHandler.removeMessages(SHOW_TIME);
                        returnSult(false);
                        stopSelf();
                    }
                });


                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.type = WindowManager.LayoutParams.TYPE_TOAST;
                params.format = PixelFormat.TRANSLUCENT;
                params.gravity = Gravity.TOP | Gravity.RIGHT;
                params.x = Tool.getDimenWidth(appContext, 50);
                params.y = Tool.getDimenWidth(appContext, 100);
                params.width = Tool.getDimenWidth(appContext, 850);
                params.height = Tool.getDimenWidth(appContext, 100);
                params.windowAnimations = R.style.float_avcall_anim;  // 添加动画
                // This throws if the window cannot be added; the catch then falls back to
                // no-window mode.
                wm.addView(view, params);

                TCAgent.onEvent(MyApplication.getAppContext(), "显示连接悬浮窗");


            } catch (Exception e) {
                logUtil.d_2(TAG, "悬浮窗显示失败");
                // The view was never added, so onDestroy must not remove it.
                view = null;

                isFloatConnect = false;
                // The setting is persisted, so later requests also skip the window and accept
                // directly.
                prefManage.setBooleanValueByKey(PrefManage.BooleanKey.isFloatConnect, false);
            }
        }

        // 播放音频
        startPlay();
        // The looping ring plays in every mode and is stopped after 1500 ms.
        myHandler.sendEmptyMessageDelayed(STOP_MUSIC, 1500);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            // Defaults to "" so the comparison never works on null. Since from starts as null, the
            // first request always resets time to 150. A repeat from the same sender keeps what is
            // left; for example, 60 ticks means 6 seconds.
            String _from = intent.getExtras().getString("from", "");
            if (!_from.equals(from)) {
                from = _from;
                time = 150;
            }

            // A missing "json" extra gives a null request, and the service then ends.
            messageForIm = mGson.fromJson(intent.getExtras().getString("json", null), TvMessageForIm.class);
            if (messageForIm == null) {
                Toast.makeText(FloatBindService.this, "来电提示框参数错误", Toast.LENGTH_LONG).show();
                stopSelf();
                return super.onStartCommand(intent, flags, startId);
            }

            // Clearing before posting keeps a single tick chain when the service is started again.
            myHandler.removeMessages(SHOW_TIME);
            myHandler.sendEmptyMessage(SHOW_TIME);

            prefManage.setStringValueByKey(PrefManage.StringKey.busyUIStatus, "bind");
            String appName = messageForIm.getAppName();
            // Requests from this app (empty or matching app name) are resolved on the server with
            // the local user's token and the sender id. Other apps' requests carry the requester's
            // details in the message.
            if (Tool.isEmpty(appName) || appName.equals("谈吧")) {
                MyApplication.getInstance().getmApi().getDataTemplate().getUserInfo(UserManage.getInstance().getLocalUser().getLoginResult().getToken(), from, null, new MyCallback<UserInfoResult>() {
                    @Override
                    public void onError(MyErrorMessage myError) {
                        Toast.makeText(MyApplication.getAppContext(), "获取连接者信息失败,请重试!", Toast.LENGTH_LONG).show();
                        // With no requester info nothing can be bound, so the service ends.
                        stopSelf();
                    }

                    @Override
                    public void onSuccess(UserInfoResult r) {
                        userInfo = r;
                        userInfo.setPlatform(messageForIm.getPlatform());
                        userInfo.setAppName("谈吧");
                        showUserInfo(userInfo);
                        ContactsInfo info = new ContactsInfo();
                        info.setName(r.getName());
                        info.setHeadUrl(r.getAvatarUrl());
                        info.setUserId(r.getId());
                        info.setUpdatatime(r.getUpdatedAt());
                        info.setSavetime(String.valueOf(System.currentTimeMillis()));
                        info.setFriend(true);

                        // Role "tv" marks the saved contact as a TV. Every contact saved here is
                        // marked as a friend.
                        if("tv".equals(r.getRole())){
                            info.setTV(true);
                        }

                        ContactsManage.getInstance().updateUser(info);
                    }

                    @Override
                    public void onFinish() {
                    }
                });

            } else {
                // No network call is made here. The profile is built from the id, name, avatar,
                // platform and app name in the message, and shown at once.
                userInfo = new UserInfoResult();
                userInfo.setId(messageForIm.getUserId());
                userInfo.setName(messageForIm.getUserName());
                userInfo.setAvatarUrl(messageForIm.getUserAvatarUrl());
                userInfo.setPlatform(messageForIm.getPlatform());
                userInfo.setAppName(messageForIm.getAppName());
                showUserInfo(userInfo);

            }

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

        // Unregistered so that STOP_SELF messages no longer reach a destroyed service.
        HandlerManage.getInstance().removeHandler(HandlerManage.updateType.bindService);
        myHandler.removeMessages(SHOW_TIME);
        // Clears the "bind" busy status set in onStartCommand.
        prefManage.setStringValueByKey(PrefManage.StringKey.busyUIStatus, null);
        stopPlay();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, and any bind attempt throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }


    /**
     * With the window on, shows the avatar and schedules the name text. With it off there is
     * nothing to confirm, so the request is accepted at once.
     */
    private void showUserInfo(UserInfoResult info) {
        if (isFloatConnect) {
            String headUrl = info.getAvatarUrl();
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

            myHandler.sendEmptyMessage(SHOW_NAME);
        } else {
            gotoAvcall();
        }
    }

    /**
     * Accepts the request, reached from the OK button, from the countdown reaching zero, or from
     * showUserInfo when there is no window. It needs userInfo; without it only a toast appears.
     */
    private void gotoAvcall() {
        if (userInfo != null) {
            myHandler.removeMessages(SHOW_TIME);

            TCAgent.onEvent(MyApplication.getAppContext(), "绑定TV");

            UserManage.getInstance().setBindUser(userInfo);
            Handler homeHandler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.homefragment);
            if (homeHandler != null) homeHandler.sendEmptyMessage(20014);//首页显示绑定用户
            RelateTVManage.getInstance().GotoRelateTV();

            // 同意绑定
            returnSult(true);


            // Only requests with no version or version "1" open the call screen with the request's
            // session id. Version "2" requests are answered in returnSult alone.
            String version = messageForIm.getVersion();
            if (Tool.isEmpty(version) || version.equals("1")) {
                String meetingId = messageForIm.getSessionid();
                if (!Tool.isEmpty(meetingId)) {
                    Intent intent = new Intent(MyApplication.getAppContext(), AVCallGroupActivity.class);
                    intent.putExtra("sessionId", meetingId);

                    // The role is passed only when the request carries one.
                    if(messageForIm.getRole()!=null){
                        intent.putExtra("role", messageForIm.getRole());
                    }

                    // Required because the activity is started from the application context,
                    // outside any task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MyApplication.getAppContext().startActivity(intent);
                }
            }
            // The service ends even when no call screen was opened; onDestroy then removes the
            // window and stops the ring.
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
        // 根据版本进行返回处理
        String version = messageForIm.getVersion();
        // The reply depends on the request's version. No version or "1" sends a connectcallback
        // with state "0" to accept and "1" to refuse. Version "2" hands acceptance to
        // reDealMessage or sends a reject, and any other version sends nothing.
        PushData pushdata;
        if (Tool.isEmpty(version) || version.equals("1")) {
            TvMessageForIm msg = new TvMessageForIm();
            msg.setFrom(UserManage.getInstance().getLocalUser().getLoginResult().getId());
            msg.setAction("connectcallback");
            if (agree) {
                // 同意
                msg.setState("0");
            } else {
                // 拒绝
                msg.setState("1");
            }
            pushdata = new PushData();
            pushdata.setTv(msg);

            String jsonMsg = mGson.toJson(pushdata);
            // Sent as JSON over the IM link to the requesting user.
            ImAidlManage.getInstance().sendMessage(from, jsonMsg);

        } else if(version.equals("2")){
            // Acceptance under version 2 is not sent as a built message. It is handed to
            // reDealMessage with type "tv" and the sender.
            if (agree) {
                // 同意
                ImAidlManage.getInstance().reDealMessage("tv", from);
            } else {
                // 拒绝
                pushdata = new PushData();

                TvMessageForIm msg = new TvMessageForIm();
                msg.setAction(HoldGainManage.ActionKey.reject.toString());
                // The request's extra is echoed back in the reject.
                msg.setExtra(messageForIm.getExtra());
                pushdata.setTv(msg);


                String appName = messageForIm.getAppName();
                // Requests from this app are answered directly to the sender; other apps get the
                // reject through the SDK result channel.
                if (Tool.isEmpty(appName) || appName.equals("谈吧")) {
                    String jsonMsg = mGson.toJson(pushdata);
                    ImAidlManage.getInstance().sendMessage(from, jsonMsg);

                } else {
                    // The channel name joins the app name, the requester id and the local user id.
                    // For example, app "X", requester "u1" and local "me" give "p2p_X_u1_me".
                    String channel = "p2p_" + appName + "_" + messageForIm.getUserId() + "_" + UserManage.getInstance().getLocalUser().getLoginResult().getId();
                    String jsonMsg = mGson.toJson(pushdata);
                    ImAidlManage.getInstance().sendResultMessageSDk(channel, jsonMsg);
                }


            }
        }


    }


    // 播放音乐
    private void startPlay() {
        try {
            MediaPlayer mp = new MediaPlayer();
            // The ringtone loops from the raw resource. Failures are only printed, and the flow
            // continues without sound.
            player = MediaPlayer.create(this, R.raw.global);
            player.setLooping(true);
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 停止音乐
    private void stopPlay() {
        // stop is called only on a playing player, so the call from onDestroy after the 1500 ms
        // stop does nothing.
        if (player != null && player.isPlaying()) {
            try {
                player.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
