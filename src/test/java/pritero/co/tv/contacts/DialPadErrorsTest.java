/*
 * Feeds the Call tab's number pad three numbers that find no user and checks what each one gets.
 * It then checks that destroying the screen while an SMS invite's reply is still pending throws
 * nothing. dial clears the input by long-pressing delete before typing, so one number never runs
 * into the last. It also idles the looper after OK so that any dialog or toast is up before the
 * checks. The call field holds the Call tab view that dial uses, so each test sets it first.
 */
package pritero.co.tv.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import pritero.co.AndroidHost;
import pritero.co.TestEnv;
import pritero.co.base.base.MyApplication;
import pritero.co.base.manage.PrefManage;
import pritero.co.stubserver.StubServer;
import pritero.co.tv.R;
import pritero.co.tv.ui.activity.Main2Activity;
import pritero.co.tv.ui.fragment.CallFragmentNew;
import pritero.co.tv.ui.widget.DialogCallSendSms;
import pritero.co.tv.ui.widget.DialogError;

/** Job 8, not found: an unknown number, a phone no user has (SMS invite), another length. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-hdpi")
public class DialPadErrorsTest {

    private View call;

    @Test
    public void anUnknownNumberShowsTheError_anUnboundPhoneOffersTheSmsInvite_andAnotherLengthIsRefused() {
        StubServer server = TestEnv.server();
        call = AndroidHost.chooseTab(AndroidHost.mainScreenWithTvNumber(), R.id.tv_menubar_avcall, CallFragmentNew.class);

        // An 8-digit number the server does not know gives the error dialog, with the number in
        // its title.
        dial("20000000");
        TestEnv.await("the error", () -> ShadowDialog.getLatestDialog() instanceof DialogError);
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        String title = ((android.widget.TextView) error.findViewById(R.id.tv_dialogerror_title)).getText().toString();
        assertTrue(title, title.contains("未找到(20000000)"));
        error.findViewById(R.id.btn_dialogerror_ok).performClick();
        assertFalse(error.isShowing());

        // An 11-digit phone number with no user gives the SMS offer. The offer's OK opens a second
        // SMS dialog with the invite text, and that dialog's OK sends the invite.
        dial("13900001111");
        TestEnv.await("the SMS offer", () -> ShadowDialog.getLatestDialog() instanceof DialogCallSendSms);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(text(offer, R.id.tv_sendsms_content).contains("13900001111"));
        offer.findViewById(R.id.btn_sendsms_ok).performClick();
        Dialog invite = ShadowDialog.getLatestDialog();
        assertTrue(invite != offer && invite.isShowing());
        assertTrue(text(invite, R.id.tv_sendsms_content).endsWith("邀请您进入谈吧享用电视大屏通话"));
        invite.findViewById(R.id.btn_sendsms_ok).performClick();
        TestEnv.await("the invite sent", () -> "短信已成功发送".equals(ShadowToast.getTextOfLatestToast()));
        List<JsonObject> invites = server.getSmsInvites();
        assertEquals(1, invites.size());
        assertEquals("13900001111", invites.get(0).get("phone").getAsString());
        String tvNumber = MyApplication.getInstance().getPrefManage().getStringValueByKey(PrefManage.StringKey.tvNumber);
        // The invite's name ends with the TV number read from the app's preferences.
        assertTrue(invites.get(0).get("name").getAsString().endsWith("(电视号：" + tvNumber + ")"));

        // Three digits are refused at once with a toast, so the latest dialog, the invite, stays
        // closed.
        dial("123");
        assertEquals("输入长度不合法", ShadowToast.getTextOfLatestToast());
        assertFalse("no search is left running", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void leavingTheScreenWhileTheSmsInviteIsOnItsWayCrashesNothing() throws InterruptedException {
        StubServer server = TestEnv.server();
        AndroidHost.logIn();
        // The main screen is built through a controller so the test can destroy it later.
        ActivityController<Main2Activity> screen = Robolectric.buildActivity(Main2Activity.class).setup();
        call = AndroidHost.chooseTab(screen.get(), R.id.tv_menubar_avcall, CallFragmentNew.class);
        dial("13900002222");
        TestEnv.await("the SMS offer", () -> ShadowDialog.getLatestDialog() instanceof DialogCallSendSms);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sendsms_ok).performClick();
        // The count is taken after the offer's OK and before the invite's OK, so the loop below
        // waits for exactly that one invite.
        int sent = server.getSmsInvites().size();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sendsms_ok).performClick();
        // Polls at most 1000 times with a 10 ms sleep, about ten seconds in all.
        for (int i = 0; i < 1000 && server.getSmsInvites().size() == sent; i++)
            Thread.sleep(10);  // the server has it; its answer waits for the main looper
        assertEquals(sent + 1, server.getSmsInvites().size());
        // The screen is destroyed while the reply still waits. The sleep gives the reply time to
        // arrive, and idle then delivers it after the destroy; the test passes if nothing throws.
        screen.pause().stop().destroy();
        Thread.sleep(300);
        TestEnv.idle();
    }

    /** Clears the input (long press on delete), types the digits on the pad and clicks OK. */
    private void dial(String number) {
        call.findViewById(R.id.btn_numkey_del).performLongClick();
        Contacts.typeNumber(call, number);
        call.findViewById(R.id.btn_calladd_ok).performClick();
        TestEnv.idle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
