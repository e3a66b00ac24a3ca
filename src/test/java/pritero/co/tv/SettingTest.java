package pritero.co.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import pritero.co.AndroidHost;
import pritero.co.TestEnv;
import pritero.co.base.base.MyApplication;
import pritero.co.base.manage.PrefManage;
import pritero.co.base.manage.UserManage;
import pritero.co.stubserver.StubServer;
import pritero.co.tv.ui.activity.CourseActivity;
import pritero.co.tv.ui.activity.InfoOurActivity;
import pritero.co.tv.ui.activity.SplashActivity;
import pritero.co.tv.ui.widget.DialogPay;
import pritero.co.tv.ui.widget.NoScrollViewPager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class SettingTest {

    @Test
    public void settingsShowTheFare_flipAToggle_openAboutAndCourse_andRechargeShowsThePayCode() throws Exception {
        StubServer server = TestEnv.server();
        Activity main = start();
        String tvId = UserManage.getInstance().getLocalUser().getLoginResult().getId();
        server.setFare(tvId, 1234);
        openTab(main, "设置");
        TextView fare = main.findViewById(R.id.tv_settingfragment_pay);
        await("the fare", () -> "12元".equals(fare.getText().toString()));

        press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        select(main, main.findViewById(R.id.rlay_settingfragment_update));
        press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("已关闭", ((TextView) main.findViewById(R.id.tv_settingfragment_update)).getText().toString());
        assertFalse(MyApplication.getInstance().getPrefManage().getBooleanValueByKey(PrefManage.BooleanKey.isAotoUpdate));

        select(main, main.findViewById(R.id.rlay_settingfragment_about));
        press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        Activity about = launch();
        assertTrue(about instanceof InfoOurActivity);
        assertEquals(server.getUiManagerData().getAsJsonArray("about").size(),
                ((ViewPager) about.findViewById(R.id.vpager_infoour)).getAdapter().getCount());

        select(main, main.findViewById(R.id.rlay_settingfragment_ketang));
        press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        Activity course = launch();
        assertTrue(course instanceof CourseActivity);
        assertEquals(View.VISIBLE, course.findViewById(R.id.rlay_course_item2).getVisibility());
        assertTrue(course.findViewById(R.id.rlay_course_item3).getVisibility() != View.VISIBLE);

        select(main, main.findViewById(R.id.rlay_settingfragment_pay));
        press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        Dialog pay = ShadowDialog.getLatestDialog();
        assertTrue(pay instanceof DialogPay && pay.isShowing());
        ImageView code = pay.findViewById(R.id.iv_dialogqrcode_img);
        await("the pay code", () -> code.getDrawable() instanceof BitmapDrawable);
        assertTrue(decode(((BitmapDrawable) code.getDrawable()).getBitmap()).contains("uid=" + tvId));
    }

    private static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    /** The launcher as Android starts it on a TV (no touch screen), the login, the main screen. */
    private static Activity start() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        Robolectric.buildActivity(SplashActivity.class).setup();
        AndroidHost.bindServices();
        AndroidHost.runStartedServices();
        Activity main = launch();
        await("the device login", () -> UserManage.getInstance().getLocalUser() != null);
        return main;
    }

    /** Launches the activity the app started, its window taking the focus as on a device. */
    private static Activity launch() {
        Activity activity = AndroidHost.launchStartedActivity();
        ((ShadowViewRootImpl) Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
        return activity;
    }

    /** Moves down the side menu to the tab of that title. */
    private static void openTab(Activity main, String title) {
        NoScrollViewPager pager = main.findViewById(R.id.vp_main2_menu);
        for (int i = 0; i < 8 && !title.equals(pager.getAdapter().getPageTitle(pager.getCurrentItem())); i++)
            press(main, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(title, pager.getAdapter().getPageTitle(pager.getCurrentItem()));
    }

    /** Moves the focus up or down to the view. */
    private static void select(Activity activity, View view) {
        int[] target = new int[2];
        int[] at = new int[2];
        for (int i = 0; i < 12 && !view.isFocused(); i++) {
            view.getLocationOnScreen(target);
            activity.getWindow().getDecorView().findFocus().getLocationOnScreen(at);
            press(activity, target[1] > at[1] ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP);
        }
        assertTrue(view.isFocused());
    }

    private static void press(Activity activity, int keyCode) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            activity.getWindow().getDecorView().getViewRootImpl().dispatchInputEvent(new KeyEvent(now, now, action, keyCode, 0));
        run(300);
    }

    /** Runs the main looper, its clock going on, until done holds; fails after thirty seconds (CI has two cores). */
    private static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            run(100);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
