/*
 * Drives a TV home screen: a paged image carousel with dot indicators and timed auto-advance, a QR
 * code or a bound user's card, a VIP badge and the device's TV number. Most view updates go
 * through myHandler, which onCreateView registers with HandlerManage so any code holding that
 * registry can post message codes to it; onDestroyView unregisters it and clears its queue.
 * Auto-play is a 7-second delayed message started in onResume, removed in onPause and re-armed on
 * every page selection. When a user is bound, showBindView may replace the carousel adapter with
 * advertisement images fetched from the server or read from local config, and sends a downloaded
 * background to the main activity's handler.
 */
package pritero.co.tv.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pritero.co.base.base.MyApplication;
import pritero.co.base.base.Tool;
import pritero.co.base.base.logUtil;
import pritero.co.base.entities.LocalUser;
import pritero.co.base.httpApi.impl.MyCallback;
import pritero.co.base.httpApi.impl.MyErrorMessage;
import pritero.co.base.httpApi.request.SDKInfo;
import pritero.co.base.httpApi.response.AssociatorResult;
import pritero.co.base.httpApi.response.SDKInfoResult;
import pritero.co.base.httpApi.response.UIMangerResult;
import pritero.co.base.httpApi.response.UserInfoResult;
import pritero.co.base.manage.PrefManage;
import pritero.co.base.manage.UserManage;
import pritero.co.base.task.CreateQRcodeAysncTask;
import pritero.co.base.task.DownloadAsyncTask;
import pritero.co.im.manage.RelateTVManage;
import pritero.co.tv.R;
import pritero.co.tv.manage.HandlerManage;
import pritero.co.tv.manage.ImageHandler;
import pritero.co.tv.manage.ServiceSrcManage;
import pritero.co.tv.ui.activity.TvNameActivity;
import pritero.co.tv.ui.adapter.HomeBaesAdapter;
import pritero.co.tv.ui.adapter.HomeChangePageAdapter;
import pritero.co.tv.ui.adapter.HomePagerAdapter;
import pritero.co.tv.ui.widget.GlideCircleTransform;

public class HomeFragment extends Fragment {

    private final String TAG = getClass().getSimpleName();
    /**
     * Local message codes for myHandler. They share one switch with the numeric codes handled
     * there, so any new code must not collide with 20014, 20018, 20020 or 20021.
     */
    private final static int SET_QE_IMG = 10000;
    private final static int SET_POINT_COUNT = 10001;
    private final static int SET_POINT_POS = 10002;
    private final static int AOTU_PLAY_IMG = 10003;

    // 二维码
    private ImageView iv_homefragment_qrcode;
    // 用户头像
    private ImageView iv_homefragment_head;
    // 用户昵称
    private TextView tv_homefragment_name;
    // 轮播图控制
    private LinearLayout llay_homefragment_point;
    // 轮播图
    private ViewPager vpager_homefragment;
    private int pagerCount = 1;
    // 二维码最大化
    private RelativeLayout rlay_homefragment_qrcode_max;
    // 用户显示
    private RelativeLayout rlay_homefragment_user;
    // 用于保存本地二维码的地址
    private String qrcodePath;
    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreateView; every use in
     * onCreateView depends on that order.
     */
    private Context mContext;
    // 切换图片的Adapter
    private HomePagerAdapter homePagerAdapter;
    // 向左
    private ImageView iv_homefragment_left;
    // 向右
    private ImageView iv_homefragment_right;
    // 切换的标志
    private ImageView iv_homefragment_change;
    // 轮播图的容器
    private RelativeLayout rlay_homefragment_page;
    // VIP 标志
    private ImageView iv_homefragment_vip;
    // TV 家庭号
    private TextView tv_homefragment_number;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The QR image lives in the app's private files directory under a fixed name, so a code
        // written on an earlier run is found again here and by message 20018.
        qrcodePath = mContext.getFilesDir() + "/homeQRcode.jpg";
        // 注册通知
        HandlerManage.getInstance().addHandler(HandlerManage.updateType.homefragment, myHandler);
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        rlay_homefragment_qrcode_max = (RelativeLayout) view.findViewById(R.id.rlay_homefragment_qrcode_max);
        rlay_homefragment_user = (RelativeLayout) view.findViewById(R.id.rlay_homefragment_user);
        llay_homefragment_point = (LinearLayout) view.findViewById(R.id.llay_homefragment_point);
        vpager_homefragment = (ViewPager) view.findViewById(R.id.vpager_homefragment);
        iv_homefragment_qrcode = (ImageView) view.findViewById(R.id.iv_homefragment_qrcode);
        iv_homefragment_head = (ImageView) view.findViewById(R.id.iv_homefragment_head);
        tv_homefragment_name = (TextView) view.findViewById(R.id.tv_homefragment_name);
        iv_homefragment_left = (ImageView) view.findViewById(R.id.iv_homefragment_left);
        iv_homefragment_right = (ImageView) view.findViewById(R.id.iv_homefragment_right);
        iv_homefragment_change = (ImageView) view.findViewById(R.id.iv_homefragment_change);
        rlay_homefragment_page = (RelativeLayout) view.findViewById(R.id.rlay_homefragment_page);
        iv_homefragment_vip = (ImageView) view.findViewById(R.id.iv_homefragment_vip);
        tv_homefragment_number = (TextView) view.findViewById(R.id.tv_homefragment_number);

        // Tapping the TV number opens the screen for naming the TV.
        tv_homefragment_number.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TvNameActivity.class);
                startActivity(intent);
            }
        });

        homePagerAdapter = new HomePagerAdapter(mContext);
        vpager_homefragment.setAdapter(homePagerAdapter);
        // Builds one dot per page of the default adapter; the message is handled after this method
        // returns, when the dot container is already in place.
        myHandler.sendEmptyMessage(SET_POINT_COUNT);
        vpager_homefragment.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Forces a redraw of the whole window on each scroll step, not only of the pager.
                vpager_homefragment.getRootView().invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                // A page change, by remote or by auto-play, moves the selected dot and restarts
                // the 7-second countdown, so a manual move delays the next automatic one.
                myHandler.sendEmptyMessage(SET_POINT_POS);
                myHandler.removeMessages(AOTU_PLAY_IMG);
                myHandler.sendEmptyMessageDelayed(AOTU_PLAY_IMG, 7 * 1000);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        vpager_homefragment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When the pager has focus from the remote, both arrow icons switch to their
                // highlighted versions; they revert when focus leaves.
                if (hasFocus) {
                    iv_homefragment_left.setImageResource(R.mipmap.home_left_select);
                    iv_homefragment_right.setImageResource(R.mipmap.home_right_select);
                } else {
                    iv_homefragment_left.setImageResource(R.mipmap.home_left_no);
                    iv_homefragment_right.setImageResource(R.mipmap.home_right_no);
                }
            }
        });
        vpager_homefragment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = vpager_homefragment.getCurrentItem();
                // Every adapter set on this pager, the default one or an advertisement adapter,
                // must be a HomeBaesAdapter, or this cast throws; the click is forwarded with the
                // current page index.
                HomeBaesAdapter adapter = (HomeBaesAdapter) vpager_homefragment.getAdapter();
                adapter.onClickItem(pos);
            }
        });

        File file = new File(qrcodePath);
        if (file.exists()) {
            // Skips Glide's disk cache, so the image always comes from the file on disk rather
            // than a cached copy of an earlier file at the same path.
            Glide.with(mContext)
                    .load(file)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(iv_homefragment_qrcode);
            // A stored QR code means setup already happened, so the bound-user or QR-only layout
            // is chosen right away.
            myHandler.sendEmptyMessage(20014);
        }

        // Drops any auto-advance queued while building the views, for example by an early page
        // selection, so onResume starts the only timer.
        myHandler.removeMessages(AOTU_PLAY_IMG);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the first auto-advance tick; later ticks are queued from onPageSelected.
        myHandler.sendEmptyMessageDelayed(AOTU_PLAY_IMG, 7 * 1000);
        showTVNumber();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops auto-play while the fragment is not in the foreground; onResume starts it again.
        myHandler.removeMessages(AOTU_PLAY_IMG);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Passing null removes every queued message and callback of myHandler, so no delayed tick
        // or refresh reaches views after they are destroyed.
        myHandler.removeCallbacksAndMessages(null);
        HandlerManage.getInstance().removeHandler(HandlerManage.updateType.homefragment);
    }

    private Handler myHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Generates a QR code only when no file exists at qrcodePath, so repeated messages
                // do not rebuild a code already stored.
                case 20018:
                    // 本地没有二维码时重新生成
                    File file = new File(qrcodePath);
                    if (!file.exists()) {
                        createQRcode();
                    }
                    break;
                case SET_QE_IMG:
                    // The bitmap arrives from createQRcode's task through myHandler, so the
                    // ImageView is set from the handler's looper thread.
                    Bitmap bitmap = (Bitmap) msg.obj;
                    if (bitmap != null) {
                        iv_homefragment_qrcode.setImageBitmap(bitmap);
                    }
                    break;
                case SET_POINT_COUNT:
                    int count = vpager_homefragment.getAdapter().getCount();
                    if (count > -1) {
                        setPointCount(count);
                    }
                    break;
                case SET_POINT_POS:
                    int pos = vpager_homefragment.getCurrentItem();
                    // Guards against a page index with no matching dot, for example when a new
                    // adapter is set before its dots are rebuilt.
                    if (pos > -1 && pos < llay_homefragment_point.getChildCount()) {
                        setPointPos(pos);
                    }
                    break;
                case 20014:
                    // 显示绑定用户，未绑定时显示二维码
                    UserInfoResult user = UserManage.getInstance().getBindUser();
                    // A bound user gets the user card, VIP badge and possibly an advertisement
                    // carousel. Otherwise the large QR layout is shown, the default carousel
                    // adapter is restored with fresh dots, the change icon is hidden and the main
                    // activity's handler, if registered, receives message 20019.
                    if (user != null) {
                        showBindView(user);
                        showAssociatorInfo(user);
                    } else {
                        rlay_homefragment_user.setVisibility(View.GONE);
                        rlay_homefragment_qrcode_max.setVisibility(View.VISIBLE);
                        vpager_homefragment.setAdapter(homePagerAdapter);
                        myHandler.sendEmptyMessage(SET_POINT_COUNT);
                        rlay_homefragment_page.setVisibility(View.VISIBLE);
                        iv_homefragment_change.setVisibility(View.GONE);
                        Handler handler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.mainActivity);
                        if (handler != null) {
                            handler.sendEmptyMessage(20019);
                        }
                    }
                    break;
                case AOTU_PLAY_IMG:
                    if (homePagerAdapter != null) {
                        int currentItem = vpager_homefragment.getCurrentItem();
                        // Example with three pages: 0→1→2 animated, then 2→0 without animation.
                        // The next tick is queued only by onPageSelected. With one page, selecting
                        // page 0 again selects nothing new, so auto-play stops. The count is the
                        // pager's own adapter's: a bound user's ads may have replaced the default.
                        if (currentItem == (vpager_homefragment.getAdapter().getCount() - 1)) {
                            vpager_homefragment.setCurrentItem(0, false);
                        } else {
                            vpager_homefragment.setCurrentItem((currentItem + 1), true);
                        }

                        myHandler.sendEmptyMessage(SET_POINT_POS);
                    }
                    break;
                case 20020:
                    rfereshData();
                    break;
                case 20021:
                    showTVNumber();
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well after this
            // callback.
            return false;
        }
    });

    /**
     * Reloads the default adapter's data and rebuilds the dots to match its new page count; does
     * nothing before onCreateView has created the adapter.
     */
    private void rfereshData() {
        if (homePagerAdapter != null) {
            homePagerAdapter.getShowData();
            homePagerAdapter.notifyDataSetChanged();
            myHandler.sendEmptyMessage(SET_POINT_COUNT);
        }
    }

    /**
     * Rebuilds the dot row from scratch, so calling it again after an adapter change leaves no
     * stale dots. A count of zero leaves the row empty. Each dot gets a 10-unit margin on both
     * sides through Tool.getDimenWidth, and each added dot queues a selection refresh that runs
     * once the loop has finished.
     */
    private void setPointCount(int count) {
        llay_homefragment_point.removeAllViews();
        ImageView view;
        for (int i = 0; i < count; i++) {
            view = new ImageView(mContext);
            view.setBackgroundResource(R.drawable.pager_point_item_selector);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = Tool.getDimenWidth(mContext, 10);
            params.rightMargin = Tool.getDimenWidth(mContext, 10);
            llay_homefragment_point.addView(view, params);
            myHandler.sendEmptyMessage(SET_POINT_POS);
        }

    }

    /**
     * Exactly the dot at pos is selected and all others are cleared, and the selector drawable
     * shows the state.
     */
    private void setPointPos(int pos) {
        View view;
        for (int j = 0; j < llay_homefragment_point.getChildCount(); j++) {
            view = llay_homefragment_point.getChildAt(j);
            if (view != null) {
                if (j == pos) {
                    view.setSelected(true);
                } else {
                    view.setSelected(false);
                }
            }
        }
    }

    /**
     * Builds the QR payload and renders it off the main thread. The bound flag is "1" when
     * UserManage has a bound user and "0" otherwise, and the local login's id and name are placed
     * in the payload. This needs a local user with a login result, since both are read without
     * checks.
     */
    private void createQRcode() {
        logUtil.d_3(TAG, "Create DCode start");

        String backValue;
        if (UserManage.getInstance().getBindUser() != null) {
            backValue = "1";
        } else {
            backValue = "0";
        }

        String url = "http://portal.example/myfiles/?hash=#/tv/"
                + UserManage.getInstance().getLocalUser().getLoginResult().getId()
                + "/" + backValue + "/index.html";

        String qrkey = url + "&name=" + UserManage.getInstance().getLocalUser().getLoginResult().getName();

        // The task gets qrcodePath with the payload; on success the bitmap is sent as SET_QE_IMG,
        // and an error leaves the current QR image unchanged.
        new CreateQRcodeAysncTask(qrkey, qrcodePath, new CreateQRcodeAysncTask.OnCreateListener() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                if (bitmap != null) {
                    myHandler.obtainMessage(SET_QE_IMG, bitmap).sendToTarget();
                    logUtil.d_3(TAG, "set DCode image");
                }
            }

            @Override
            public void onError(Throwable e) {

            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fills the user card and chooses the carousel source for a bound user. The greeting depends
     * on RelateTVManage's status: 0 uses the stored bind name with one marker, 1 the user's name
     * with another, and any other value the user's name alone.
     */
    private void showBindView(UserInfoResult user) {
        // 设置显示的名称
        String showName = "";
        int statu = RelateTVManage.getInstance().getStatus();
        if (statu == 0) {
            String bindName = RelateTVManage.getInstance().getBindName();
            showName = "您好，" + bindName + "(副)";
        } else if (statu == 1) {
            showName = "您好，" + user.getName() + "(主)";
        } else {
            showName = "您好，" + user.getName();
        }
        tv_homefragment_name.setText(showName);
        // 设置显示的头像
        String headSrc = user.getAvatarUrl();
        // With no avatar URL the default head is shown; otherwise the URL is passed through
        // Tool.getYun2winImg, and a 240P thumbnail is loaded as a circle with the default head as
        // placeholder and error image.
        if (!Tool.isEmpty(headSrc)) {
            headSrc = Tool.getYun2winImg(headSrc);
            logUtil.d_3(TAG, "用户头像:" + headSrc);
            // Cancels any earlier Glide request on this view, so an older avatar load cannot
            // finish after this one and overwrite it.
            Glide.clear(iv_homefragment_head);
            Glide.with(mContext)
                    .load(ImageHandler.getThumbnail240P(headSrc))
                    .dontAnimate()
                    .placeholder(R.mipmap.head_default)
                    .error(R.mipmap.head_default)
                    .transform(new GlideCircleTransform(mContext, false))
                    .into(iv_homefragment_head);
            logUtil.d_3(TAG, "头像的src = " + headSrc);
        } else {
            iv_homefragment_head.setImageResource(R.mipmap.head_default);
        }

        // 设置显示的背景图片
        rlay_homefragment_user.setVisibility(View.VISIBLE);
        rlay_homefragment_qrcode_max.setVisibility(View.GONE);
        final String associatorName = user.getAppName();
        // 如果为空，或者是谈吧，就用本地的配置
        if (!Tool.isEmpty(associatorName) && !associatorName.equals("谈吧")) {
            SDKInfo info = new SDKInfo();
            info.setAppKey(associatorName);
            info.setPlatform(user.getPlatform());
            MyApplication.getInstance().getmApi().getSdkDataTemplate().getSDKInfo(info, new MyCallback<SDKInfoResult>() {
                @Override
                public void onSuccess(SDKInfoResult result) {
                    String bUrl = result.getBackgroundUrl();
                    if (!Tool.isEmpty(bUrl)) {
                        // The file name is the MD5 of the URL plus ".jpg", so the same background
                        // URL always maps to the same file under "cotv/image".
                        String bFileName = Tool.urlToMD5(bUrl) + ".jpg";
                        // 设置主页背景图
                        DownloadAsyncTask downloadAsyncTask = new DownloadAsyncTask(bUrl,
                                "cotv/image", bFileName,
                                new DownloadAsyncTask.OnDownCompleteListener() {
                                    @Override
                                    public void onSuccess(String path) {
                                        try {
                                            Glide.with(mContext).load(path)
                                                    .asBitmap().into(new SimpleTarget<Bitmap>() {
                                                @Override
                                                public void onResourceReady(Bitmap resource,
                                                                            GlideAnimation<? super Bitmap> glideAnimation) {
                                                    // The download may finish after unbinding, so the
                                                    // background is passed on only while a bound user
                                                    // still exists, and only if the main activity's
                                                    // handler is registered.
                                                    if (UserManage.getInstance().getBindUser() != null) {
                                                        BitmapDrawable bitmapDrawable = new BitmapDrawable(mContext.getResources(), resource);
                                                        Handler handler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.mainActivity);
                                                        if (handler != null) {
                                                            handler.sendEmptyMessage(20019);
                                                            // The drawable wraps the decoded bitmap with the
                                                            // context's resources, so the main activity can use
                                                            // it directly as a drawable.
                                                            handler.obtainMessage(20019, bitmapDrawable).sendToTarget();
                                                        }
                                                    }
                                                }
                                            });
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable e) {

                                    }
                                });
                        downloadAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    // 设置主页切换图
                    List<String> srcList = result.getAdvertisements();
                    // Each advertisement URL becomes one SrcItem; three URLs make a three-page
                    // carousel with three dots.
                    List<UIMangerResult.SrcItem> list = new ArrayList<>();
                    for (int i = 0; i < srcList.size(); i++) {
                        UIMangerResult.SrcItem item = new UIMangerResult.SrcItem();
                        item.setSrc(srcList.get(i));
                        list.add(item);
                    }

                    // With no advertisements the carousel container is hidden and the change icon
                    // gets its default image; the pager keeps whatever adapter it had.
                    if (list.size() > 0) {
                        HomeChangePageAdapter adapter = new HomeChangePageAdapter(mContext, list);
                        vpager_homefragment.setAdapter(adapter);
                        myHandler.sendEmptyMessage(SET_POINT_COUNT);
                    } else {
                        iv_homefragment_change.setImageResource(R.mipmap.main_page_chang_default);
                        rlay_homefragment_page.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onError(MyErrorMessage e) {
                    // On failure the user card stays visible and the carousel is left as it was.
                    logUtil.d_3(TAG, "获取SDK的主界面图片数据->失败 " + e.getMessage());
                }

                @Override
                public void onFinish() {

                }
            });
        } else {
            List<UIMangerResult.SrcItem> srcs = ServiceSrcManage.getInstance().getHomeChangePath(user.getPlatform());
            HomeChangePageAdapter adapter = new HomeChangePageAdapter(mContext, srcs);
            vpager_homefragment.setAdapter(adapter);
            myHandler.sendEmptyMessage(SET_POINT_COUNT);
        }
    }

    /**
     * Sets the VIP badge from the level already stored on the user: a level above 0 shows the VIP
     * logo and 0 or less the plain one. With nothing stored, the plain badge is shown at once and
     * the level is fetched using the local login's token and the bound user's id.
     */
    private void showAssociatorInfo(UserInfoResult user) {
        // 设置显示vip标志，没有的话就网上查。
        AssociatorResult associatorResult = user.getAssociatorResult();
        if (associatorResult != null) {
            if (associatorResult.getLevel() > 0) {
                iv_homefragment_vip.setImageResource(R.mipmap.logo_vip);
            } else {
                iv_homefragment_vip.setImageResource(R.mipmap.logo_vip_no);
            }
        } else {
            iv_homefragment_vip.setImageResource(R.mipmap.logo_vip_no);
            // 查询会员信息
            MyApplication.getInstance().getmApi().getCompayServerTemplate().getAssociatorInfo(
                    UserManage.getInstance().getLocalUser().getLoginResult().getToken(), user.getId(), new MyCallback<AssociatorResult>() {
                        @Override
                        public void onSuccess(AssociatorResult result) {
                            // The result is stored on whatever user is bound when the reply
                            // arrives, so the next call can use it without another request;
                            // nothing changes if the user was unbound meanwhile.
                            if (UserManage.getInstance().getBindUser() != null) {
                                UserManage.getInstance().getBindUser().setAssociatorResult(result);
                                if (result.getLevel() > 0) {
                                    iv_homefragment_vip.setImageResource(R.mipmap.logo_vip);
                                } else {
                                    iv_homefragment_vip.setImageResource(R.mipmap.logo_vip_no);
                                }
                            }
                        }

                        @Override
                        public void onError(MyErrorMessage e) {

                        }

                        @Override
                        public void onFinish() {

                        }
                    });
        }
    }

    /**
     * Shows the TV number from preferences, followed by the login name in brackets when one
     * exists: number 123 and name A give the prefix then "123(A)". With no stored number the
     * view's visibility is left as it was, and with no local user it becomes visible but its text
     * is not set.
     */
    private void showTVNumber() {
        // 从sp中取出机顶盒号
        String tvNumber = MyApplication.getInstance().getPrefManage().getStringValueByKey(PrefManage.StringKey.tvNumber);
        if (!Tool.isEmpty(tvNumber)) {
            tv_homefragment_number.setVisibility(View.VISIBLE);
            LocalUser user = UserManage.getInstance().getLocalUser();
            if (user != null) {
                String name = user.getLoginResult().getName();
                String msg = "电视号:" + tvNumber;
                if (!Tool.isEmpty(name)) {
                    msg = msg + "(" + name + ")";
                }
                tv_homefragment_number.setText(msg);
            }

        }
    }

}
