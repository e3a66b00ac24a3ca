/*
 * Drives the main screen's home page end to end against the stub server. It first checks the
 * unbound state: the TV number line, the pairing QR code, and a carousel sized from the server's
 * UI data. It then has a phone send a connect request over the relay, lets the bind overlay accept
 * it, and checks the bound user's panel and carousel. Each step waits with TestEnv.awaitWithClock
 * because the screen fills in from network replies. The final BACK press has to come after
 * binding, since BACK is what unbinds.
 */
package pritero.co.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pritero.co.AndroidHost;
import pritero.co.Phone;
import pritero.co.TestEnv;
import pritero.co.base.manage.UserManage;
import pritero.co.stubserver.StubServer;
import pritero.co.tv.server.FloatBindService;
import pritero.co.tv.ui.adapter.HomeChangePageAdapter;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void homeShowsTheTvNumberThePairingCodeAndTheCarousel_thenTheBoundUsersNameAndCarousel_untilBackUnbindsHim() throws Exception {
        StubServer server = TestEnv.server();
        Activity main = AndroidHost.startMainScreen();
        String tvId = UserManage.getInstance().getLocalUser().getLoginResult().getId();

        TextView number = main.findViewById(R.id.tv_homefragment_number);
        TestEnv.awaitWithClock("the TV number", () -> number.getVisibility() == View.VISIBLE);
        // The line reads a fixed prefix, then the number the server gave this TV, then the TV's
        // server-side name in parentheses.
        assertEquals("电视号:" + server.tvNumberOf(tvId) + "(" + server.getUser(tvId).get("name").getAsString() + ")",
                number.getText().toString());
        ImageView qrcode = main.findViewById(R.id.iv_homefragment_qrcode);
        TestEnv.awaitWithClock("the pairing code", () -> qrcode.getDrawable() instanceof BitmapDrawable);
        // The pairing code is decoded as a phone would scan it, and only the path that contains
        // this TV's id is checked.
        assertTrue(Phone.scan(qrcode.getDrawable()).contains("/tv/" + tvId + "/0/index.html"));
        // The carousel has one page per entry in the UI data's home.connected array.
        int homeImages = server.getUiManagerData().getAsJsonObject("home").getAsJsonArray("connected").size();
        ViewPager carousel = main.findViewById(R.id.vpager_homefragment);
        TestEnv.awaitWithClock("the carousel from the UI data", () -> carousel.getAdapter().getCount() == homeImages);

        String phoneId = server.addUser("wang@example.com", "secret", "小王", null);
        // This relay message from the new phone asks the TV to connect; nothing is bound until the
        // overlay accepts.
        server.relaySend(phoneId, tvId, null, "{\"tv\":{\"action\":\"connect\",\"from\":\"" + phoneId + "\"}}");
        TestEnv.awaitOverlay(FloatBindService.class, "小王 即将连接TV");
        AndroidHost.advanceClock(16000);  // the overlay accepts by itself after 15 s
        assertEquals(phoneId, UserManage.getInstance().getBindUser().getId());
        TextView name = main.findViewById(R.id.tv_homefragment_name);
        TestEnv.awaitWithClock("the bound user's panel",
                () -> main.findViewById(R.id.rlay_homefragment_user).getVisibility() == View.VISIBLE);
        assertEquals("您好，小王", name.getText().toString());
        // The bound carousel switches to HomeChangePageAdapter and counts as ready once its first
        // page has an image.
        TestEnv.awaitWithClock("the bound user's carousel, from the pictures the app saved", () ->
                carousel.getAdapter() instanceof HomeChangePageAdapter && ((ImageView) carousel.getChildAt(0)).getDrawable() != null);

        // BACK clears the bound user at once, shows the large QR panel again and hides the user
        // panel.
        AndroidHost.press(main, KeyEvent.KEYCODE_BACK);
        assertNull(UserManage.getInstance().getBindUser());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rlay_homefragment_qrcode_max).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.rlay_homefragment_user).getVisibility());
    }
}
