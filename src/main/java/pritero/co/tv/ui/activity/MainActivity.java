/*
 * The launcher home screen of a TV app. It waits until a local user is logged in, then builds a
 * pairing QR code and checks whether any new personal files exist. On each resume it reads the
 * bound user from UserManage and switches between the unbound look (large QR code, default pager)
 * and the bound look (greeting, avatar, VIP badge, per-app pager pages and background). Work is
 * driven through myHandler, which is registered with HandlerManage under the mainActivity type;
 * its message codes order the login poll, QR creation, file check, bind refresh and the network
 * warning overlay. The Back key first unbinds the current user and only exits the application when
 * no one is bound.
 */
package pritero.co.tv.ui.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.gson.Gson;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;

import pritero.co.base.base.MyApplication;
import pritero.co.base.base.Tool;
import pritero.co.base.base.logUtil;
import pritero.co.base.httpApi.impl.MyCallback;
import pritero.co.base.httpApi.impl.MyErrorMessage;
import pritero.co.base.httpApi.request.SDKInfo;
import pritero.co.base.httpApi.response.AssociatorResult;
import pritero.co.base.httpApi.response.SDKInfoResult;
import pritero.co.base.httpApi.response.TvSrcResult;
import pritero.co.base.httpApi.response.UIMangerResult;
import pritero.co.base.httpApi.response.UserFileResult;
import pritero.co.base.httpApi.response.UserInfoResult;
import pritero.co.base.manage.PrefManage;
import pritero.co.base.manage.UserManage;
import pritero.co.base.task.CreateQRcodeAysncTask;
import pritero.co.base.task.DownloadAsyncTask;
import pritero.co.im.manage.RelateTVManage;
import pritero.co.tv.R;
import pritero.co.tv.aidl.BrowserCallback;
import pritero.co.tv.aidl.ImAidlManage;
import pritero.co.tv.manage.HandlerManage;
import pritero.co.tv.manage.ImageHandler;
import pritero.co.tv.manage.ServiceSrcManage;
import pritero.co.tv.ui.adapter.HomeChangePageAdapter;
import pritero.co.tv.ui.adapter.HomePagerAdapter;
import pritero.co.tv.ui.widget.DialogChoice;
import pritero.co.tv.ui.widget.GlideCircleTransform;

/**
 * The activity is its own click listener; onClick dispatches on view id for the four clickable
 * home tiles.
 */
public class MainActivity extends Activity implements View.OnClickListener{
    private static final String TAG = "MainActivity";

    private RelativeLayout rlay_main_main,rlay_main_setting,rlay_main_qrcode_max,rlay_main_user,rlay_main_server,
                           rlay_main_course,rlay_main_file;
    private LinearLayout llay_main_point;
    private ViewPager vpager_main;
    private ImageView iv_main_qrcode,iv_main_qrcode_min,iv_main_head,iv_main_left,iv_main_right,
                      iv_main_change,iv_main_vip,iv_main_file_point;
    private TextView tv_main_name,tv_main_notice;
    private RelativeLayout rlay_main_page,rlay_main_notice;

    private HomePagerAdapter homePagerAdapter;
    /**
     * Points at this activity itself, so every dialog, Glide request and dimension lookup that
     * uses it is tied to the activity, not to the application context.
     */
    private Context mContext = this;
    /**
     * Set in onCreate and cleared on the first window focus loss. While it is true, each focus
     * gain resets the pager to page 0 and gives it focus.
     */
    private boolean isFastShow = false;
    private WindowManager wm;
    private Gson mGson;
    private PrefManage prefManage;

    /**
     * Number of indicator dots for the default HomePagerAdapter; it is used again when the unbound
     * view is restored.
     */
    private int pagerCount = 6;
    /**
     * Static, so the last generated QR bitmap is shared by every instance of this activity. It is
     * written from the task callback and read in the SET_QE_IMG message.
     */
    private static Bitmap bitmap;
    private PowerManager.WakeLock wakeLock;
    private TextView net_view;
    public static final int TYPE_OUR=5;
    private Instrumentation instrumentation;
    private long clickTime=0;
    /**
     * Counts down through a hidden key sequence on the QR image. It is reset to 6 in onResume and
     * whenever a wrong key is pressed.
     */
    private int relateTVKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with the application object before any window setup.
        MyApplication.getInstance().addActivity(this);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);//锁屏对话框上显示窗口
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏
        setContentView(R.layout.activity_main);

        // The handler must be registered before messages can arrive from elsewhere. Messages 1 to
        // 3 below, which toggle the network overlay, are handled here.
        HandlerManage.getInstance().addHandler(HandlerManage.updateType.mainActivity,myHandler);
        isFastShow = true;

        mGson = MyApplication.getInstance().getmGson();
        prefManage = MyApplication.getInstance().getPrefManage();

        initView();
        addNetFloatView();

        // Queued rather than run directly, so the login poll first runs after onCreate returns and
        // all views from initView exist.
        myHandler.sendEmptyMessage(IS_LOGIN);

        // This check runs only on the first launch, because the flag is set before the memory
        // test. If the device is found to be low-memory, isShowScreen is also set and the method
        // returns, so the screensaver tip is never shown on that device.
        if(!prefManage.getBooleanValueByKey(PrefManage.BooleanKey.isShowMemory)) {
            //提示设备硬件过低
            prefManage.setBooleanValueByKey(PrefManage.BooleanKey.isShowMemory, true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
                mActivityManager.getMemoryInfo(outInfo);

                // totalMem is in bytes, so this means less than 1,000,000,000 bytes of RAM. It is
                // only read on API 16 and up, where MemoryInfo has that field.
                if (outInfo != null && (outInfo.totalMem < 1000000000)) {
                    prefManage.setBooleanValueByKey(PrefManage.BooleanKey.isShowScreen, true);
                    DialogChoice.Builder builder = new DialogChoice.Builder( mContext);
                    builder.setTitle("提示！");
                    builder.setMessage("硬件设备偏低端，有可能无法流畅运行本软件！");
                    final Dialog dialog = builder.create();
                    dialog.show();
                    // Returning here skips the screensaver prompt below, so at most one of the two
                    // first-run dialogs appears in a single onCreate.
                    return;
                }
            }
        }

        // Shown at most once overall, since the flag is set true before the dialog is built.
        if(!prefManage.getBooleanValueByKey(PrefManage.BooleanKey.isShowScreen)) {
            //提示关闭屏保
            prefManage.setBooleanValueByKey(PrefManage.BooleanKey.isShowScreen, true);
            DialogChoice.Builder builder = new DialogChoice.Builder( mContext);
            builder.setTitle("关闭屏保");
            builder.setMessage("部分TV和盒子自带定制屏保，如果影响会议功能请关闭屏保！");
            final Dialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        TCAgent.onPageStart(MainActivity.this, "主界面");

        // Each resume restarts the hidden pairing key sequence from its full length.
        relateTVKey=6;
        //禁止锁屏
        PowerManager pManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // A new screen-bright wake lock is acquired on every resume to keep the display on while
        // this screen is shown; onPause releases it.
        wakeLock = pManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "PowerManagerWakeLock");
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }

        //需要延迟加载,当绑定的时候,需要从个人信息中获取到企业名字
        myHandler.sendEmptyMessage(IS_BIND);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPageEnd(MainActivity.this, "主界面");
        // The wake lock from onResume is released only if it was actually acquired. A new one is
        // created on the next resume.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the overlay added through WindowManager in addNetFloatView; otherwise it would
        // stay on screen after this activity is gone.
        wm.removeView(net_view);
        HandlerManage.getInstance().removeHandler(HandlerManage.updateType.mainActivity);
    }

    /**
     * Binds all layout views and wires the listeners. The handler and the bind refresh rely on
     * these fields being set, so this must run before any message is processed.
     */
    private void initView() {
        rlay_main_main = (RelativeLayout) findViewById(R.id.rlay_main_main);
        rlay_main_setting = (RelativeLayout) findViewById(R.id.rlay_main_setting);
        rlay_main_qrcode_max = (RelativeLayout) findViewById(R.id.rlay_main_qrcode_max);
        rlay_main_user = (RelativeLayout) findViewById(R.id.rlay_main_user);
        rlay_main_server = (RelativeLayout) findViewById(R.id.rlay_main_server);
        rlay_main_course = (RelativeLayout) findViewById(R.id.rlay_main_course);
        rlay_main_file = (RelativeLayout) findViewById(R.id.rlay_main_file);

        llay_main_point = (LinearLayout) findViewById(R.id.llay_main_point);
        vpager_main = (ViewPager) findViewById(R.id.vpager_main);
        iv_main_qrcode = (ImageView) findViewById(R.id.iv_main_qrcode);
        iv_main_qrcode_min = (ImageView) findViewById(R.id.iv_main_qrcode_min);
        iv_main_head = (ImageView) findViewById(R.id.iv_main_head);
        tv_main_name = (TextView) findViewById(R.id.tv_main_name);
        iv_main_left = (ImageView) findViewById(R.id.iv_main_left);
        iv_main_right = (ImageView) findViewById(R.id.iv_main_right);
        rlay_main_notice = (RelativeLayout)findViewById(R.id.rlay_main_notice);
        tv_main_notice = (TextView) findViewById(R.id.tv_main_notice);
        iv_main_file_point = (ImageView) findViewById(R.id.iv_main_file_point);

        rlay_main_page = (RelativeLayout) findViewById(R.id.rlay_main_page);
        iv_main_change = (ImageView) findViewById(R.id.iv_main_change);
        iv_main_vip = (ImageView) findViewById(R.id.iv_main_vip);

        rlay_main_setting.setOnClickListener(this);
        rlay_main_server.setOnClickListener(this);
        rlay_main_course.setOnClickListener(this);
        rlay_main_file.setOnClickListener(this);
        iv_main_qrcode.setOnClickListener(this);

        // Shows dots for the default pages before the adapter is attached. showBindView may later
        // replace both the adapter and the dot count.
        setPointCount(pagerCount);

        //显示默认的ViewPager
        homePagerAdapter = new HomePagerAdapter(mContext);
        vpager_main.setAdapter(homePagerAdapter);

        vpager_main.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Invalidates the whole window's view tree on every scroll callback, not only the
                // pager.
                View rootView = vpager_main.getRootView();
                rootView.invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                logUtil.d_3(TAG, "onPageSelected ->position=" + position);
                // Keeps the dot row in step with the visible page. For example, swiping to page 2
                // selects the third dot and deselects the others.
                setPointPos(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Swaps the left and right arrow images between their selected and unselected versions as
        // the pager gains or loses D-pad focus.
        vpager_main.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    iv_main_left.setImageResource(R.mipmap.home_left_select);
                    iv_main_right.setImageResource(R.mipmap.home_right_select);
                }else{
                    iv_main_left.setImageResource(R.mipmap.home_left_no);
                    iv_main_right.setImageResource(R.mipmap.home_right_no);

                }
            }
        });
        //来配对
        iv_main_qrcode.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey( View view, int keyCode, KeyEvent keyEvent ) {
                // Only key-down events count, and only while the QR image has an animation
                // attached. Returning false lets normal key handling continue either way.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN){
                    Animation animation = view.getAnimation();
                    if(animation!=null){
                        // Even counts accept DPAD_DOWN and odd counts accept DPAD_RIGHT. Starting
                        // at 6, the sequence down, right, down, right, down, right, down takes the
                        // count 6→5→4→3→2→1→0→-1. Any other key resets the count to 6.
                        if(relateTVKey%2==0&& KeyEvent.KEYCODE_DPAD_DOWN==keyCode){
                            relateTVKey--;
                        }else if (relateTVKey%2==1&& KeyEvent.KEYCODE_DPAD_RIGHT==keyCode){
                            relateTVKey--;
                        }else relateTVKey=6;

                        // After the seventh correct key the count drops below zero. The counter is
                        // reset, then the QR scan screen opens.
                        if(relateTVKey<0){
                            relateTVKey=6;
                            startActivity(new Intent(MainActivity.this,ScanQRcodeActivity.class));
                        }
                    }
                }
                return false;
            }
        });

    }

    /**
     * Creates a floating text label in the bottom-right corner through WindowManager, using the
     * application context so it does not depend on this activity's window. Any failure is caught
     * and printed, which leaves net_view possibly unset; handler cases 1 to 3 guard against null.
     */
    private void addNetFloatView() {
        try {
            wm = (WindowManager) MyApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
            net_view = new TextView(MyApplication.getAppContext());
            //想用透明效果的，需要添加下面两句
            net_view.setBackgroundColor(Color.parseColor("#000000"));
            net_view.getBackground().setAlpha(100);
            net_view.setGravity(Gravity.CENTER);
            net_view.setText("请检查网络...");
            net_view.setTextColor(Color.parseColor("#FFFFFF"));
            net_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.getDimenWidth(mContext, 40));
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            // A TYPE_TOAST window that is not focusable, so it never takes D-pad focus away from
            // the home screen.
            params.type = WindowManager.LayoutParams.TYPE_TOAST;
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            params.format = PixelFormat.TRANSPARENT;//背景透明
            params.gravity = Gravity.BOTTOM | Gravity.RIGHT;//右下方显示
            //坐标位置偏移的位置，看人而定
            params.x = Tool.getDimenWidth(mContext, 80);
            params.y = Tool.getDimenhight(mContext,50);
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            wm.addView(net_view, params);
            // Added hidden; handler cases 1 and 2 show it with a message, and case 3 hides it
            // again.
            net_view.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //获取更新状态
    private void getFileAddState() {
        try {
            // Reads the last stored file update time, and falls back to a fixed early timestamp
            // when nothing is stored, so every file on the server counts as new.
            String upDataTime = MyApplication.getInstance().getPrefManage().getStringValueByKey(PrefManage.StringKey.fileUpdataTime);
            if(Tool.isEmpty(upDataTime)){
                upDataTime = "1990-01-01 00:00:00";
            }
            // Needs a logged-in local user with a login result. It is only reached through
            // GET_FILE_STATE after IS_LOGIN has seen a non-null local user, and any exception is
            // caught below.
            MyApplication.getInstance().getmApi().getDataTemplate().getUserFiles(UserManage.getInstance().getLocalUser().getLoginResult().getToken(), UserManage.getInstance().getLocalUser().getLoginResult().getId(), 1000,
                    upDataTime, new MyCallback<UserFileResult>() {
                        @Override
                        public void onSuccess(final UserFileResult addResult) {
                            // Any file newer than the stored time turns on the red point on the
                            // file tile. An empty result or an error leaves the point as it is.
                            if(addResult.getTotal_count()>0){
                                myHandler.obtainMessage(TV_FILE_POINT,true).sendToTarget();
                            }
                        }

                        @Override
                        public void onError(MyErrorMessage error) {

                        }

                        @Override
                        public void onFinish() {

                        }
                    });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /*****************************************************以下是业务逻辑*****************************************************/

    final private int IS_LOGIN = 10001;
    /**
     * Message codes for myHandler. The 1000x values drive startup, the 2001x values drive bind and
     * file-point refreshes, and the literal codes 1 to 3 control the network overlay.
     */
    final private int CREAT_QR = 10002;
    final private int SET_QE_IMG = 10003;
    final private int GET_FILE_STATE = 10004;

    final private int IS_BIND = 20014;//判断是否绑定,设置样式
    final private int TV_FILE_POINT = 20015;//电视 个人文件 获取标题信息

    /**
     * Runs on the main thread, so network and async callbacks send messages here instead of
     * touching views directly.
     */
    private Handler myHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case IS_LOGIN:
                    // Polls once a second until UserManage has a local user, then queues QR
                    // creation and the new-file check in that order.
                    if (UserManage.getInstance().getLocalUser() == null) {
                        myHandler.sendEmptyMessageDelayed(IS_LOGIN, 1000);
                    } else {
                        myHandler.sendEmptyMessage(CREAT_QR);
                        myHandler.sendEmptyMessage(GET_FILE_STATE);
                    }
                    break;
                case CREAT_QR:
                    createQRcode();
                    break;
                case SET_QE_IMG:
                    // The bitmap is produced off the main thread by createQRcode. This message
                    // copies it into both the large and the small QR image views.
                    if (bitmap != null) {
                        iv_main_qrcode.setImageBitmap(bitmap);
                        iv_main_qrcode_min.setImageBitmap(bitmap);
                        logUtil.d_3(TAG, "set DCode image");
                    }
                    break;
                case GET_FILE_STATE:
                    getFileAddState();
                    break;

                case IS_BIND:
                    // With a bound user, the greeting, avatar, pages and VIP badge are refreshed.
                    UserInfoResult bindUserResult = UserManage.getInstance().getBindUser();
                    if (bindUserResult != null) {
                        showBindView(bindUserResult);
                        showAssociatorInfo(bindUserResult);
                    } else {
                        // Without a bound user, this branch undoes everything showBindView may
                        // have changed: it restores the default adapter and its six dots, the big
                        // QR code, the page area and the default background.
                        rlay_main_user.setVisibility(View.GONE);
                        rlay_main_qrcode_max.setVisibility(View.VISIBLE);
                        setPointCount(pagerCount);
                        vpager_main.setAdapter(homePagerAdapter);
                        rlay_main_page.setVisibility(View.VISIBLE);
                        iv_main_change.setVisibility(View.GONE);
                        rlay_main_main.setBackgroundResource(R.mipmap.main_bg);
                    }
                    break;

                case TV_FILE_POINT:
                    // msg.obj must be a Boolean; getFileAddState only ever sends true.
                    boolean isADD = (Boolean)msg.obj;
                    if(isADD){
                        iv_main_file_point.setVisibility(View.VISIBLE);
                    }else{
                        iv_main_file_point.setVisibility(View.GONE);
                    }
                    break;

                // Codes 1 and 2 show the overlay with different text, and code 3 hides it. All
                // three do nothing if the overlay was never created.
                case 1://IM连接失败
                    if (net_view != null) {
                        net_view.setVisibility(View.VISIBLE);
                        net_view.setText("IM连接失败，没有网络");
                    }
                    break;
                case 2://IM连接中
                    if (net_view != null) {
                        net_view.setVisibility(View.VISIBLE);
                        net_view.setText("IM正在连接中，请等候");
                    }
                    break;
                case 3://隐藏网络提示
                    if (net_view != null) net_view.setVisibility(View.INVISIBLE);
                    break;
            }
            return false;
        }
    });

    /**
     * 创建二维码
     */
    private void createQRcode() {
        logUtil.d_3(TAG, "Create DCode start");
        // The bind flag is part of the encoded URL path, "1" when a user is bound and "0"
        // otherwise. The QR code therefore reflects the bind state at the time it is created.
        String is_bind = "0";
        if (UserManage.getInstance().getBindUser() != null)
            is_bind = "1";

        String url = "http://enterprise.example/myfiles/?hash=#/tv/"
                + UserManage.getInstance().getLocalUser().getLoginResult().getId()
                + "/"
                + is_bind
                + "/index.html";

        // Appends the local user's login id and name to the fixed page address. The result is what
        // the QR code encodes.
        String url_content = url + "&name=" + UserManage.getInstance().getLocalUser().getLoginResult().getName();
        CreateQRcodeAysncTask task = new CreateQRcodeAysncTask(url_content, null, new CreateQRcodeAysncTask.OnCreateListener() {
            @Override
            public void onSuccess(Bitmap b) {
                // Stores the bitmap in the static field and lets the handler apply it on the main
                // thread. A failed creation leaves the previous bitmap and images unchanged.
                bitmap = b;
                myHandler.sendEmptyMessage(SET_QE_IMG);
            }

            @Override
            public void onError(Throwable e) {

            }
        });
        // Runs on the shared thread pool, so QR generation is not serialized behind other
        // AsyncTasks.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        logUtil.d_3(TAG, "Create DCode finish");
    }

    /**
     * Rebuilds the dot row from scratch, one selector ImageView per page with equal left and right
     * margins, and marks the first dot selected. A count of 0 leaves the row empty.
     */
    private void setPointCount(int count) {
        llay_main_point.removeAllViews();
        for (int i = 0; i < count; i++) {
            ImageView imageView = new ImageView(MainActivity.this);
            imageView.setImageResource(R.drawable.pager_point_item_selector);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = Tool.getDimenWidth(mContext, 10);
            params.rightMargin = Tool.getDimenWidth(mContext, 10);
            llay_main_point.addView(imageView, params);

            setPointPos(0);
        }
    }

    /**
     * Selects exactly the dot at pos. A pos outside 0 to childCount-1 leaves every dot unselected.
     */
    private void setPointPos(int pos) {
        for (int i = 0; i < llay_main_point.getChildCount(); i++) {
            View point = llay_main_point.getChildAt(i);
            if (point != null) {

                if (i == pos) {
                    point.setSelected(true);
                } else {
                    point.setSelected(false);
                }
            }
        }
    }


    private void showNotice(final TvSrcResult.CommonImg notice) {

        String title = notice.getText();
        // Titles longer than 29 characters are cut to their first 30 characters plus an ellipsis.
        // A 40-character title shows 30 characters and "…", while a 29-character title is shown
        // whole.
        if(title.length()>29){
            tv_main_notice.setText(title.substring(0,30)+"…");
        }else{
            tv_main_notice.setText(title);
        }
        rlay_main_notice.setVisibility(View.VISIBLE);
        // Lets the file tile move left onto the notice once it is visible.
        rlay_main_file.setNextFocusLeftId(R.id.rlay_main_notice);

        rlay_main_notice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent in_video=new Intent();
                in_video.putExtra("imgSrc",notice.getImgSrc());
                in_video.setClass(MyApplication.getAppContext(), VideoActivity.class);
                in_video.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MyApplication.getAppContext().startActivity(in_video);
            }
        });

        //预先下载公告图片到缓存
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Prefetches the notice image at 1920x1080 scaled dimensions on a plain
                    // thread. Glide's get() blocks, so VideoActivity can later load the image from
                    // cache; failures are only printed.
                    Glide.with(MyApplication.getAppContext())
                            .load(Tool.getYun2winImg(notice.getImgSrc()))
                            .downloadOnly(Tool.getDimenWidth(mContext, 1920), Tool.getDimenhight(mContext, 1080))
                            .get();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();


    }

    //刷新用户信息
    private void showBindView(UserInfoResult bindUser) {

        //用户昵称刷新
        int status = RelateTVManage.getInstance().getStatus();
        // Status 1 greets the bound user as the main user. Status 0 greets the name held by
        // RelateTVManage as the secondary user. Any other value greets the bound user with no
        // role.
        if (status == 1) {
            tv_main_name.setText("你好，" + bindUser.getName() + "(主)");
        } else if (status == 0) {
            tv_main_name.setText("你好，" + RelateTVManage.getInstance().getBindName() + "(副)");
        } else {  //属于自我通信状态
            tv_main_name.setText("你好，" + bindUser.getName());
        }

        //用户头像刷新  加载头像
        String avatarUrl = bindUser.getAvatarUrl();
        // Loads a 240P thumbnail cropped to a circle, with the default head image as both
        // placeholder and error. Glide.clear first cancels any earlier load into the same view, so
        // an older avatar cannot overwrite this one.
        if (!Tool.isEmpty(avatarUrl)) {
            avatarUrl = Tool.getYun2winImg(avatarUrl);
            logUtil.d_3(TAG, "用户头像:" + avatarUrl);
            Glide.clear(iv_main_head);
            Glide.with(mContext).load(ImageHandler.getThumbnail240P(avatarUrl)).dontAnimate()
                    .placeholder(R.mipmap.head_default).error(R.mipmap.head_default)
                    .transform(new GlideCircleTransform(mContext, true))
                    .into(iv_main_head);

            logUtil.d_3(TAG, "头像的src = " + avatarUrl);
        } else {
            iv_main_head.setImageResource(R.mipmap.head_default);
        }

        // The bound layout replaces the large QR code with the user panel.
        rlay_main_user.setVisibility(View.VISIBLE);
        rlay_main_qrcode_max.setVisibility(View.GONE);

        //个人用户刷新
        String appName = bindUser.getAppName();
        // An empty app name, or that one named app, uses the pager pages stored locally for the
        // user's platform. Any other app name fetches that app's layout from the server.
        if (Tool.isEmpty(appName) || appName.equals("谈吧")) {//展示谈吧样式
            //从本地获取配置信息
            List<UIMangerResult.SrcItem> list = ServiceSrcManage.getInstance().getHomeChangePath(bindUser.getPlatform());
            HomeChangePageAdapter mHomeChangePageAdapter = new HomeChangePageAdapter(mContext, list);
            vpager_main.setAdapter(mHomeChangePageAdapter);
            setPointCount(mHomeChangePageAdapter.getCount());

        } else {//获取SDK的配置
            // The request is keyed by the bound user's app name and platform.
            SDKInfo sdkInfo = new SDKInfo();
            sdkInfo.setAppKey(appName);
            sdkInfo.setPlatform(bindUser.getPlatform());

            MyApplication.getInstance().getmApi().getSdkDataTemplate().getSDKInfo(sdkInfo,
                    new MyCallback<SDKInfoResult>() {

                        @Override
                        public void onSuccess(SDKInfoResult resultObject) {
                            //设置背景
                            String backgImage = resultObject.getBackgroundUrl();
                            if (!Tool.isEmpty(backgImage)) {
                                // Downloads the background to a file named by the MD5 of its URL
                                // under "cotv/image", so the same URL always maps to the same
                                // file, then decodes it with Glide.
                                new DownloadAsyncTask(backgImage, "cotv/image", Tool.urlToMD5(backgImage) + ".jpg",
                                        new DownloadAsyncTask.OnDownCompleteListener() {
                                            @Override
                                            public void onSuccess(String filePath) {
                                                try {
                                                    Glide.with(mContext)
                                                            .load(filePath)
                                                            .asBitmap()
                                                            .into(new SimpleTarget<Bitmap>() {
                                                                @Override
                                                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {

                                                                    // The user may have unbound, for example with Back,
                                                                    // while the download and decode were running. The
                                                                    // background is applied only if someone is still
                                                                    // bound.
                                                                    if (UserManage.getInstance().getBindUser() != null) {
                                                                        BitmapDrawable background = new BitmapDrawable(mContext.getResources(), resource);
                                                                        rlay_main_main.setBackground(background);
                                                                    }
                                                                }
                                                            });
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            @Override
                                            public void onError(Throwable throwable) {

                                            }
                                        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }

                            //设置广告
                            List<String> advers = resultObject.getAdvertisements();
                            // Wraps each advertisement source string in a SrcItem so
                            // HomeChangePageAdapter can page through them like local items.
                            List<UIMangerResult.SrcItem> adverList = new ArrayList<UIMangerResult.SrcItem>();
                            for (int i = 0; i < advers.size(); i++) {
                                UIMangerResult.SrcItem tmp = new UIMangerResult.SrcItem();
                                tmp.setSrc(advers.get(i));
                                adverList.add(tmp);
                            }
                            // When ads exist, the pager and dot count switch to them.
                            if (adverList.size() > 0) {
                                HomeChangePageAdapter mHomeChangePageAdapter = new HomeChangePageAdapter(mContext, adverList);
                                vpager_main.setAdapter(mHomeChangePageAdapter);
                                setPointCount(mHomeChangePageAdapter.getCount());

                            } else {
                                // With no advertisements, the page area is hidden and the change
                                // icon gets its default image.
                                iv_main_change.setImageResource(R.mipmap.main_page_chang_default);
                                rlay_main_page.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onError(MyErrorMessage error) {
                            logUtil.d_3(TAG, "获取SDK的主界面图片数据->失败 " + error.getMessage());
                        }

                        @Override
                        public void onFinish() {

                        }
                    });
        }
    }

    //个人用户刷新
    private void showAssociatorInfo(UserInfoResult bindUser) {
        // A cached associator result is used directly: level above 0 shows the VIP logo, and 0 or
        // less shows the non-VIP logo.
        AssociatorResult associatorResult = bindUser.getAssociatorResult();

        if(associatorResult != null){
            int vip_level = associatorResult.getLevel();
            if(vip_level>0){
                iv_main_vip.setImageResource(R.mipmap.logo_vip);
            }else{
                iv_main_vip.setImageResource(R.mipmap.logo_vip_no);
            }
        }else{
            iv_main_vip.setImageResource(R.mipmap.logo_vip_no);
            // With nothing cached, the non-VIP logo is shown at once and the associator info is
            // fetched with the local user's token for the bound user's id.
            MyApplication.getInstance().getmApi().getCompayServerTemplate().getAssociatorInfo(UserManage.getInstance().getLocalUser().getLoginResult().getToken(), bindUser.getId(), new MyCallback<AssociatorResult>() {
                @Override
                public void onSuccess(AssociatorResult resultObject) {
                    // The result is stored on the bound user, so the next IS_BIND refresh takes
                    // the cached branch. It is ignored if the user unbound before the reply
                    // arrived.
                    if(UserManage.getInstance().getBindUser() != null){
                        UserManage.getInstance().getBindUser().setAssociatorResult(resultObject);
                        int vip_level = resultObject.getLevel();
                        if(vip_level>0){
                            iv_main_vip.setImageResource(R.mipmap.logo_vip);
                        }else{
                            iv_main_vip.setImageResource(R.mipmap.logo_vip_no);
                        }
                    }
                }

                @Override
                public void onError(MyErrorMessage error) {

                }

                @Override
                public void onFinish() {

                }
            });
        }

    }

    //窗口获取焦点改变
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Until the window first loses focus, every focus gain resets the pager to page 0 and
        // moves D-pad focus onto it.
        if (hasFocus == true && isFastShow == true) {
            vpager_main.setCurrentItem(0);
            vpager_main.requestFocus();
        } else {
            // Any focus loss ends the initial-show period for the rest of this activity's life.
            isFastShow = false;
        }
        logUtil.d_3(TAG, "主界面焦点监听" + hasFocus);
    }

    /**
     * 监听事件
     *
     * @param view
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rlay_main_setting:
                Intent in_setting = new Intent(mContext, SettingActivity.class);
                startActivity(in_setting);
                break;

            case R.id.rlay_main_course:
                // The course list is loaded elsewhere through ServiceSrcManage. Until it is
                // available, the tile only shows a wait message.
                if (ServiceSrcManage.getInstance().getCourseList() == null) {
                    Toast.makeText(mContext, "获取数据中,请稍后再试!", Toast.LENGTH_LONG).show();
                } else {
                    Intent in_course = new Intent(mContext, CourseActivity.class);
                    startActivity(in_course);
                }
                break;

            case R.id.rlay_main_file:
                // The file and service tiles both need a logged-in local user; without one they
                // show a network hint instead of opening.
                if (UserManage.getInstance().getLocalUser() == null)
                    Toast.makeText(mContext, "请检查网络", Toast.LENGTH_LONG).show();
                else {
                    Intent in_file = new Intent(mContext, TvFileActivity.class);
                    startActivity(in_file);
                }
                break;

            case R.id.rlay_main_server:
                if (UserManage.getInstance().getLocalUser() == null)
                    Toast.makeText(mContext, "请检查网络", Toast.LENGTH_LONG).show();
                else {

                    Intent in_info = new Intent(mContext, InfoOurActivity.class);
                    startActivity(in_info);
                }

                break;

        }
    }

    //重写返回键
    @Override
    public void onBackPressed() {
        // While a user is bound, Back only unbinds: it records the event, clears the bound user
        // and queues IS_BIND so the unbound layout returns. The app stays open for the next user.
        if(UserManage.getInstance().getBindUser() != null){

            TCAgent.onEvent(MyApplication.getAppContext(), "返回键解绑TV");

            // Must happen before IS_BIND is handled, since that message reads getBindUser to pick
            // the layout.
            UserManage.getInstance().setBindUser(null);
            myHandler.sendEmptyMessage(IS_BIND);
            Toast.makeText(mContext,"用户退出成功,电视可换人使用",Toast.LENGTH_LONG).show();
            return;
        }

        // With isBackRun set, only the application exit runs. Otherwise the IM and browser bridges
        // are shut down first, and then the application exits.
        if (prefManage.getBooleanValueByKey(PrefManage.BooleanKey.isBackRun)) {
            MyApplication.getInstance().exit();
        } else {
            //结束进程之前可以把你程序的注销或者退出代码放在这段代码之前
            ImAidlManage.getInstance().exit();
            BrowserCallback.getInstance().exit();
            MyApplication.getInstance().exit();
        }
    }
}
