/*
 * Runs a TV settings screen with five on/off preferences, each flipped when the remote's left or
 * right D-pad key goes down on its row. onCreate loads the layout and takes the shared PrefManage
 * from MyApplication before initView, because every listener and every initial label reads it.
 * Each toggle reads the stored boolean, redraws the row's label through setTextviewStatue, writes
 * the inverse back and reports an on/off event to TCAgent. The stored preference is the source of
 * truth, and labels are rebuilt from it only at startup and on each toggle.
 */
package pritero.co.tv.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tendcloud.tenddata.TCAgent;

import pritero.co.base.base.MyApplication;
import pritero.co.base.base.Tool;
import pritero.co.base.manage.PrefManage;
import pritero.co.tv.R;

public class TvSettingActivity extends Activity {

    /**
     * Initialised to the activity itself; used as the context for the toast and for looking up
     * this package's name in the permission check.
     */
    private Context mContext = this;

    private PrefManage prefManage;
    private TextView tv_tvsetting_backrun, tv_tvsetting_update, tv_tvsetting_connect, tv_tvsetting_outtime, tv_tvsetting_relate, tv_setting_version;
    private RelativeLayout rlay_tvsetting_backrun, rlay_tvsetting_update, rlay_tvsetting_connect, rlay_tvsetting_outtime, rlay_tvsetting_relate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_setting);

        // Must run before initView, since the key listeners and the initial label pass both
        // dereference prefManage.
        prefManage = MyApplication.getInstance().getPrefManage();

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause under the same page name, so the analytics page span
        // covers each time the screen is in the foreground.
        TCAgent.onPageStart(this, "TV设置"); // 统计页面
    }

    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPageEnd(this, "TV设置");
    }

    private void initView() {
        rlay_tvsetting_backrun = (RelativeLayout) findViewById(R.id.rlay_tvsetting_backrun);
        rlay_tvsetting_update = (RelativeLayout) findViewById(R.id.rlay_tvsetting_update);
        rlay_tvsetting_connect = (RelativeLayout) findViewById(R.id.rlay_tvsetting_connect);
        rlay_tvsetting_outtime = (RelativeLayout) findViewById(R.id.rlay_tvsetting_outtime);
        rlay_tvsetting_relate = (RelativeLayout) findViewById(R.id.rlay_tvsetting_relate);

        tv_tvsetting_backrun = (TextView) findViewById(R.id.tv_tvsetting_backrun);
        tv_tvsetting_update = (TextView) findViewById(R.id.tv_tvsetting_update);
        tv_tvsetting_connect = (TextView) findViewById(R.id.tv_tvsetting_connect);
        tv_tvsetting_outtime = (TextView) findViewById(R.id.tv_tvsetting_outtime);
        tv_tvsetting_relate = (TextView) findViewById(R.id.tv_tvsetting_relate);
        tv_setting_version = (TextView) findViewById(R.id.tv_setting_version);

        // Only ACTION_DOWN of LEFT or RIGHT flips the value, so a single press and release toggles
        // once, though a held key that repeats ACTION_DOWN flips it again each time. Example:
        // stored true gives flag true, the label becomes "已关闭", false is stored and "off" is sent.
        // Returning false leaves the event unconsumed, so default key handling still sees it.
        rlay_tvsetting_backrun.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                    // The current state comes from the store rather than from the label text, so a
                    // label out of step with storage cannot drive the toggle.
                    boolean flag = prefManage.getBooleanValueByKey(PrefManage.BooleanKey.isBackRun);
                    setTextviewStatue(tv_tvsetting_backrun, !flag);
                    prefManage.setBooleanValueByKey(PrefManage.BooleanKey.isBackRun, !flag);

                    //Track-后台常驻
                    if (!flag) {
                        TCAgent.onEvent(MyApplication.getAppContext(), "后台常驻", "on");
                    } else {
                        TCAgent.onEvent(MyApplication.getAppContext(), "后台常驻", "off");
                    }
                }
                return false;
            }
        });

        // Same flip-store-report sequence as the background-run row, applied to the auto-update
        // key.
        rlay_tvsetting_update.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                    boolean flag = prefManage.getBooleanValueByKey(PrefManage.BooleanKey.isAotoUpdate);
                    setTextviewStatue(tv_tvsetting_update, !flag);
                    prefManage.setBooleanValueByKey(PrefManage.BooleanKey.isAotoUpdate, !flag);
                    //Track-自动更新
                    if (!flag) {
                        TCAgent.onEvent(MyApplication.getAppContext(), "自动更新", "on");
                    } else {
                        TCAgent.onEvent(MyApplication.getAppContext(), "自动更新", "off");
                    }
                }
                return false;
            }
        });

        // Unlike the other rows, the two directions are handled in separate branches so that only
        // turning the setting on runs the overlay permission check.
        rlay_tvsetting_connect.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                    boolean flag = prefManage.getBooleanValueByKey(PrefManage.BooleanKey.isFloatConnect);
                    // In both branches the label and the stored value are set to !flag in the same
                    // order; only the enabling branch also checks the permission and sends "on".
                    if (!flag) {//开启
                        setTextviewStatue(tv_tvsetting_connect, !flag);
                        prefManage.setBooleanValueByKey(PrefManage.BooleanKey.isFloatConnect, !flag);
                        // Without the overlay permission the setting is still saved and only a
                        // warning is shown.
                        boolean haveSysPermission = getPackageManager().checkPermission(Manifest.permission.SYSTEM_ALERT_WINDOW, mContext.getPackageName()) == PackageManager.PERMISSION_GRANTED;
                        // The check asks PackageManager about this app's own package name, and a
                        // missing grant only triggers a short toast; nothing is rolled back.
                        if (!haveSysPermission) {
                            Toast.makeText(mContext, "部分品牌无法设置来电通知，可能影响使用！", Toast.LENGTH_SHORT).show();
                        }

                        //Track-显示悬浮窗
                        TCAgent.onEvent(MyApplication.getAppContext(), "显示悬浮窗", "on");
                    } else {
                        // Turning the setting off needs no permission, so it just writes false and
                        // reports "off".
                        setTextviewStatue(tv_tvsetting_connect, !flag);
                        prefManage.setBooleanValueByKey(PrefManage.BooleanKey.isFloatConnect, !flag);
                        //Track-显示悬浮窗
                        TCAgent.onEvent(MyApplication.getAppContext(), "显示悬浮窗", "off");
                    }
                }
                return false;
            }
        });

        // Same toggle pattern for the isOuttimeConnect preference, reported under its own event
        // name.
        rlay_tvsetting_outtime.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                    boolean flag = prefManage.getBooleanValueByKey(PrefManage.BooleanKey.isOuttimeConnect);
                    setTextviewStatue(tv_tvsetting_outtime, !flag);
                    prefManage.setBooleanValueByKey(PrefManage.BooleanKey.isOuttimeConnect, !flag);
                    //Track-白名单
                    if (!flag) {
                        TCAgent.onEvent(MyApplication.getAppContext(), "白名单", "on");
                    } else {
                        TCAgent.onEvent(MyApplication.getAppContext(), "白名单", "off");
                    }
                }
                return false;
            }
        });

        // Only reachable when the row is visible; the visibility rule at the end of initView hides
        // it when no relateId is stored.
        rlay_tvsetting_relate.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                    boolean flag = prefManage.getBooleanValueByKey(PrefManage.BooleanKey.isRelateTV);
                    setTextviewStatue(tv_tvsetting_relate, !flag);
                    prefManage.setBooleanValueByKey(PrefManage.BooleanKey.isRelateTV, !flag);

                    //Track-是否显示双屏信息
                    if (!flag) {
                        TCAgent.onEvent(MyApplication.getAppContext(), "双屏显示", "on");
                    } else {
                        TCAgent.onEvent(MyApplication.getAppContext(), "双屏显示", "off");
                    }
                }
                return false;
            }
        });

        // Paints every row's label from storage once at startup, after the listeners are attached,
        // so the screen opens showing the saved values.
        setTextviewStatue(tv_tvsetting_backrun, prefManage.getBooleanValueByKey(PrefManage.BooleanKey.isBackRun));
        setTextviewStatue(tv_tvsetting_update, prefManage.getBooleanValueByKey(PrefManage.BooleanKey.isAotoUpdate));
        setTextviewStatue(tv_tvsetting_connect, prefManage.getBooleanValueByKey(PrefManage.BooleanKey.isFloatConnect));
        setTextviewStatue(tv_tvsetting_outtime, prefManage.getBooleanValueByKey(PrefManage.BooleanKey.isOuttimeConnect));
        setTextviewStatue(tv_tvsetting_relate, prefManage.getBooleanValueByKey(PrefManage.BooleanKey.isRelateTV));

        // The version text is set once here and never refreshed while the screen is open.
        tv_setting_version.setText("版本号：" + Tool.getVersionName(MyApplication.getAppContext()));
        // An empty relateId, as judged by Tool.isEmpty, sets the row to GONE, which removes it
        // from layout and from D-pad focus, so its toggle cannot be reached.
        String relateId = MyApplication.getInstance().getPrefManage().getStringValueByKey(PrefManage.StringKey.relateId);
        if (!Tool.isEmpty(relateId)) {
            rlay_tvsetting_relate.setVisibility(View.VISIBLE);
        } else {
            rlay_tvsetting_relate.setVisibility(View.GONE);
        }
    }

    /**
     * Maps true to "已开启" and false to "已关闭"; it only changes the label and never touches the
     * stored preference, so callers must write storage themselves.
     */
    private void setTextviewStatue(TextView tView, boolean value) {
        if (value) {
            tView.setText("已开启");
        } else {
            tView.setText("已关闭");
        }
    }
}
