/*
 * Tests the mall tab, which is built from the emall part of the stub server's UI-manager data.
 * Each test edits that JSON with item() and mall() and sets it on the server before the main
 * screen starts, so the data is there when the app loads it. The first test checks paging, item
 * text, OK opening VideoActivity, and where focus goes when the mall is removed. The second checks
 * the page position after the mall is left and reopened, and that a pushed updateConfig refreshes
 * the pages' contents.
 */
package pritero.co.tv.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pritero.co.AndroidHost;
import pritero.co.TestEnv;
import pritero.co.base.manage.UserManage;
import pritero.co.stubserver.StubServer;
import pritero.co.tv.R;
import pritero.co.tv.manage.ServiceSrcManage;
import pritero.co.tv.ui.activity.Main2Activity;
import pritero.co.tv.ui.activity.VideoActivity;
import pritero.co.tv.ui.fragment.CallFragmentNew;
import pritero.co.tv.ui.fragment.EmallFragment;
import pritero.co.tv.ui.widget.NoScrollViewPager;

/** Mall (job 15): the pages of the UI-manager data, an item opened with OK, and the mall going away. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class MallTest {

    /** The item's screen left open would keep the focus from the next test's main screen. */
    @After
    public void destroyScreens() {
        AndroidHost.destroyLaunchedActivities();
    }

    @Test
    public void theMallTabShowsThePagesItems_andOkOpensTheFocusedItem() {
        StubServer server = TestEnv.server();
        JsonObject ui = server.getUiManagerData();
        // Two pages: the first holds two items at columns 0 and 1, the second holds one, hence the
        // page info 1/2.
        ui.add("emall", JsonParser.parseString("{\"pages\":[{\"list\":[" + item(0, "摄像头", "¥299", "cam.png") + "," + item(1, "麦克风", "¥199", "mic.png")
                + "]},{\"list\":[" + item(0, "时长包", "¥30", "time.png") + "]}]}"));
        server.setUiManagerData(ui);
        Activity main = AndroidHost.startMainScreen();

        View mallEntry = main.findViewById(R.id.tv_menubar_emall);
        // The side-menu entry appears only after the UI data has loaded, and that load waits on
        // the clock.
        TestEnv.awaitWithClock("the mall in the side menu", () -> mallEntry.getVisibility() == View.VISIBLE);
        AndroidHost.openTab(main, "商城");
        TestEnv.await("the mall's pages", () -> main.findViewById(R.id.tv_emallfragment_pageinfo) != null);
        assertEquals("1/2", ((TextView) main.findViewById(R.id.tv_emallfragment_pageinfo)).getText().toString());
        ViewGroup firstPage = main.findViewById(R.id.flay_emallpage_items);
        assertEquals(2, firstPage.getChildCount());
        assertEquals("摄像头", ((TextView) firstPage.getChildAt(0).findViewById(R.id.tv_emallpageitem_name)).getText().toString());
        assertEquals("¥199", ((TextView) firstPage.getChildAt(1).findViewById(R.id.tv_emallpageitem_price)).getText().toString());

        // Right moves focus into the page onto its first item, which OK then opens.
        AndroidHost.press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        AndroidHost.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        VideoActivity item = TvSteps.launched(VideoActivity.class);
        // The item screen joins title1 and title2 with two spaces and receives the picture URL as
        // imgSrc (src and link are the same URL here).
        assertEquals("摄像头  ¥299", ((TextView) item.findViewById(R.id.tv_video_name)).getText().toString());
        assertEquals("http://tvmanager.cloudhost.example/static/cam.png", item.getIntent().getStringExtra("imgSrc"));

        // The mall goes from the UI data while its page has the focus: menu and page still agree.
        ui.remove("emall");
        server.setUiManagerData(ui);
        // Starts a reload of the UI data by hand so the app sees that emall is gone.
        ServiceSrcManage.getInstance().updataImage();
        TestEnv.awaitWithClock("the mall gone", () -> mallEntry.getVisibility() != View.VISIBLE);
        NoScrollViewPager pager = main.findViewById(R.id.vp_main2_menu);
        // The focused view's text must be the title of the page the pager now shows, so focus has
        // not stayed on the removed mall page.
        assertEquals(pager.getAdapter().getPageTitle(pager.getCurrentItem()),
                ((TextView) main.getWindow().getDecorView().findFocus()).getText().toString());
    }

    @Test
    public void aReopenedMallPagesOnToALaterPage_andItsPagesShowTheNewDataOfAnUpdate() {
        StubServer server = TestEnv.server();
        JsonObject ui = server.getUiManagerData();
        // Three one-item pages titled 摄像头1 to 摄像头3, as built by mall().
        ui.add("emall", mall("摄像头"));
        server.setUiManagerData(ui);
        Main2Activity main = (Main2Activity) AndroidHost.startMainScreen();
        String tvId = UserManage.getInstance().getLocalUser().getLoginResult().getId();
        // Waits until the app itself holds all three mall pages, so the tab has data to build
        // from.
        TestEnv.awaitWithClock("the mall's data", () -> ServiceSrcManage.getInstance().getUiMangerResult() != null
                && ServiceSrcManage.getInstance().getUiMangerResult().getEmall() != null && ServiceSrcManage.getInstance().getUiMangerResult().getEmall().getPages().size() == 3);
        AndroidHost.chooseTab(main, R.id.tv_menubar_emall, EmallFragment.class);
        AndroidHost.chooseTab(main, R.id.tv_menubar_avcall, CallFragmentNew.class);  // the mall's view goes
        // Choosing the mall again makes its fragment rebuild the view that the switch to the call
        // tab removed.
        AndroidHost.chooseTab(main, R.id.tv_menubar_emall, EmallFragment.class);

        ui.add("emall", mall("新摄像头"));
        server.setUiManagerData(ui);
        // A newly added user relays an updateConfig command to the TV, which makes it fetch the UI
        // data again.
        server.relaySend(server.addUser("shopper@example.com", "secret", "小商", null), tvId, null, "{\"tv\":{\"action\":\"updateConfig\"}}");
        ViewPager pages = main.findViewById(R.id.vpager_emallfragment);
        // The new titles must appear and 摄像头1 must be gone; List.contains compares whole strings,
        // so 新摄像头1 does not count as 摄像头1.
        TestEnv.awaitWithClock("the new data", () -> texts(pages).contains("新摄像头1"));
        assertFalse(texts(pages).contains("摄像头1"));

        // Moving the pager to its second page must update the page info to 2/3.
        pages.setCurrentItem(1);
        TestEnv.idle();
        assertEquals("2/3", ((TextView) main.findViewById(R.id.tv_emallfragment_pageinfo)).getText().toString());
    }

    private static JsonElement mall(String title) {
        return JsonParser.parseString("{\"pages\":[{\"list\":[" + item(0, title + 1, "¥1", "a.png") + "]},{\"list\":["
                + item(0, title + 2, "¥2", "b.png") + "]},{\"list\":[" + item(0, title + 3, "¥3", "c.png") + "]}]}");
    }

    /**
     * Collects every TextView's text in the tree depth-first, each parent before its children.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        // The instanceof test in the loop condition ends the loop at once for a view that is not a
        // ViewGroup.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    private static String item(int col, String title, String price, String picture) {
        // Each item is a one-by-one cell in row 0 whose picture and link are the same URL, with
        // linkType image.
        String src = "http://tvmanager.cloudhost.example/static/" + picture;
        return "{\"row\":0,\"col\":" + col + ",\"rowspan\":1,\"colspan\":1,\"src\":\"" + src + "\",\"title1\":\"" + title
                + "\",\"title2\":\"" + price + "\",\"link\":\"" + src + "\",\"linkType\":\"image\"}";
    }
}
