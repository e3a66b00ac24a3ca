/*
 * The main TV screen, with a side menu that picks the page shown in a pager that cannot be swiped.
 * One Handler is registered with HandlerManage under mainActivity, and other code uses it to post
 * updates for this screen. It updates the IM connection banner, background, logo, notice, menu and
 * new-file dot. onCreate binds the views, adds a floating status label through the window manager,
 * starts a login poll and draws the logo, notice and menu from ServiceSrcManage's cached UI
 * config. Once a local user exists, the poll fetches the TV number and asks the server for new
 * files, and that answer comes back to the same Handler as message 20015.
 */
package pritero.co.tv.ui.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tendcloud.tenddata.TCAgent;

import pritero.co.base.base.MyApplication;
import pritero.co.base.base.Tool;
import pritero.co.base.base.logUtil;
import pritero.co.base.entities.ContactsInfo;
import pritero.co.base.httpApi.impl.MyCallback;
import pritero.co.base.httpApi.impl.MyErrorMessage;
import pritero.co.base.httpApi.response.UIMangerResult;
import pritero.co.base.httpApi.response.UserFileResult;
import pritero.co.base.manage.PrefManage;
import pritero.co.base.manage.UserManage;
import pritero.co.tv.R;
import pritero.co.tv.aidl.BrowserCallback;
import pritero.co.tv.aidl.ImAidlManage;
import pritero.co.tv.manage.CallManage;
import pritero.co.tv.manage.ContactsManage;
import pritero.co.tv.manage.HandlerManage;
import pritero.co.tv.manage.ServiceSrcManage;
import pritero.co.tv.manage.TvFileManage;
import pritero.co.tv.manage.UpdateManager;
import pritero.co.tv.ui.adapter.Main2PagerAdapter;
import pritero.co.tv.ui.widget.BarMenuView;
import pritero.co.tv.ui.widget.NoScrollViewPager;

/**
 * 页面主模版--有侧边菜单
 */
public class Main2Activity extends AppCompatActivity {
    /**
     * The runtime simple class name, so subclasses log under their own name.
     */
    private String TAG = this.getClass().getSimpleName();
    private Context mContext;
    private BarMenuView mbv_main2_menu;//侧滑菜单
    private NoScrollViewPager vp_main2_menu;//主要内容展示区
    private Main2PagerAdapter main2PagerAdapter;//内容展示区的适配器
    private ImageView iv_main2_file_point;
    private RelativeLayout rlay_main2;//页面背景
    private RelativeLayout rlay_main2_notice;//通知布局
    private TextView tv_main2_notice;//通知文本
    private TextView tv_main2_notice_click;//通知点击跳转
    private ImageView iv_app_logo;//产品logo

    /**
     * This message code for the login poll is kept apart from the other what values handled below.
     */
    private static final int IS_LOGIN = 10001;

    /**
     * The handler is built during construction, so it runs on the main thread and may touch views
     * directly; every case below relies on that.
     */
    private Handler myHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case IS_LOGIN://判断是否登录
                    // Without a local user the message re-posts itself one second later, so the
                    // poll repeats until login finishes; everything after this branch runs once
                    // per check that finds a user.
                    if (UserManage.getInstance().getLocalUser() == null) {
                        myHandler.sendEmptyMessageDelayed(IS_LOGIN, 1000);
                    } else {
                        // net_view stays null if addNetFloatView failed before creating it, so
                        // every banner update checks for null first.
                        if (net_view != null) {
                            if (ImAidlManage.getInstance().isConnect()) {
                                net_view.setVisibility(View.INVISIBLE);
                            } else {
                                net_view.setVisibility(View.VISIBLE);
                                net_view.setText("IM启动连接中，请等候...");
                            }
                        }

                        // The fragments may not have registered their handlers yet, so each lookup
                        // is null-checked and the message is simply skipped when absent.
                        Handler fHandler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.homefragment);
                        if (fHandler != null) fHandler.sendEmptyMessage(20018);//首页子设备显示串数据

                        Handler cHandler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.contactFragment);
                        if (cHandler != null) cHandler.sendEmptyMessage(20020);//通信录好友显示更新网络状态

                        //获取电视号
                        getTVNumber();

                        //获取文件是否有更新
                        getFileAddState();

                        //更新首页数据选择资源
                        ServiceSrcManage.getInstance().updataImage();
                        //更新文件菜单栏数据
                        TvFileManage.getInstance().updataServiceData();
                    }
                    break;
                case 1://Im连接错误，无网络
                    if (net_view != null) {
                        net_view.setVisibility(View.VISIBLE);
                        net_view.setText("IM连接失败，没有网络");
                    }
                    break;
                case 2://IM正在启动
                    if (net_view != null) {
                        net_view.setVisibility(View.VISIBLE);
                        net_view.setText("IM正在连接中，请等候");
                    }
                    break;
                case 3://Im连接成功
                    if (net_view != null) net_view.setVisibility(View.INVISIBLE);
                    break;

                case 20019://加载Drawable
                    // The sender supplies the background in msg.obj; a null drawable falls back to
                    // the bundled background image.
                    Drawable drawable = (Drawable) msg.obj;
                    if (drawable != null) {
                        rlay_main2.setBackground(drawable);
                    } else {
                        rlay_main2.setBackgroundResource(R.mipmap.main2_bg);
                    }
                    break;

                case 20033://菜单数据的更新
                    rfereshEmall();
                    break;
                case 20031://logo的更新
                    rfereshLogo();
                    break;
                case 20032://通知的更新
                    rfereshNotice();
                    break;
                case 20015://文件菜单状态的更新
                    // msg.obj must hold a Boolean, and both senders in this class pass one through
                    // obtainMessage. True refreshes the file data and lights the dot, while false
                    // always clears it.
                    boolean isSHow = (boolean) (msg.obj);
                    if (isSHow) {
                        TvFileManage.getInstance().updataServiceData();
                        // No dot is lit while the files page is already showing, because the user
                        // is looking at the new files.
                        if (!main2PagerAdapter.getPageTitle(vp_main2_menu.getCurrentItem()).equals("文件")) {
                            mbv_main2_menu.setNewFilePointState(true);
                        }
                    } else {
                        mbv_main2_menu.setNewFilePointState(false);
                    }
                    break;
            }
            // Returning false also lets Handler.handleMessage run, which this class does not
            // override.
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application keeps this activity in its list, so that MyApplication.exit can close it
        // along with the rest.
        MyApplication.getInstance().addActivity(this);
        logUtil.d_2(TAG, "onCreate");
        setContentView(R.layout.activity_main2);
        mContext = this;
        //初始化Handler
        HandlerManage.getInstance().addHandler(HandlerManage.updateType.mainActivity, myHandler); //Handler在这里面去更新

        mbv_main2_menu = (BarMenuView) findViewById(R.id.mbv_main2_menu);
        vp_main2_menu = (NoScrollViewPager) findViewById(R.id.vp_main2_menu);
        iv_main2_file_point = (ImageView) findViewById(R.id.iv_main2_file_point);
        rlay_main2 = (RelativeLayout) findViewById(R.id.rlay_main2);
        rlay_main2_notice = (RelativeLayout) findViewById(R.id.rlay_main2_notice);
        tv_main2_notice_click = (TextView) findViewById(R.id.tv_main2_notice_click);
        tv_main2_notice = (TextView) findViewById(R.id.tv_main2_notice);
        iv_app_logo = (ImageView) findViewById(R.id.iv_app_logo);
        // Menu selection drives the pager page, and the notice bar is shown only on the first page
        // when the notice text is not empty.
        mbv_main2_menu.setItemSelectListener(new BarMenuView.OnItemSelectListener() {
            @Override
            public void onItemSelect(int index) {
                vp_main2_menu.setCurrentItem(index);
                if (index == 0 && !Tool.isEmpty((String) tv_main2_notice.getText())) {
                    rlay_main2_notice.setVisibility(View.VISIBLE);
                } else {
                    rlay_main2_notice.setVisibility(View.GONE);
                }
                if (main2PagerAdapter != null) {
                    String tagName = main2PagerAdapter.getPageTitle(index).toString();
                    // Opening the files page posts 20015 with false, which clears the new-file
                    // dot.
                    if (tagName.equals("文件")) {
                        myHandler.obtainMessage(20015, false).sendToTarget();
                    }
                }

            }
        });
        // The adapter must exist before rfereshEmall and the 20015 case run, since both call into
        // it.
        main2PagerAdapter = new Main2PagerAdapter(getSupportFragmentManager());
        vp_main2_menu.setAdapter(main2PagerAdapter);

        //添加悬浮窗显示网络状态
        addNetFloatView();

        //判断登录
        myHandler.sendEmptyMessage(IS_LOGIN);
        // The menu takes focus first, so the remote's keys start in the side menu.
        mbv_main2_menu.initFocus();
        //初始化内容显示区的第一页
        if (vp_main2_menu.getChildCount() > 0) {
            vp_main2_menu.setCurrentItem(0);
        }

        // These read ServiceSrcManage's cached config, which may still be null here; each method
        // then falls back to hiding or defaults, and later updates arrive as 20031, 20032 and
        // 20033.
        rfereshLogo();
        rfereshNotice();
        rfereshEmall();//更新菜单及内容区的显示

        //自动检测新版本
        if (MyApplication.getInstance().getPrefManage().getBooleanValueByKey(PrefManage.BooleanKey.isAotoUpdate)) {
            UpdateManager.getInstance().checkAppUpdate(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        logUtil.d_2(TAG, "onResume");

    }

    @Override
    public void onBackPressed() {
        // Back works in stages. From the content area it first moves focus to the menu, and only a
        // press while the menu has focus unbinds or exits.
        if (mbv_main2_menu.hasFocus()) {
            // With a bound user, back only unbinds that user and tells the home fragment (20014)
            // to refresh the login display; the app keeps running.
            if (UserManage.getInstance().getBindUser() != null) {
                TCAgent.onEvent(MyApplication.getAppContext(), "返回键解绑TV");
                UserManage.getInstance().setBindUser(null);
                Handler homeHandler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.homefragment);
                if (homeHandler != null) homeHandler.sendEmptyMessage(20014);//标识用户退出，去更新用户的登录信息
                Toast.makeText(mContext, "用户退出成功,电视可换人使用", Toast.LENGTH_LONG).show();
            } else {
                //结束通话
                CallManage.getInstance().onDesty();

                //判断是否后台服务运行
                if (MyApplication.getInstance().getPrefManage().getBooleanValueByKey(PrefManage.BooleanKey.isBackRun)) {
                    MyApplication.getInstance().exit();
                } else {
                    //停止IM服务
                    ImAidlManage.getInstance().exit();

                    //停止浏览器连接
                    BrowserCallback.getInstance().exit();

                    MyApplication.getInstance().exit();
                }
            }
        } else {
            mbv_main2_menu.requestFocus();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This unregisters the handler, so other code looking up mainActivity no longer reaches
        // this destroyed screen.
        HandlerManage.getInstance().removeHandler(HandlerManage.updateType.mainActivity);
        // The float view sits in the application's window manager, so it outlives this screen
        // unless removed here.
        if (net_view != null && net_view.getParent() != null) {
            wm.removeView(net_view);
        }
    }

    //logo的更新
    private void rfereshLogo() {
        // The logo is shown only when the config has a non-empty logo src; otherwise the view is
        // hidden, though the default image is still set.
        UIMangerResult uiMangerResult = ServiceSrcManage.getInstance().getUiMangerResult();
        if (uiMangerResult != null && uiMangerResult.getLogo() != null && !Tool.isEmpty(uiMangerResult.getLogo().getSrc())) {
            iv_app_logo.setVisibility(View.VISIBLE);
            // The src is passed through Tool.getYun2winImg before loading; SOURCE caches the
            // downloaded original on disk, and dontAnimate stops the fade on swap.
            Glide.with(mContext).load(Tool.getYun2winImg(uiMangerResult.getLogo().getSrc())).diskCacheStrategy(DiskCacheStrategy.SOURCE).dontAnimate().into(iv_app_logo);
        } else {
            iv_app_logo.setVisibility(View.GONE);
            iv_app_logo.setImageResource(R.mipmap.logo);
        }
    }

    //通知的更新
    private void rfereshNotice() {
        UIMangerResult uiMangerResult = ServiceSrcManage.getInstance().getUiMangerResult();
        if (uiMangerResult != null && uiMangerResult.getNotice() != null) {
            final UIMangerResult.SrcItem srcItem = uiMangerResult.getNotice();
            //通知
            if (!Tool.isEmpty(srcItem.getText())) {
                tv_main2_notice.setVisibility(View.VISIBLE);
                // Text over 29 characters is cut. For example, a 40-character notice shows its
                // first 29 characters plus "…", which is 30 in all; text of exactly 29 characters
                // shows whole.
                if (srcItem.getText().length() > 29) {
                    tv_main2_notice.setText(srcItem.getText().substring(0, 29) + "…");
                } else {
                    tv_main2_notice.setText(srcItem.getText());
                }
            } else {
                tv_main2_notice.setVisibility(View.GONE);
            }
            //通知超链接
            if (!Tool.isEmpty(srcItem.getLink())) {
                tv_main2_notice_click.setVisibility(View.VISIBLE);
                // The click re-reads the notice from ServiceSrcManage at click time, so it opens
                // the latest config's link rather than the captured srcItem.
                rlay_main2_notice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ServiceSrcManage.getInstance().openLink(mContext, ServiceSrcManage.getInstance().getUiMangerResult().getNotice());
                    }
                });
            } else {
                tv_main2_notice_click.setVisibility(View.GONE);
                rlay_main2_notice.setOnClickListener(null);
            }
            //判断显示
            if (vp_main2_menu.getCurrentItem() == 0) {
                rlay_main2_notice.setVisibility(View.VISIBLE);
            }
        } else {
            rlay_main2_notice.setVisibility(View.GONE);
        }
    }

    //菜单及内容区的更新
    private void rfereshEmall() {
        // The menu and pager are refreshed together, so the menu items and pages stay in step.
        mbv_main2_menu.rfereshUI();//UI更新
        main2PagerAdapter.rfereshUI();//UI更新
    }

    /**
     * Both are set by addNetFloatView and used by the handler and onDestroy.
     */
    private TextView net_view;
    private WindowManager wm;

    private void addNetFloatView() {
        try {
            // The application context is used so the label is not tied to this activity's window.
            // TYPE_TOAST lets it be added without an activity token, and FLAG_NOT_FOCUSABLE keeps
            // remote keys going to the activity.
            wm = (WindowManager) MyApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
            net_view = new TextView(MyApplication.getAppContext());
            LayoutParams params = new LayoutParams();
            params.type = LayoutParams.TYPE_TOAST;
            params.flags |= LayoutParams.FLAG_NOT_FOCUSABLE;

            params.format = PixelFormat.TRANSLUCENT;
            // With right and bottom gravity, x and y are offsets in from the right and bottom
            // edges.
            params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            params.x = Tool.getDimenWidth(mContext, 80);
            params.y = Tool.getDimenhight(mContext, 50);
            params.width = LayoutParams.WRAP_CONTENT;
            params.height = LayoutParams.WRAP_CONTENT;
            net_view.setBackgroundResource(R.drawable.textview_float_bg);
            // An alpha of 100 out of 255 makes the background translucent while the white text
            // stays opaque.
            net_view.getBackground().setAlpha(100);
            net_view.setPadding(20, 5, 20, 5);
            net_view.setGravity(Gravity.CENTER);
            net_view.setText("连接服务器中...");
            net_view.setTextColor(Color.parseColor("#FFFFFF"));
            net_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.getDimenWidth(mContext, 40));
            // If addView throws, the exception is only printed and net_view exists without a
            // parent; the handler still sets its text, and onDestroy skips removal because
            // getParent is null.
            wm.addView(net_view, params);
            net_view.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //获取文件状态
    private void getFileAddState() {
        // Any exception while building the request, such as a missing login result, is printed and
        // the file check is skipped for this round.
        try {
            //获取本地时间
            String updataTime = MyApplication.getInstance().getPrefManage().getStringValueByKey(PrefManage.StringKey.fileUpdataTime);

            if (Tool.isEmpty(updataTime) || !UserManage.getInstance().getLocalUser().getLoginResult().getId()
                    .equals(MyApplication.getInstance().getPrefManage().getStringValueByKey(PrefManage.StringKey.fileUpdataUser))) {
                // With no saved time, or one saved for another user, the earliest default is used,
                // so all files on the server count as new.
                updataTime = "1990-01-01 00:00:00";
            }

            // The call sends the token, the user id, 1000 and the cut-off time. Errors and
            // completion are ignored, so a failed request leaves the dot as it was.
            MyApplication.getInstance().getmApi().getDataTemplate().getUserFiles(
                    UserManage.getInstance().getLocalUser().getLoginResult().getToken(),
                    UserManage.getInstance().getLocalUser().getLoginResult().getId(),
                    1000,
                    updataTime,
                    new MyCallback<UserFileResult>() {
                        @Override
                        public void onSuccess(UserFileResult result) {
                            // A count above zero posts 20015 with true, lighting the dot unless
                            // the files page is open.
                            if (result.getTotal_count() > 0) {
                                myHandler.obtainMessage(20015, true).sendToTarget();
                            }
                        }

                        @Override
                        public void onError(MyErrorMessage message) {

                        }

                        @Override
                        public void onFinish() {

                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取当前设备的电视号
     */
    private void getTVNumber() {
        // The TV number is cached in preferences; only an empty cache triggers a lookup, and only
        // a non-empty answer is stored.
        if (Tool.isEmpty(MyApplication.getInstance().getPrefManage().getStringValueByKey(PrefManage.StringKey.tvNumber))) {
            ContactsManage.getInstance().getUserNumber(UserManage.getInstance().getLocalUser().getLoginResult().getId(), new ContactsManage.OnGetListener() {
                @Override
                public void onSuccess(ContactsInfo info) {
                    String tvNumber = info.getTvNumber();
                    if (!Tool.isEmpty(tvNumber)) {
                        //保存本地
                        MyApplication.getInstance().getPrefManage().setStringValueByKey(PrefManage.StringKey.tvNumber, tvNumber);
                        //通知显示
                        noticeShowNumber();
                    }
                }
            });
        } else {
            //通知显示
            noticeShowNumber();
        }
    }

    /**
     * 通知显示Number
     */
    private void noticeShowNumber() {
        // The home fragment gets 20021 and the call fragment gets 20022, each only if it is
        // registered, so both can show the stored number.
        Handler fHandler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.homefragment);
        if (fHandler != null) fHandler.sendEmptyMessage(20021);
        Handler callHandler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.callFragment);
        if (callHandler != null) callHandler.sendEmptyMessage(20022);
    }
}
