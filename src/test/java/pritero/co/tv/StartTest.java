/*
 * Follows the app from the launcher onward. The splash screen hands over to Main2Activity, the
 * device logs in, and D-pad keys move through the tab menu. Relayed updateConfig messages then
 * make the tab list grow or shrink as the stub server's UI data gains or loses its emall entry.
 * The second test checks MainActivity's wake lock against the activity lifecycle.
 */
package pritero.co.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.KeyEvent;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import pritero.co.AndroidHost;
import pritero.co.TestEnv;
import pritero.co.base.manage.UserManage;
import pritero.co.stubserver.StubServer;
import pritero.co.tv.ui.activity.Main2Activity;
import pritero.co.tv.ui.activity.MainActivity;
import pritero.co.tv.ui.widget.NoScrollViewPager;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void theLauncherOpensTheMainScreen_theMenuSwitchesThePage_theMallTabComesWithTheServersData_andBackExits() {
        StubServer server = TestEnv.server();
        JsonObject withMall = server.getUiManagerData();
        // A deep copy, so that removing emall leaves withMall whole for the later swaps.
        JsonObject withoutMall = withMall.deepCopy();
        withoutMall.remove("emall");
        server.setUiManagerData(withoutMall);
        Activity splash = AndroidHost.startLauncher();
        Activity main = AndroidHost.launchFocused();
        assertTrue(splash.isFinishing());
        assertTrue(main instanceof Main2Activity);
        // The login runs in the background, and tvId can only be read after it has finished.
        TestEnv.awaitWithClock("the device login", () -> UserManage.getInstance().getLocalUser() != null);
        String tvId = UserManage.getInstance().getLocalUser().getLoginResult().getId();

        NoScrollViewPager pager = main.findViewById(R.id.vp_main2_menu);
        PagerAdapter tabs = pager.getAdapter();
        assertEquals("首页", tabs.getPageTitle(pager.getCurrentItem()));
        // Two DOWN presses take the page from the home tab to contacts, and two more take it to
        // settings.
        AndroidHost.press(main, KeyEvent.KEYCODE_DPAD_DOWN);
        AndroidHost.press(main, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("联系人", tabs.getPageTitle(pager.getCurrentItem()));
        AndroidHost.press(main, KeyEvent.KEYCODE_DPAD_DOWN);
        AndroidHost.press(main, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("设置", tabs.getPageTitle(pager.getCurrentItem()));

        server.setUiManagerData(withMall);
        String phoneId = server.addUser("li@example.com", "secret", "小李", null);
        server.relaySend(phoneId, tvId, null, "{\"tv\":{\"action\":\"updateConfig\"}}");
        // With the mall entry the adapter holds six tabs; without it, five.
        TestEnv.awaitWithClock("the mall tab", () -> tabs.getCount() == 6);
        // Inserting the mall tab keeps the selection on settings, and one UP press reaches the
        // mall, so the mall sits right before settings.
        assertEquals("设置", tabs.getPageTitle(pager.getCurrentItem()));
        AndroidHost.press(main, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("商城", tabs.getPageTitle(pager.getCurrentItem()));
        server.setUiManagerData(withoutMall);
        server.relaySend(phoneId, tvId, null, "{\"tv\":{\"action\":\"updateConfig\"}}");
        TestEnv.awaitWithClock("the mall tab gone", () -> tabs.getCount() == 5);
        // The tab is removed and added again, so the later check covers a mall fragment created
        // after a removal.
        server.setUiManagerData(withMall);
        server.relaySend(phoneId, tvId, null, "{\"tv\":{\"action\":\"updateConfig\"}}");
        TestEnv.awaitWithClock("the mall tab again", () -> tabs.getCount() == 6);
        AndroidHost.openTab(main, "商城");
        // Index 4 is the mall tab in the six-tab list, and its fragment must be attached after it
        // was re-added.
        assertTrue("the tab's new mall fragment shows", ((FragmentPagerAdapter) tabs).getItem(4).isAdded());

        AndroidHost.press(main, KeyEvent.KEYCODE_BACK);
        assertTrue(main.isFinishing());
    }

    @Test
    public void theOlderMainScreenKeepsTheScreenOnOnlyWhileShown() {
        // setup() runs create, start and resume, after which the latest wake lock must be held.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        main.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        main.resume();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Finishes the lifecycle the test opened.
        main.pause().stop().destroy();
    }
}
