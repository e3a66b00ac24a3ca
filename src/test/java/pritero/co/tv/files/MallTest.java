package pritero.co.tv.files;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pritero.co.AndroidHost;
import pritero.co.TestEnv;
import pritero.co.stubserver.StubServer;
import pritero.co.tv.R;
import pritero.co.tv.manage.ServiceSrcManage;
import pritero.co.tv.ui.activity.VideoActivity;
import pritero.co.tv.ui.widget.NoScrollViewPager;

/** Mall (job 15): the pages of the UI-manager data, an item opened with OK, and the mall going away. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class MallTest {

    @Test
    public void theMallTabShowsThePagesItems_andOkOpensTheFocusedItem() {
        StubServer server = TestEnv.server();
        JsonObject ui = server.getUiManagerData();
        ui.add("emall", JsonParser.parseString("{\"pages\":[{\"list\":[" + item(0, "摄像头", "¥299", "cam.png") + "," + item(1, "麦克风", "¥199", "mic.png")
                + "]},{\"list\":[" + item(0, "时长包", "¥30", "time.png") + "]}]}"));
        server.setUiManagerData(ui);
        Activity main = AndroidHost.startMainScreen();

        View mallEntry = main.findViewById(R.id.tv_menubar_emall);
        TestEnv.awaitWithClock("the mall in the side menu", () -> mallEntry.getVisibility() == View.VISIBLE);
        AndroidHost.openTab(main, "商城");
        TestEnv.await("the mall's pages", () -> main.findViewById(R.id.tv_emallfragment_pageinfo) != null);
        assertEquals("1/2", ((TextView) main.findViewById(R.id.tv_emallfragment_pageinfo)).getText().toString());
        ViewGroup firstPage = main.findViewById(R.id.flay_emallpage_items);
        assertEquals(2, firstPage.getChildCount());
        assertEquals("摄像头", ((TextView) firstPage.getChildAt(0).findViewById(R.id.tv_emallpageitem_name)).getText().toString());
        assertEquals("¥199", ((TextView) firstPage.getChildAt(1).findViewById(R.id.tv_emallpageitem_price)).getText().toString());

        AndroidHost.press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        AndroidHost.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        VideoActivity item = TvSteps.launched(VideoActivity.class);
        assertEquals("摄像头  ¥299", ((TextView) item.findViewById(R.id.tv_video_name)).getText().toString());
        assertEquals("http://tvmanager.cloudhost.example/static/cam.png", item.getIntent().getStringExtra("imgSrc"));

        // The mall goes from the UI data while its page has the focus: menu and page still agree.
        ui.remove("emall");
        server.setUiManagerData(ui);
        ServiceSrcManage.getInstance().updataImage();
        TestEnv.awaitWithClock("the mall gone", () -> mallEntry.getVisibility() != View.VISIBLE);
        NoScrollViewPager pager = main.findViewById(R.id.vp_main2_menu);
        assertEquals(pager.getAdapter().getPageTitle(pager.getCurrentItem()),
                ((TextView) main.getWindow().getDecorView().findFocus()).getText().toString());
    }

    private static String item(int col, String title, String price, String picture) {
        String src = "http://tvmanager.cloudhost.example/static/" + picture;
        return "{\"row\":0,\"col\":" + col + ",\"rowspan\":1,\"colspan\":1,\"src\":\"" + src + "\",\"title1\":\"" + title
                + "\",\"title2\":\"" + price + "\",\"link\":\"" + src + "\",\"linkType\":\"image\"}";
    }
}
