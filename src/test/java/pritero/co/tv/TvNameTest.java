/*
 * Covers renaming the TV from TvNameActivity. A preset row, or a custom name typed into an input
 * dialog, is sent to the stub server, and nameOn reads the result back from the server's user
 * record. The first test reaches the screen from the settings tab and checks that an empty custom
 * name keeps the dialog open. The other tests open the screen directly: one checks that a failed
 * request restores the old name, and one checks that with no user logged in OK only closes the
 * dialog.
 */
package pritero.co.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pritero.co.AndroidHost;
import pritero.co.TestEnv;
import pritero.co.base.entities.LocalUser;
import pritero.co.base.manage.UserManage;
import pritero.co.stubserver.StubServer;
import pritero.co.tv.ui.activity.TvNameActivity;

@RunWith(RobolectricTestRunner.class)
public class TvNameTest {

    @Test
    public void aPresetNameAndACustomNameRenameTheTvOnTheServer_anEmptyNameIsRefused() {
        StubServer server = TestEnv.server();
        Activity main = AndroidHost.startMainScreen();
        String tvId = UserManage.getInstance().getLocalUser().getLoginResult().getId();
        AndroidHost.openTab(main, "设置");
        AndroidHost.press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        AndroidHost.moveFocusTo(main, main.findViewById(R.id.rlay_settingfragment_name));
        AndroidHost.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        Activity names = AndroidHost.launchFocused();
        assertTrue(names instanceof TvNameActivity);

        AndroidHost.moveFocusTo(names, names.findViewById(R.id.rlay_name_office));
        AndroidHost.press(names, KeyEvent.KEYCODE_DPAD_CENTER);
        TestEnv.awaitWithClock("the preset name on the server", () -> "办公室电视".equals(nameOn(server, tvId)));

        AndroidHost.moveFocusTo(names, names.findViewById(R.id.rlay_name_custom));
        AndroidHost.press(names, KeyEvent.KEYCODE_DPAD_CENTER);
        Dialog input = ShadowDialog.getLatestDialog();
        assertTrue(input.isShowing());
        // The dialog layout has a second input that stays hidden; text goes into
        // et_dialoginput_edit.
        assertTrue("one field, the one it reads", !input.findViewById(R.id.et_dialog_input).isShown());
        input.findViewById(R.id.btn_dialoginput_ok).performClick();
        // OK was pressed with the field empty; after a second of clock the dialog is still open
        // and the server keeps the preset name.
        AndroidHost.advanceClock(1000);
        assertTrue(input.isShowing());
        assertEquals("办公室电视", nameOn(server, tvId));
        ((EditText) input.findViewById(R.id.et_dialoginput_edit)).setText("书房电视");
        input.findViewById(R.id.btn_dialoginput_ok).performClick();
        TestEnv.awaitWithClock("the custom name on the server", () -> "书房电视".equals(nameOn(server, tvId)));
        assertTrue(!input.isShowing());
    }

    @Test
    public void aRenameTheServerNeverGotLeavesTheOldName() {
        String tvId = AndroidHost.logIn();
        String old = UserManage.getInstance().getLocalUser().getLoginResult().getName();
        Activity names = Robolectric.buildActivity(TvNameActivity.class).setup().get();
        // The old proxy port is kept so that finally can restore it for later tests in this JVM.
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");  // the network is down
        try {
            names.findViewById(R.id.rlay_name_office).performClick();
            // Polls until the local login name equals the old one, which it must once the request
            // has failed.
            TestEnv.await("the old name back", () -> old.equals(UserManage.getInstance().getLocalUser().getLoginResult().getName()));
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        // The custom row's label also shows the old name, in parentheses.
        assertEquals("自定义名称(" + old + ")", ((TextView) names.findViewById(R.id.tv_name_custom)).getText().toString());
        assertEquals(old, nameOn(TestEnv.server(), tvId));
    }

    @Test
    public void aCustomNameWithNoUserLoggedInOnlyClosesTheDialog() {
        LocalUser user = UserManage.getInstance().getLocalUser();
        // No user is logged in while the screen runs; finally restores the saved user because
        // UserManage is an app-wide singleton.
        UserManage.getInstance().setCurrentUser(null);
        try {
            Activity names = Robolectric.buildActivity(TvNameActivity.class).setup().get();
            names.findViewById(R.id.rlay_name_custom).performClick();
            Dialog input = ShadowDialog.getLatestDialog();
            ((EditText) input.findViewById(R.id.et_dialoginput_edit)).setText("书房电视");
            input.findViewById(R.id.btn_dialoginput_ok).performClick();
            assertTrue(!input.isShowing());
        } finally {
            UserManage.getInstance().setCurrentUser(user);
        }
    }

    /**
     * Reads the name field of the user record the stub server holds for that id.
     */
    private static String nameOn(StubServer server, String userId) {
        return server.getUser(userId).get("name").getAsString();
    }
}
