/*
 * Checks that once a phone user binds to the TV, the home screen switches to that user's carousel
 * and pages through it on its own. The stub's UI data is altered so the user's carousel has three
 * pages against the default two, which makes the switch visible. The phone's connect goes through
 * the relay, and the bind overlay's timeout completes the bind.
 */
package pritero.co.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pritero.co.AndroidHost;
import pritero.co.TestEnv;
import pritero.co.base.manage.UserManage;
import pritero.co.stubserver.StubServer;
import pritero.co.tv.server.FloatBindService;
import pritero.co.tv.ui.adapter.HomeChangePageAdapter;

/** Home (job 4): the bound user's carousel plays by itself through all its pages. */
@RunWith(RobolectricTestRunner.class)
public class HomeCarouselTest {
    @Test
    public void theBoundUsersCarouselPlaysToItsLastPage() {
        StubServer server = TestEnv.server();
        JsonObject ui = server.getUiManagerData();
        // The third entry of the connected list in the home section of the UI data.
        JsonObject third = ui.getAsJsonObject("home").getAsJsonArray("connected").get(2).getAsJsonObject();
        third.add("android", third.remove("all"));  // the default carousel 2 pages, the (android) user's 3
        server.setUiManagerData(ui);
        Activity main = AndroidHost.startMainScreen();
        String tvId = UserManage.getInstance().getLocalUser().getLoginResult().getId();
        String phoneId = server.addUser("zhou@example.com", "secret", "小周", null);
        // Sent straight through relaySend as a tv connect from the phone to the TV's id.
        server.relaySend(phoneId, tvId, null, "{\"tv\":{\"action\":\"connect\",\"from\":\"" + phoneId + "\"}}");
        TestEnv.awaitOverlay(FloatBindService.class, "小周 即将连接TV");
        // 16 s of looper time passes the overlay's countdown, so the phone becomes bound without a
        // key.
        AndroidHost.advanceClock(16000);
        ViewPager carousel = main.findViewById(R.id.vpager_homefragment);
        TestEnv.awaitWithClock("the bound user's carousel", () -> carousel.getAdapter() instanceof HomeChangePageAdapter);
        // Three pages shows the bound user's entry is in use, not the default two-page carousel.
        assertEquals(3, carousel.getAdapter().getCount());
        boolean last = false;
        // At most four steps of 7 s of looper time; the loop stops once index 2, the last of the
        // three pages, is current.
        for (int i = 0; i < 4 && !last; i++) {
            AndroidHost.advanceClock(7000);
            last = carousel.getCurrentItem() == 2;
        }
        assertTrue("the carousel reaches its last page", last);
    }
}
