package pritero.co.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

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
import pritero.co.base.manage.UserManage;
import pritero.co.stubserver.StubServer;
import pritero.co.tv.ui.activity.SplashActivity;
import pritero.co.tv.ui.activity.TvNameActivity;
import pritero.co.tv.ui.widget.NoScrollViewPager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class TvNameTest {

    @Test
    public void aPresetNameAndACustomNameRenameTheTvOnTheServer_anEmptyNameIsRefused() {
        StubServer server = TestEnv.server();
        Activity main = start();
        String tvId = UserManage.getInstance().getLocalUser().getLoginResult().getId();
        openTab(main, "设置");
        press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        select(main, main.findViewById(R.id.rlay_settingfragment_name));
        press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        Activity names = launch();
        assertTrue(names instanceof TvNameActivity);

        select(names, names.findViewById(R.id.rlay_name_office));
        press(names, KeyEvent.KEYCODE_DPAD_CENTER);
        await("the preset name on the server", () -> "办公室电视".equals(nameOn(server, tvId)));

        select(names, names.findViewById(R.id.rlay_name_custom));
        press(names, KeyEvent.KEYCODE_DPAD_CENTER);
        Dialog input = ShadowDialog.getLatestDialog();
        assertTrue(input.isShowing());
        input.findViewById(R.id.btn_dialoginput_ok).performClick();
        run(1000);
        assertTrue(input.isShowing());
        assertEquals("办公室电视", nameOn(server, tvId));
        ((EditText) input.findViewById(R.id.et_dialoginput_edit)).setText("书房电视");
        input.findViewById(R.id.btn_dialoginput_ok).performClick();
        await("the custom name on the server", () -> "书房电视".equals(nameOn(server, tvId)));
        assertTrue(!input.isShowing());
    }

    private static String nameOn(StubServer server, String userId) {
        return server.getUser(userId).get("name").getAsString();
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
