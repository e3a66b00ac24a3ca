package pritero.co.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.view.KeyEvent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import pritero.co.AndroidHost;
import pritero.co.TestEnv;
import pritero.co.base.manage.UserManage;
import pritero.co.stubserver.StubServer;
import pritero.co.tv.ui.activity.Main2Activity;
import pritero.co.tv.ui.activity.SplashActivity;
import pritero.co.tv.ui.widget.NoScrollViewPager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class StartTest {

    @Test
    public void theLauncherOpensTheMainScreen_theMenuSwitchesThePage_theMallTabComesWithTheServersData_andBackExits() {
        StubServer server = TestEnv.server();
        JsonObject withMall = server.getUiManagerData();
        JsonObject withoutMall = withMall.deepCopy();
        withoutMall.remove("emall");
        server.setUiManagerData(withoutMall);
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AndroidHost.bindServices();
        AndroidHost.runStartedServices();
        Activity main = AndroidHost.launchStartedActivity();
        assertTrue(splash.isFinishing());
        assertTrue(main instanceof Main2Activity);
        ((ShadowViewRootImpl) Shadow.extract(main.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
        await("the device login", () -> UserManage.getInstance().getLocalUser() != null);
        String tvId = UserManage.getInstance().getLocalUser().getLoginResult().getId();

        NoScrollViewPager pager = main.findViewById(R.id.vp_main2_menu);
        PagerAdapter tabs = pager.getAdapter();
        assertEquals("首页", tabs.getPageTitle(pager.getCurrentItem()));
        press(main, KeyEvent.KEYCODE_DPAD_DOWN);
        press(main, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("联系人", tabs.getPageTitle(pager.getCurrentItem()));
        press(main, KeyEvent.KEYCODE_DPAD_DOWN);
        press(main, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("设置", tabs.getPageTitle(pager.getCurrentItem()));

        server.setUiManagerData(withMall);
        String phoneId = server.addUser("li@example.com", "secret", "小李", null);
        server.relaySend(phoneId, tvId, null, "{\"tv\":{\"action\":\"updateConfig\"}}");
        await("the mall tab", () -> tabs.getCount() == 6);
        assertEquals("设置", tabs.getPageTitle(pager.getCurrentItem()));
        press(main, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("商城", tabs.getPageTitle(pager.getCurrentItem()));

        press(main, KeyEvent.KEYCODE_BACK);
        assertTrue(main.isFinishing());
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
