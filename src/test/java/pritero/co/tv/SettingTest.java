/*
 * Exercises the settings tab of the main screen and the pay dialog. The first test walks focus
 * through the tab with D-pad keys and checks the fare text, the auto-update toggle and its stored
 * preference, the About and Course screens it launches, and the recharge dialog's QR code. All
 * these steps share one activity, so focus is moved explicitly before each OK press. The second
 * test builds DialogPay directly on a bare Activity to show that its code carries the login token
 * that is current when the dialog is created.
 */
package pritero.co.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pritero.co.AndroidHost;
import pritero.co.Phone;
import pritero.co.TestEnv;
import pritero.co.base.base.MyApplication;
import pritero.co.base.httpApi.response.LoginResult;
import pritero.co.base.manage.PrefManage;
import pritero.co.base.manage.UserManage;
import pritero.co.stubserver.StubServer;
import pritero.co.tv.ui.activity.CourseActivity;
import pritero.co.tv.ui.activity.InfoOurActivity;
import pritero.co.tv.ui.widget.DialogPay;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    @Test
    public void settingsShowTheFare_flipAToggle_openAboutAndCourse_andRechargeShowsThePayCode() throws Exception {
        StubServer server = TestEnv.server();
        Activity main = AndroidHost.startMainScreen();
        String tvId = UserManage.getInstance().getLocalUser().getLoginResult().getId();
        server.setFare(tvId, 1234);
        AndroidHost.openTab(main, "设置");
        TextView fare = main.findViewById(R.id.tv_settingfragment_pay);
        // A fare of 1234 must read "12元", so the figure is shown in hundreds with the fraction
        // left off.
        TestEnv.awaitWithClock("the fare", () -> "12元".equals(fare.getText().toString()));

        // RIGHT moves focus from the tab menu into the settings content, so that moveFocusTo can
        // reach its rows.
        AndroidHost.press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        AndroidHost.moveFocusTo(main, main.findViewById(R.id.rlay_settingfragment_update));
        // RIGHT on the update row flips auto-update; after one press both the label and the stored
        // preference must read as off.
        AndroidHost.press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("已关闭", ((TextView) main.findViewById(R.id.tv_settingfragment_update)).getText().toString());
        assertFalse(MyApplication.getInstance().getPrefManage().getBooleanValueByKey(PrefManage.BooleanKey.isAotoUpdate));

        AndroidHost.moveFocusTo(main, main.findViewById(R.id.rlay_settingfragment_about));
        AndroidHost.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        Activity about = AndroidHost.launchFocused();
        assertTrue(about instanceof InfoOurActivity);
        // The About pager holds one page per entry in the UI data's about array.
        assertEquals(server.getUiManagerData().getAsJsonArray("about").size(),
                ((ViewPager) about.findViewById(R.id.vpager_infoour)).getAdapter().getCount());

        AndroidHost.moveFocusTo(main, main.findViewById(R.id.rlay_settingfragment_ketang));
        AndroidHost.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        Activity course = AndroidHost.launchFocused();
        assertTrue(course instanceof CourseActivity);
        assertEquals(View.VISIBLE, course.findViewById(R.id.rlay_course_item2).getVisibility());
        assertTrue(course.findViewById(R.id.rlay_course_item3).getVisibility() != View.VISIBLE);

        AndroidHost.moveFocusTo(main, main.findViewById(R.id.rlay_settingfragment_pay));
        AndroidHost.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        Dialog pay = ShadowDialog.getLatestDialog();
        assertTrue(pay instanceof DialogPay && pay.isShowing());
        ImageView code = pay.findViewById(R.id.iv_dialogqrcode_img);
        TestEnv.awaitWithClock("the pay code", () -> code.getDrawable() instanceof BitmapDrawable);
        assertTrue(Phone.scan(code.getDrawable()).contains("uid=" + tvId));
    }

    @Test
    public void aNewLoginTokenGetsAPayCodeOfItsOwn() throws Exception {
        String tvId = AndroidHost.logIn();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        payCode(screen);
        // Replaces the stored login with one that has the same id and a new token, without logging
        // in again.
        UserManage.getInstance().getLocalUser().setLoginResult(new Gson().fromJson(
                "{\"id\":\"" + tvId + "\",\"token\":\"renewed\"}", LoginResult.class));
        // The second dialog's code ends with the new token, so the token is read when each dialog
        // is created.
        assertTrue(payCode(screen).endsWith("uid=" + tvId + "&token=renewed"));
    }

    private static String payCode(Activity screen) throws Exception {
        // Each call creates a fresh dialog on the given screen and decodes its QR code once the
        // bitmap is set.
        ImageView code = new DialogPay.Builder().CreateDialog(screen).findViewById(R.id.iv_dialogqrcode_img);
        TestEnv.awaitWithClock("the pay code", () -> code.getDrawable() instanceof BitmapDrawable);
        return Phone.scan(code.getDrawable());
    }
}
