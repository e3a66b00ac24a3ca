/*
 * Runs the slide show. onCreate registers myHandler under slideActivity and closes the web screen
 * and any player. getIntentData then reads the extras, rebuilds the image list, picks the start
 * page and schedules NEXT_IMAGE. Each NEXT_IMAGE advances one page and reschedules itself, so a
 * single timer drives the show, and onNewIntent reruns getIntentData to replace it. onDestroy
 * stops the timer, unregisters and clears the adapter.
 */
package pritero.co.tv.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;

import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;

import pritero.co.base.base.Tool;
import pritero.co.base.base.logUtil;
import pritero.co.tv.R;
import pritero.co.tv.aidl.BrowserCallback;
import pritero.co.tv.manage.HandlerManage;
import pritero.co.tv.ui.adapter.SlideImgAdapter;

/**
 * 幻灯片轮播: the bound phone's images ("items"), shown one after another every "step" seconds
 * from "position", looping back to the first.
 */
public class SlideImageActivity extends Activity {

    private final String TAG = getClass().getSimpleName();
    //下一张
    private static final int NEXT_IMAGE = 10001;
    /**
     * Seconds per image whenever "step" is missing, unparsable or not above zero.
     */
    private static final int DEFAULT_STEP = 5;

    private ViewPager vpager_slide_image;
    private SlideImgAdapter slideImgAdapter;
    /**
     * One list is reused for every intent: getIntentData clears and refills it and hands the same
     * object to the adapter.
     */
    private List<ImgItem> imgItems = new ArrayList<ImgItem>();

    private String sessionid;
    private String token;
    private String beginTime;
    //每张停留秒数
    private int step;

    /**
     * One slide image.
     */
    public static class ImgItem {
        public String src;

        public ImgItem(String src) {
            this.src = src;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slide_image);

        // Registered first, so VideoActivity's 10010 can close this page.
        HandlerManage.getInstance().addHandler(HandlerManage.updateType.slideActivity, myHandler);

        vpager_slide_image = (ViewPager) findViewById(R.id.vpager_slide_image);
        slideImgAdapter = new SlideImgAdapter(this);
        vpager_slide_image.setAdapter(slideImgAdapter);

        // The web screen and the player give way to the slide show.
        BrowserCallback.getInstance().exit();
        Handler videoHandler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.videoActivity);
        if (videoHandler != null) {
            // 20010 is one of the codes VideoActivity's handler turns into finish().
            videoHandler.sendEmptyMessage(20010);
        }

        getIntentData(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent returning the latest show's extras.
        setIntent(intent);
        getIntentData(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TCAgent.onPageStart(this, "幻灯片轮播");
    }

    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPageEnd(this, "幻灯片轮播");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer so no NEXT_IMAGE runs on a destroyed pager.
        myHandler.removeMessages(NEXT_IMAGE);
        // Unregisters only while the registry still holds this screen's handler.
        if (myHandler.equals(HandlerManage.getInstance().getHandler(HandlerManage.updateType.slideActivity))) {
            HandlerManage.getInstance().removeHandler(HandlerManage.updateType.slideActivity);
        }
        slideImgAdapter.clearData();
    }

    private void getIntentData(Intent intent) {
        sessionid = intent.getStringExtra("sessionid");
        token = intent.getStringExtra("token");
        beginTime = intent.getStringExtra("beginTime");
        // For example "3.7" gives 3 and "abc" gives 5, while "0" parses to 0 and is then reset to
        // 5.
        step = parseInt(intent.getStringExtra("step"), DEFAULT_STEP);
        if (step <= 0) {
            step = DEFAULT_STEP;
        }
        logUtil.d_3(TAG, "sessionid = " + sessionid + " beginTime = " + beginTime + " step = " + step);

        imgItems.clear();
        ArrayList<String> items = intent.getStringArrayListExtra("items");
        if (items != null) {
            for (String src : items) {
                // Empty sources are skipped, so "position" counts within the filtered list: items
                // "a", "", "b" give two images, and position "2" is out of range and becomes 0.
                if (!Tool.isEmpty(src)) {
                    imgItems.add(new ImgItem(src));
                }
            }
        }
        slideImgAdapter.setData(imgItems);

        int position = parseInt(intent.getStringExtra("position"), 0);
        if (position < 0 || position >= imgItems.size()) {
            position = 0;
        }
        // Passing false jumps to the page without the page animation.
        vpager_slide_image.setCurrentItem(position, false);

        // Removes any tick left by the previous intent, keeping a single timer.
        myHandler.removeMessages(NEXT_IMAGE);
        // A single image, or none, schedules no timer.
        if (imgItems.size() > 1) {
            // step is in seconds, so 5 becomes 5000 ms.
            myHandler.sendEmptyMessageDelayed(NEXT_IMAGE, step * 1000);
        }
    }

    private int parseInt(String value, int defValue) {
        try {
            // The cast truncates toward zero, so "-0.5" gives 0.
            return Tool.isEmpty(value) ? defValue : (int) Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    private Handler myHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case NEXT_IMAGE:
                    // After the last image comes the copy of the first (the adapter's last page);
                    // from there it jumps unseen to the real first page and goes on.
                    int current = vpager_slide_image.getCurrentItem();
                    // For example with getCount 4 and current 3, the pager jumps to 0 and then
                    // animates to 1.
                    if (current >= slideImgAdapter.getCount() - 1) {
                        vpager_slide_image.setCurrentItem(0, false);
                        current = 0;
                    }
                    vpager_slide_image.setCurrentItem(current + 1, true);
                    // Reschedules with the current step, so a step from a newer intent applies
                    // from its next tick.
                    myHandler.sendEmptyMessageDelayed(NEXT_IMAGE, step * 1000);
                    break;
                case 10010:             //关闭页面 (player opened)
                case 20010:             //关闭页面
                    finish();
                    break;
            }
            return false;
        }
    });
}
