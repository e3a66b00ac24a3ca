package pritero.co.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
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
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import pritero.co.AndroidHost;
import pritero.co.TestEnv;
import pritero.co.base.manage.UserManage;
import pritero.co.stubserver.StubServer;
import pritero.co.tv.ui.activity.SplashActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class HomeTest {

    @Test
    public void homeShowsTheTvNumberThePairingCodeAndTheCarousel_thenTheBoundUsersName_untilBackUnbindsHim() throws Exception {
        StubServer server = TestEnv.server();
        Activity main = start();
        String tvId = UserManage.getInstance().getLocalUser().getLoginResult().getId();

        TextView number = main.findViewById(R.id.tv_homefragment_number);
        await("the TV number", () -> number.getVisibility() == View.VISIBLE);
        assertEquals("电视号:" + server.tvNumberOf(tvId) + "(" + server.getUser(tvId).get("name").getAsString() + ")",
                number.getText().toString());
        ImageView qrcode = main.findViewById(R.id.iv_homefragment_qrcode);
        await("the pairing code", () -> qrcode.getDrawable() instanceof BitmapDrawable);
        assertTrue(decode(qrcode.getDrawable()).contains("/tv/" + tvId + "/0/index.html"));
        int homeImages = server.getUiManagerData().getAsJsonObject("home").getAsJsonArray("connected").size();
        ViewPager carousel = main.findViewById(R.id.vpager_homefragment);
        await("the carousel from the UI data", () -> carousel.getAdapter().getCount() == homeImages);

        String phoneId = server.addUser("wang@example.com", "secret", "小王", null);
        server.relaySend(phoneId, tvId, null, "{\"tv\":{\"action\":\"connect\",\"from\":\"" + phoneId + "\"}}");
        await("the bind overlay", () -> AndroidHost.runStartedServices() > 0);
        TestEnv.await("the phone user on the overlay", () -> overlayText(main).contains("小王"));
        run(16000);  // the overlay accepts by itself after 15 s
        assertEquals(phoneId, UserManage.getInstance().getBindUser().getId());
        TextView name = main.findViewById(R.id.tv_homefragment_name);
        await("the bound user's panel", () -> main.findViewById(R.id.rlay_homefragment_user).getVisibility() == View.VISIBLE);
        assertEquals("您好，小王", name.getText().toString());

        press(main, KeyEvent.KEYCODE_BACK);
        assertNull(UserManage.getInstance().getBindUser());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rlay_homefragment_qrcode_max).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.rlay_homefragment_user).getVisibility());
    }

    /** The launcher as Android starts it on a TV (no touch screen), the login, the main screen. */
    private static Activity start() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        Robolectric.buildActivity(SplashActivity.class).setup();
        AndroidHost.bindServices();
        AndroidHost.runStartedServices();
        Activity main = AndroidHost.launchStartedActivity();
        ((ShadowViewRootImpl) Shadow.extract(main.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
        await("the device login", () -> UserManage.getInstance().getLocalUser() != null);
        return main;
    }

    /** The text of the bind overlay FloatBindService put on the screen, or "" when none is there. */
    private static String overlayText(Activity activity) {
        WindowManager wm = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            TextView msg = view.findViewById(R.id.tv_float_msg);
            if (msg != null)
                return msg.getText().toString();
        }
        return "";
    }

    private static String decode(Drawable drawable) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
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
