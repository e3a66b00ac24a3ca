/*
 * Drives a TV settings screen. onCreateView inflates the layout, wires each row to D-pad and click
 * handlers, and renders stored boolean preferences as on/off labels. Each toggle row flips a
 * PrefManage flag, updates its label and logs a TCAgent event on every left or right press.
 * myHandler is the single message hub: it opens the pay dialog, writes the balance text and, on
 * code 20020, reloads the user name and balance. It is registered with HandlerManage from
 * onCreateView until onDestroyView, and both onResume and cancelling the pay dialog send 20020, so
 * the shown data is reloaded on each return to the screen.
 */
package pritero.co.tv.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tendcloud.tenddata.TCAgent;

import pritero.co.base.base.MyApplication;
import pritero.co.base.base.Tool;
import pritero.co.base.entities.LocalUser;
import pritero.co.base.httpApi.impl.MyCallback;
import pritero.co.base.httpApi.impl.MyErrorMessage;
import pritero.co.base.httpApi.response.UserFareResult;
import pritero.co.base.manage.PrefManage;
import pritero.co.base.manage.UserManage;
import pritero.co.tv.R;
import pritero.co.tv.manage.HandlerManage;
import pritero.co.tv.ui.activity.CourseActivity;
import pritero.co.tv.ui.activity.InfoOurActivity;
import pritero.co.tv.ui.activity.TvNameActivity;
import pritero.co.tv.ui.widget.DialogPay;

public class SettingFragment extends Fragment {
    private final String TAG = getClass().getSimpleName();
    /**
     * Set only in onAttach; showTVName, showPayDialog and the overlay permission check use it, so
     * they depend on the fragment already being attached.
     */
    private Context mContext;
    /**
     * Fetched in onCreateView before any listener or label needs it; every toggle reads and writes
     * its flag through this one instance.
     */
    private PrefManage prefManage;

    /**
     * Each RelativeLayout is a focusable row, and the TextView paired with it on the same line
     * shows that row's value or on/off status.
     */
    private RelativeLayout rlay_settingfragment_name;       private TextView tv_settingfragment_name;
    private RelativeLayout rlay_settingfragment_about;
    private RelativeLayout rlay_settingfragment_ketang;
    private RelativeLayout rlay_settingfragment_pay;        private TextView tv_settingfragment_pay;
    private RelativeLayout rlay_settingfragment_backrun;    private TextView tv_settingfragment_backrun;
    private RelativeLayout rlay_settingfragment_update;     private TextView tv_settingfragment_update;
    private RelativeLayout rlay_settingfragment_connect;    private TextView tv_settingfragment_connect;
    private RelativeLayout rlay_settingfragment_outtime;    private TextView tv_settingfragment_outtime;
    private RelativeLayout rlay_settingfragment_relate;     private TextView tv_settingfragment_relate;
    private TextView tv_settingfragment_version;

    /**
     * Built on the first pay request and reused afterwards, so its cancel listener is attached
     * only once.
     */
    private DialogPay dialogPay;

    /**
     * Message codes handled by myHandler; the third code, 20020, is written as a literal and
     * triggers the user refresh.
     */
    private static final int SHOW_PAY = 10000;
    private static final int SHOW_FARE = 10001;
    /**
     * Bound to the looper of the thread that constructs the fragment, so callbacks from other
     * threads post here instead of writing to views directly.
     */
    private Handler myHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case SHOW_PAY:
                    showPayDialog();
                    break;
                case SHOW_FARE:
                    // Unboxes msg.obj as a long, so the sender must post a Long. The value arrives
                    // already divided by 100, e.g. a fare of 1234 is posted as 12 and shown as
                    // 12元.
                    tv_settingfragment_pay.setText((long)msg.obj + "元");
                    break;
                case 20020:
                    // 刷新用户信息
                    if (UserManage.getInstance().getLocalUser() != null) {
                        RefreshData();
                    }
                    break;
            }
            return false;
        }
    });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        prefManage = MyApplication.getInstance().getPrefManage();

        // Registering under the settingfragment key lets code that holds HandlerManage post
        // SHOW_PAY, SHOW_FARE or 20020 to this fragment; the entry is removed again in
        // onDestroyView.
        HandlerManage.getInstance().addHandler(HandlerManage.updateType.settingfragment, myHandler);

        View view = inflater.inflate(R.layout.fragment_setting, container, false);

        rlay_settingfragment_name = (RelativeLayout) view.findViewById(R.id.rlay_settingfragment_name);
        rlay_settingfragment_about = (RelativeLayout) view.findViewById(R.id.rlay_settingfragment_about);
        rlay_settingfragment_ketang = (RelativeLayout) view.findViewById(R.id.rlay_settingfragment_ketang);
        rlay_settingfragment_pay = (RelativeLayout) view.findViewById(R.id.rlay_settingfragment_pay);
        rlay_settingfragment_backrun = (RelativeLayout) view.findViewById(R.id.rlay_settingfragment_backrun);
        rlay_settingfragment_update = (RelativeLayout) view.findViewById(R.id.rlay_settingfragment_update);
        rlay_settingfragment_connect = (RelativeLayout) view.findViewById(R.id.rlay_settingfragment_connect);
        rlay_settingfragment_outtime = (RelativeLayout) view.findViewById(R.id.rlay_settingfragment_outtime);
        rlay_settingfragment_relate = (RelativeLayout) view.findViewById(R.id.rlay_settingfragment_relate);

        tv_settingfragment_name = (TextView) view.findViewById(R.id.tv_settingfragment_name);
        tv_settingfragment_pay = (TextView) view.findViewById(R.id.tv_settingfragment_pay);
        tv_settingfragment_backrun = (TextView) view.findViewById(R.id.tv_settingfragment_backrun);
        tv_settingfragment_update = (TextView) view.findViewById(R.id.tv_settingfragment_update);
        tv_settingfragment_connect = (TextView) view.findViewById(R.id.tv_settingfragment_connect);
        tv_settingfragment_outtime = (TextView) view.findViewById(R.id.tv_settingfragment_outtime);
        tv_settingfragment_relate = (TextView) view.findViewById(R.id.tv_settingfragment_relate);
        tv_settingfragment_version = (TextView) view.findViewById(R.id.tv_settingfragment_version);

        // A right press and a click both open the name screen. The key listener returns false, so
        // the event is not consumed and normal D-pad focus handling still runs.
        rlay_settingfragment_name.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
                        showTVName();
                    }
                }
                return false;
            }
        });
        rlay_settingfragment_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTVName();
            }
        });

        // Same pattern as the name row: a right press or a click starts InfoOurActivity.
        rlay_settingfragment_about.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN){
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
                        Intent intent = new Intent(getActivity(), InfoOurActivity.class);
                        startActivity(intent);
                    }
                }
                return false;
            }
        });
        rlay_settingfragment_about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), InfoOurActivity.class);
                startActivity(intent);
            }
        });

        // Same pattern again: a right press or a click starts CourseActivity.
        rlay_settingfragment_ketang.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN){
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
                        Intent intent = new Intent(getActivity(), CourseActivity.class);
                        startActivity(intent);
                    }
                }
                return false;
            }
        });
        rlay_settingfragment_ketang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CourseActivity.class);
                startActivity(intent);
            }
        });

        // The pay dialog is requested through myHandler instead of being opened directly, so it is
        // shown from the handler's message loop after the key or click event has returned.
        rlay_settingfragment_pay.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN){
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
                        myHandler.sendEmptyMessage(SHOW_PAY);
                    }
                }
                return false;
            }
        });
        rlay_settingfragment_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myHandler.sendEmptyMessage(SHOW_PAY);
            }
        });

        // Left and right both toggle, whatever the direction. The order is: read the current flag,
        // show its inverse, store the inverse, then log on or off. For example, a stored true
        // shows the disabled label, saves false and logs off. Each ACTION_DOWN, including key
        // repeats while the key is held, toggles once more.
        rlay_settingfragment_backrun.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN){
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        boolean booleanValueByKey = prefManage.getBooleanValueByKey(PrefManage.BooleanKey.isBackRun);
                        setTextviewStatue(tv_settingfragment_backrun, !booleanValueByKey);
                        prefManage.setBooleanValueByKey(PrefManage.BooleanKey.isBackRun, !booleanValueByKey);
                        if (!booleanValueByKey) {
                            TCAgent.onEvent(MyApplication.getAppContext(), "后台常驻", "on");
                        } else {
                            TCAgent.onEvent(MyApplication.getAppContext(), "后台常驻", "off");
                        }
                    }
                }
                return false;
            }
        });
        // Same toggle as the backrun row, applied to the isAotoUpdate flag.
        rlay_settingfragment_update.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN){
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        boolean booleanValueByKey = prefManage.getBooleanValueByKey(PrefManage.BooleanKey.isAotoUpdate);
                        setTextviewStatue(tv_settingfragment_update, !booleanValueByKey);
                        prefManage.setBooleanValueByKey(PrefManage.BooleanKey.isAotoUpdate, !booleanValueByKey);
                        if (!booleanValueByKey) {
                            TCAgent.onEvent(MyApplication.getAppContext(), "自动更新", "on");
                        } else {
                            TCAgent.onEvent(MyApplication.getAppContext(), "自动更新", "off");
                        }
                    }
                }
                return false;
            }
        });
        rlay_settingfragment_connect.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN){
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        boolean booleanValueByKey = prefManage.getBooleanValueByKey(PrefManage.BooleanKey.isFloatConnect);
                        // Only switching on checks the overlay permission. The flag is saved
                        // whether or not the permission is granted; a failed check only shows a
                        // short warning toast.
                        if (!booleanValueByKey) {
                            setTextviewStatue(tv_settingfragment_connect, !booleanValueByKey);
                            prefManage.setBooleanValueByKey(PrefManage.BooleanKey.isFloatConnect, !booleanValueByKey);
                            // 检查悬浮窗权限
                            int permission = mContext.getPackageManager().checkPermission(
                                    "android.permission.SYSTEM_ALERT_WINDOW",
                                    mContext.getPackageName());
                            if (permission != PackageManager.PERMISSION_GRANTED) {
                                Toast.makeText(mContext, "部分品牌无法设置来电通知，可能影响使用！", Toast.LENGTH_SHORT).show();
                            }
                            TCAgent.onEvent(MyApplication.getAppContext(), "显示悬浮窗", "on");
                        } else {
                            // Switching off skips the permission check and just stores false.
                            setTextviewStatue(tv_settingfragment_connect, !booleanValueByKey);
                            prefManage.setBooleanValueByKey(PrefManage.BooleanKey.isFloatConnect, !booleanValueByKey);
                            TCAgent.onEvent(MyApplication.getAppContext(), "显示悬浮窗", "off");
                        }
                    }
                }
                return false;
            }
        });
        // Same toggle pattern, applied to the isOuttimeConnect flag.
        rlay_settingfragment_outtime.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN){
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        boolean booleanValueByKey = prefManage.getBooleanValueByKey(PrefManage.BooleanKey.isOuttimeConnect);
                        setTextviewStatue(tv_settingfragment_outtime, !booleanValueByKey);
                        prefManage.setBooleanValueByKey(PrefManage.BooleanKey.isOuttimeConnect, !booleanValueByKey);
                        if (!booleanValueByKey){
                            TCAgent.onEvent(MyApplication.getAppContext(), "白名单", "on");
                        }else {
                            TCAgent.onEvent(MyApplication.getAppContext(), "白名单", "off");
                        }
                    }
                }
                return false;
            }
        });
        // Same toggle pattern, applied to the isRelateTV flag; this row is hidden further down
        // unless a relateId is stored.
        rlay_settingfragment_relate.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        boolean booleanValueByKey = prefManage.getBooleanValueByKey(PrefManage.BooleanKey.isRelateTV);
                        setTextviewStatue(tv_settingfragment_relate, !booleanValueByKey);
                        prefManage.setBooleanValueByKey(PrefManage.BooleanKey.isRelateTV, !booleanValueByKey);
                        if (!booleanValueByKey) {
                            TCAgent.onEvent(MyApplication.getAppContext(), "双屏显示", "on");
                        } else {
                            TCAgent.onEvent(MyApplication.getAppContext(), "双屏显示", "off");
                        }
                    }
                }
                return false;
            }
        });

        if ("pritero".equals("xiaomi")) {
            rlay_settingfragment_backrun.setVisibility(View.GONE);
            rlay_settingfragment_update.setVisibility(View.GONE);
        }else if ("pritero".equals("coocaa")) {
            rlay_settingfragment_update.setVisibility(View.GONE);
        }

        // Initial labels come straight from the stored flags, so they match the values the toggles
        // later invert.
        setTextviewStatue(tv_settingfragment_backrun, prefManage.getBooleanValueByKey(PrefManage.BooleanKey.isBackRun));
        setTextviewStatue(tv_settingfragment_update, prefManage.getBooleanValueByKey(PrefManage.BooleanKey.isAotoUpdate));
        setTextviewStatue(tv_settingfragment_connect, prefManage.getBooleanValueByKey(PrefManage.BooleanKey.isFloatConnect));
        setTextviewStatue(tv_settingfragment_outtime, prefManage.getBooleanValueByKey(PrefManage.BooleanKey.isOuttimeConnect));
        setTextviewStatue(tv_settingfragment_relate, prefManage.getBooleanValueByKey(PrefManage.BooleanKey.isRelateTV));

        tv_settingfragment_version.setText("版本号：" + Tool.getVersionName(MyApplication.getAppContext()));
        // The relate row is visible only when Tool.isEmpty reports the stored relateId as not
        // empty. Otherwise it is GONE, so it takes no space and cannot take focus.
        if (!Tool.isEmpty(MyApplication.getInstance().getPrefManage().getStringValueByKey(PrefManage.StringKey.relateId))){
            rlay_settingfragment_relate.setVisibility(View.VISIBLE);
        }else {
            rlay_settingfragment_relate.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the name and balance on every resume. Going through the handler means the same
        // local-user check in case 20020 applies here.
        myHandler.sendEmptyMessage(20020);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored for later use by showTVName, showPayDialog and the permission check, all of which
        // run after attachment.
        this.mContext = context;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops the registration made in onCreateView, so messages sent through HandlerManage stop
        // reaching views that are being torn down.
        HandlerManage.getInstance().removeHandler(HandlerManage.updateType.settingfragment);
    }

    /**
     * 刷新界面数据
     */
    private void RefreshData() {
        // The name text is the login name followed by the stored tvNumber in parentheses, e.g.
        // name N with number 42 shows as N(42).
        LocalUser mLocalUser = UserManage.getInstance().getLocalUser();
        if (mLocalUser != null) {
            String name = mLocalUser.getLoginResult().getName() + "("+ MyApplication.getInstance().getPrefManage().getStringValueByKey(PrefManage.StringKey.tvNumber) + ")";
            tv_settingfragment_name.setText(name);
        }

        //刷新花费余额
        MyApplication.getInstance().getmApi().getCompayServerTemplate().getUserFare(UserManage.getInstance().getLocalUser().getLoginResult().getToken(), UserManage.getInstance().getLocalUser().getLoginResult().getId(), new MyCallback<UserFareResult>() {
            @Override
            public void onSuccess(UserFareResult result) {
                // A null result leaves the balance text unchanged. The fare is divided by 100 with
                // integer division, which drops the remainder, before it is posted, and the
                // TextView is written only inside myHandler.
                if (result != null) {
                    myHandler.obtainMessage(SHOW_FARE, result.getTelephonefare() / 100).sendToTarget();
                }
            }
            // Errors and completion are ignored, so a failed request leaves the previous balance
            // on screen.
            @Override
            public void onError(MyErrorMessage error) {
            }
            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Maps a flag to the enabled or disabled label; used both for the initial rendering and after
     * each toggle.
     */
    private void setTextviewStatue(TextView tv, boolean on){
        if (on) {
            tv.setText("已开启");
        }else{
            tv.setText("已关闭");
        }
    }

    private void showTVName(){
        // Uses mContext rather than getActivity(), so it relies on onAttach having run.
        startActivity(new Intent(mContext, TvNameActivity.class));
    }

    /**
     * 充值
     */
    private void showPayDialog(){
        // The first call builds the dialog and attaches the cancel listener. Later calls dismiss
        // the existing dialog first, so the isShowing check below fails and the dialog is shown
        // again and its prompt spoken again.
        if (dialogPay == null){
            dialogPay = new DialogPay.Builder().CreateDialog(mContext);
            dialogPay.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling fetches the user data again, so the balance is reloaded after the
                    // dialog closes, and stops any spoken prompt. A plain dismiss() does not fire
                    // this listener.
                    myHandler.sendEmptyMessage(20020);
                    if (MyApplication.getInstance().getmTts() != null){
                        MyApplication.getInstance().getmTts().stopSpeaking();
                    }
                }
            });
        }else{
            dialogPay.dismiss();
        }

        // The message text is set on every call, before the dialog is shown.
        dialogPay.getMsgView().setText("微信扫一扫快速充值");
        if(!dialogPay.isShowing()){
            dialogPay.show();

            // Speech starts only when the dialog is being shown and MyApplication holds a TTS
            // instance.
            if (MyApplication.getInstance().getmTts() != null){
                MyApplication.getInstance().getmTts().startSpeaking("微信扫一扫快速充值", null);
            }
        }
    }
}
