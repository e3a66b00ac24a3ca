/*
 * Shows a launch screen and then opens Main2Activity, finishing itself so it is left only once.
 * One branch just waits one second on a Timer; the other runs a SplashAd whose listener callbacks
 * decide when to leave and report each outcome to TCAgent. The ad is cleared in onDestroy, and the
 * back key does nothing.
 */
package pritero.co.tv.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.db.android.api.listener.AdListener;
import com.db.android.api.type.SplashAd;
import com.tendcloud.tenddata.TCAgent;

import java.util.Timer;
import java.util.TimerTask;

import pritero.co.base.base.MyApplication;
import pritero.co.tv.R;

public class SplashActivity extends Activity {
    private RelativeLayout rlay_splash;

    /**
     * Assigned only on the ad branch, so it stays null on the timer branch.
     */
    private SplashAd splashAd;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        rlay_splash = (RelativeLayout) findViewById(R.id.rlay_splash);

        if ("pritero".equals("lielanghr")
                || "pritero".equals("sharp")
                || "pritero".equals("internal")) {
            //去掉启动页
            Timer timer = new Timer();
            // java.util.Timer calls run on its own background thread, not the UI thread, after
            // 1000 ms.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    gotoMain();
                }
            }, 1000);
        } else {
            rlay_splash.setBackground(null);
            splashAd = new SplashAd(this);
            // Each way out of the ad (no ad, closed or clicked) ends in gotoMain, and the last two
            // log a labelled TCAgent event.
            splashAd.setmListener(new AdListener() {
                @Override
                public void onAdOpened(boolean hasAd) {
                    // With no ad to show, nothing else would leave this screen, so go straight to
                    // the main screen; an ad that opens is counted as played.
                    if (!hasAd) {
                        gotoMain();
                    } else {
                        TCAgent.onEvent(MyApplication.getAppContext(), "启动广告播放", "成功");
                    }
                }

                @Override
                public void onAdCloseed() {
                    gotoMain();
                    TCAgent.onEvent(MyApplication.getAppContext(), "启动广告播放", "关闭");
                }

                @Override
                public void onAdClick() {
                    gotoMain();
                    TCAgent.onEvent(MyApplication.getAppContext(), "启动广告播放", "点击");
                }
            });
            // After this call, leaving the screen depends only on the listener callbacks above.
            splashAd.open(false);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guards the timer branch, where no ad was created.
        if (splashAd != null) {
            splashAd.onClear();
        }
    }

    private void gotoMain() {
        startActivity(new Intent(this, Main2Activity.class));
        // Finishing removes the splash from the back stack, so pressing back on the main screen
        // does not return here.
        finish();
    }

    /**
     * With an empty body, super is never called, so the default finish on back does not happen.
     */
    @Override
    public void onBackPressed() {
        //强制点击进入主页，不能点返回键
    }
}
