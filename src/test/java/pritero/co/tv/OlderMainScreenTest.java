/*
 * Checks that MainActivity's page indicator keeps one dot per pager page. It does this first for
 * the bound user's local pages from ServiceSrcManage, then for a partner app's pages from the stub
 * server. The UI data is doubled and reloaded, and the bound user is set, before the activity is
 * built, so the screen starts with both.
 */
package pritero.co.tv;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import pritero.co.AndroidHost;
import pritero.co.TestEnv;
import pritero.co.base.httpApi.response.UserInfoResult;
import pritero.co.base.manage.UserManage;
import pritero.co.tv.manage.ServiceSrcManage;
import pritero.co.tv.ui.activity.MainActivity;

/**
 * Home (job 4) on the older main screen. A class of its own: the UI data it loads stays in the
 * app-wide ServiceSrcManage, which would change what HomeTest's main screen starts with.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderMainScreenTest {

    @Test
    public void aDotForEachOfTheBoundUsersPages_localOrThePartners() {
        AndroidHost.logIn();
        JsonObject data = TestEnv.server().getUiManagerData();
        JsonArray connected = data.getAsJsonObject("home").getAsJsonArray("connected");
        connected.addAll(connected.deepCopy());  // more pages than the pager holds views
        TestEnv.server().setUiManagerData(data);
        ServiceSrcManage.getInstance().updataImage();
        // updataImage loads in the background, and getHomeChangePath(null) stays empty until it
        // has finished.
        TestEnv.await("the UI data", () -> !ServiceSrcManage.getInstance().getHomeChangePath(null).isEmpty());
        UserInfoResult user = new UserInfoResult();
        user.setName("小赵");
        UserManage.getInstance().setBindUser(user);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ViewPager pages = main.get().findViewById(R.id.vpager_main);
        LinearLayout dots = main.get().findViewById(R.id.llay_main_point);
        // Both the page count and the dot count must equal the number of local paths.
        int local = ServiceSrcManage.getInstance().getHomeChangePath(null).size();
        assertEquals(local, pages.getAdapter().getCount());
        assertEquals(local, dots.getChildCount());

        String ad = "http://tvmanager.cloudhost.example/static/home1.png";
        TestEnv.server().setPartnerApp("acme", null, List.of(ad, ad));
        // The user's app name points at the partner registered just above, which has two identical
        // images.
        user.setAppName("acme");
        // Pausing and resuming is what makes the screen pick up the partner's pages here; the
        // await then sees two pages, and two dots must follow.
        main.pause().resume();
        TestEnv.await("the partner's pages", () -> pages.getAdapter().getCount() == 2);
        assertEquals(2, dots.getChildCount());
    }
}
