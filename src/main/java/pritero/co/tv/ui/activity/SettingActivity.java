/*
 * Shows a TV settings screen whose rows each display and flip one stored on/off flag held by the
 * shared PrefManage. onCreate fetches PrefManage, then initView binds the views and listeners.
 * onResume rereads every flag, the version name, the relate id and the logged-in user's name, so
 * values changed while another screen was on top show on return. Each flag row reacts to left or
 * right D-pad presses by storing the inverse of its value, relabelling its TextView and sending an
 * on or off event through TCAgent. The name row opens TvNameActivity instead.
 */
package pritero.co.tv.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tendcloud.tenddata.TCAgent;

import pritero.co.base.base.MyApplication;
import pritero.co.base.base.Tool;
import pritero.co.base.entities.LocalUser;
import pritero.co.base.manage.PrefManage;
import pritero.co.base.manage.PrefManage.BooleanKey;
import pritero.co.base.manage.PrefManage.StringKey;
import pritero.co.base.manage.UserManage;
import pritero.co.tv.R;

public class SettingActivity extends Activity {
    /**
     * Every row listener and onResume read and write flags through this store, so it must be set
     * before initView attaches the listeners.
     */
    private PrefManage prefManage;
    /**
     * Bound to the activity itself at construction; used for the toast, the package name and
     * starting TvNameActivity.
     */
    private Context mContext = SettingActivity.this;

    //1.背后运行
    private RelativeLayout rlay_tvsetting_backrun;

    //2.自动更新
    private RelativeLayout rlay_tvsetting_update;

    //3.显示悬浮窗
    private RelativeLayout rlay_tvsetting_connect;

    //4.白名单
    private RelativeLayout rlay_tvsetting_outtime;

    //5.双屏显示
    private RelativeLayout rlay_tvsetting_relate;
    //6.tv的名字
    private RelativeLayout rlay_tvsetting_name;
    /**
     * Each flag TextView shows 已开启 or 已关闭 for its matching row and is set only through
     * setTextviewStatue. tv_tvsetting_name holds the user name and tv_setting_version the version
     * line.
     */
    private TextView tv_tvsetting_name;
    private TextView tv_tvsetting_backrun;
    private TextView tv_tvsetting_update;
    private TextView tv_tvsetting_connect;
    private TextView tv_tvsetting_outtime;
    private TextView tv_tvsetting_relate;
    private TextView tv_setting_version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_setting);
        // Fetched before initView, so the listeners created there find a store.
        prefManage = MyApplication.getInstance().getPrefManage();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause, so the page is tracked from resume to pause.
        TCAgent.onPageStart(this, "TV设置");
        // Labels are rebuilt from storage on every resume rather than kept from the last toggle,
        // so what a row shows follows the stored flag.
        setTextviewStatue(tv_tvsetting_backrun, prefManage.getBooleanValueByKey(BooleanKey.isBackRun));
        setTextviewStatue(tv_tvsetting_update, prefManage.getBooleanValueByKey(BooleanKey.isAotoUpdate));
        setTextviewStatue(tv_tvsetting_connect, prefManage.getBooleanValueByKey(BooleanKey.isFloatConnect));
        setTextviewStatue(tv_tvsetting_outtime, prefManage.getBooleanValueByKey(BooleanKey.isOuttimeConnect));
        setTextviewStatue(tv_tvsetting_relate, prefManage.getBooleanValueByKey(BooleanKey.isRelateTV));
        tv_setting_version.setText("版本号：" + Tool.getVersionName(MyApplication.getAppContext()));
        // The dual-screen row is shown only when a non-empty relateId is stored. With none it is
        // GONE and takes no space, while its flag keeps its stored value.
        if (!Tool.isEmpty(MyApplication.getInstance().getPrefManage().getStringValueByKey(StringKey.relateId))) {
            rlay_tvsetting_relate.setVisibility(View.VISIBLE);
        } else {
            rlay_tvsetting_relate.setVisibility(View.GONE);
        }
        if ("pritero".equals("xiaomi")) {
            rlay_tvsetting_backrun.setVisibility(View.GONE);
            rlay_tvsetting_update.setVisibility(View.GONE);
        }
        // The name is replaced only when a local user exists and its name is non-empty; otherwise
        // the TextView keeps whatever text it already had.
        LocalUser localUser = UserManage.getInstance().getLocalUser();
        if(localUser != null){
            String name = localUser.getLoginResult().getName();
            if(!Tool.isEmpty(name)){
                tv_tvsetting_name.setText(name);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPageEnd(this, "TV设置");
    }

    /**
     * Looks up every row and label from activity_tv_setting and attaches the key and click
     * listeners; it must run after setContentView, because findViewById searches the inflated
     * layout.
     */
    private void initView() {
        rlay_tvsetting_name = (RelativeLayout) findViewById(R.id.rlay_tvsetting_name);
        rlay_tvsetting_backrun = (RelativeLayout) findViewById(R.id.rlay_tvsetting_backrun);
        rlay_tvsetting_update = (RelativeLayout) findViewById(R.id.rlay_tvsetting_update);
        rlay_tvsetting_connect = (RelativeLayout) findViewById(R.id.rlay_tvsetting_connect);
        rlay_tvsetting_outtime = (RelativeLayout) findViewById(R.id.rlay_tvsetting_outtime);
        rlay_tvsetting_relate = (RelativeLayout) findViewById(R.id.rlay_tvsetting_relate);
        tv_tvsetting_name = (TextView) findViewById(R.id.tv_tvsetting_name);
        tv_tvsetting_backrun = (TextView) findViewById(R.id.tv_tvsetting_backrun);
        tv_tvsetting_update = (TextView) findViewById(R.id.tv_tvsetting_update);
        tv_tvsetting_connect = (TextView) findViewById(R.id.tv_tvsetting_connect);
        tv_tvsetting_outtime = (TextView) findViewById(R.id.tv_tvsetting_outtime);
        tv_tvsetting_relate = (TextView) findViewById(R.id.tv_tvsetting_relate);
        tv_setting_version = (TextView) findViewById(R.id.tv_setting_version);
        rlay_tvsetting_name.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN counts, so a press and release open the name screen once,
                // though a held key repeats ACTION_DOWN and can start it again.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                        showTVName();
                }
                // Returning false leaves the event unconsumed, so the view's own key handling
                // still runs, including a center-key press reaching the click listener below.
                return false;
            }
        });
        // Clicks, whether from the center key or a touch, open the same screen as a right press.
        rlay_tvsetting_name.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showTVName();
            }
        });

        rlay_tvsetting_backrun.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Left and right both flip the flag, so either direction toggles; other keys
                    // pass through untouched.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        // Toggle steps shared by the flag rows: read the stored value, show and
                        // store its inverse, then log the new state. For example, stored false
                        // gives the label 已开启, stored true and an on event; a second press
                        // reverses all three.
                        boolean isBackRun = prefManage.getBooleanValueByKey(BooleanKey.isBackRun);
                        setTextviewStatue(tv_tvsetting_backrun, !isBackRun);
                        prefManage.setBooleanValueByKey(BooleanKey.isBackRun, !isBackRun);
                        if (!isBackRun) {
                            TCAgent.onEvent(MyApplication.getAppContext(), "后台常驻", "on");
                        } else {
                            TCAgent.onEvent(MyApplication.getAppContext(), "后台常驻", "off");
                        }
                    }
                }
                // The press is not consumed, so the framework may still use it, for example for
                // focus search.
                return false;
            }
        });

        rlay_tvsetting_update.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        // Same read, invert, store and log steps as the background-run row, under
                        // the isAotoUpdate key.
                        boolean isAotoUpdate = prefManage.getBooleanValueByKey(BooleanKey.isAotoUpdate);
                        setTextviewStatue(tv_tvsetting_update, !isAotoUpdate);
                        prefManage.setBooleanValueByKey(BooleanKey.isAotoUpdate, !isAotoUpdate);
                        if (!isAotoUpdate) {
                            TCAgent.onEvent(MyApplication.getAppContext(), "自动更新", "on");
                        } else {
                            TCAgent.onEvent(MyApplication.getAppContext(), "自动更新", "off");
                        }
                    }
                }
                return false;
            }
        });


        rlay_tvsetting_connect.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        boolean isFloatConnect = prefManage.getBooleanValueByKey(BooleanKey.isFloatConnect);
                        // Unlike the other rows, turning on also checks whether
                        // SYSTEM_ALERT_WINDOW is granted to this package; turning off skips the
                        // check.
                        if (!isFloatConnect) {
                            setTextviewStatue(tv_tvsetting_connect, !isFloatConnect);
                            prefManage.setBooleanValueByKey(BooleanKey.isFloatConnect, !isFloatConnect);
                            int permissionCheck = getPackageManager().checkPermission(
                                    "android.permission.SYSTEM_ALERT_WINDOW",
                                    mContext.getPackageName());

                            // A missing grant only shows a short toast; the flag has already been
                            // stored as on and stays on.
                            boolean granted = permissionCheck == PackageManager.PERMISSION_GRANTED;
                            if (!granted) {
                                Toast.makeText(mContext, "部分品牌无法设置来电通知，可能影响使用！", Toast.LENGTH_SHORT).show();
                            }
                            TCAgent.onEvent(MyApplication.getAppContext(), "显示悬浮窗", "on");
                        } else {
                            // Off path: stored true becomes false, with the label 已关闭 and an off
                            // event, and no permission check.
                            setTextviewStatue(tv_tvsetting_connect, !isFloatConnect);
                            prefManage.setBooleanValueByKey(BooleanKey.isFloatConnect, !isFloatConnect);
                            TCAgent.onEvent(MyApplication.getAppContext(), "显示悬浮窗", "off");
                        }
                    }
                }
                return false;
            }
        });


        rlay_tvsetting_outtime.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        // Same toggle steps under the isOuttimeConnect key.
                        boolean isOuttimeConnect = prefManage.getBooleanValueByKey(BooleanKey.isOuttimeConnect);
                        setTextviewStatue(tv_tvsetting_outtime, !isOuttimeConnect);
                        prefManage.setBooleanValueByKey(BooleanKey.isOuttimeConnect, !isOuttimeConnect);
                        if (!isOuttimeConnect) {
                            TCAgent.onEvent(MyApplication.getAppContext(), "白名单", "on");
                        } else {
                            TCAgent.onEvent(MyApplication.getAppContext(), "白名单", "off");
                        }
                    }
                }
                return false;
            }
        });

        rlay_tvsetting_relate.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        // A GONE row cannot hold focus, so this toggle is reachable only when
                        // onResume found a relateId.
                        boolean isRelateTV = prefManage.getBooleanValueByKey(BooleanKey.isRelateTV);
                        setTextviewStatue(tv_tvsetting_relate, !isRelateTV);
                        prefManage.setBooleanValueByKey(BooleanKey.isRelateTV, !isRelateTV);
                        if (!isRelateTV) {
                            TCAgent.onEvent(MyApplication.getAppContext(), "双屏显示", "on");
                        } else {
                            TCAgent.onEvent(MyApplication.getAppContext(), "双屏显示", "off");
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * Maps a flag to its label: true gives 已开启 and false gives 已关闭. tv must be non-null, so this
     * is called only after initView.
     */
    private void setTextviewStatue(TextView tv, boolean isOn) {
        if (isOn) {
            tv.setText("已开启");
        } else {
            tv.setText("已关闭");
        }
    }

    /**
     * Starts TvNameActivity on top; when it closes, onResume rereads the user name into
     * tv_tvsetting_name.
     */
    private void showTVName() {
        startActivity(new Intent(mContext, TvNameActivity.class));
    }
}
