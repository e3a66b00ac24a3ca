/*
 * Checks the Call tab's history as calls are made: first one dialled through the number pad and
 * the found-user dialog, then a group call the TV joins. callUntilHungUp runs each call screen,
 * ends it at the credit check and destroys it, so the history holds the finished call when the
 * test looks again. Started activities are first watched with peekNextStartedActivity, which
 * leaves the intent queued, and then taken with getNextStartedActivity. That way each await sees
 * only a newly started screen. The newest call is row 0 of the history.
 */
package pritero.co.tv.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import pritero.co.AndroidHost;
import pritero.co.TestEnv;
import pritero.co.base.base.MyApplication;
import pritero.co.base.entities.AvSessionInfo;
import pritero.co.base.manage.UserManage;
import pritero.co.stubserver.StubServer;
import pritero.co.tv.R;
import pritero.co.tv.ui.activity.AVCallGroupActivity;
import pritero.co.tv.ui.fragment.CallFragmentNew;
import pritero.co.tv.ui.widget.DialogChoiceMembers;
import pritero.co.tv.ui.widget.DialogError;
import pritero.co.tv.ui.widget.DialogPay;
import pritero.co.tv.ui.widget.DialogSearchUser;

/**
 * Job 9: the calls made show in the Call tab's history; calling again from it starts the call with
 * its one member, or first lets the user choose among several.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-hdpi")
public class CallHistoryTest {

    private StubServer server;

    @Test
    public void callsMadeAppearInTheHistory_callingAgainStartsTheCallOrWithSeveralMembersOffersTheChoice() {
        server = TestEnv.server();
        String hanmei = server.addUser("hanmei@example.com", "pw", "韩梅", null);
        String number = server.createTvNumber(hanmei);
        View call = AndroidHost.chooseTab(AndroidHost.mainScreenWithTvNumber(), R.id.tv_menubar_avcall, CallFragmentNew.class);
        RecyclerView history = call.findViewById(R.id.recyclerView_call);
        // With no calls made yet, the empty-history text shows.
        assertEquals(View.VISIBLE, call.findViewById(R.id.tv_call_no_data).getVisibility());

        Contacts.typeNumber(call, number);
        call.findViewById(R.id.btn_calladd_ok).performClick();
        TestEnv.await("the found user", () -> ShadowDialog.getLatestDialog() instanceof DialogSearchUser);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_addfriend_call).performClick();
        TestEnv.await("the call screen", () -> startedActivity() != null);
        // The intent taken here is the one the await just saw. Taking it empties the queue, so the
        // redial's await below waits for a new one.
        callUntilHungUp(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(history.isShown());
        assertEquals(1, history.getChildCount());
        TestEnv.await("its name", () -> name(history, 0).startsWith("韩梅("));

        history.getChildAt(0).findViewById(R.id.btn_call_call).performClick();
        TestEnv.await("the call screen again", () -> startedActivity() != null);
        Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AVCallGroupActivity.class.getName(), again.getComponent().getClassName());
        // The redial's intent carries the session as JSON in avSessionInfo, read back with the
        // app's own Gson. The hanmei member on the server shows that the call went to the user it
        // was made to.
        String session = MyApplication.getInstance().getmGson()
                .fromJson(again.getStringExtra("avSessionInfo"), AvSessionInfo.class).getSessionResult().getId();
        assertTrue(server.getSessionMemberIds(session).contains(hanmei));

        String aming = server.addUser("aming@example.com", "pw", "阿明", null);
        String xiaobai = server.addUser("xiaobai@example.com", "pw", "小白", null);
        joinGroupCall(aming, xiaobai);
        assertEquals(2, history.getChildCount());
        // The group call's row comes first and joins the names of its two other members with 、,
        // leaving out the TV itself.
        assertEquals("阿明、小白", name(history, 0));
        history.getChildAt(0).findViewById(R.id.btn_call_call).performClick();
        // With several members, the call button opens the member choice instead of starting a
        // call, one row per member.
        Dialog choice = ShadowDialog.getLatestDialog();
        assertTrue(choice instanceof DialogChoiceMembers && choice.isShowing());
        ViewGroup members = choice.findViewById(R.id.llay_choicemember_all);
        assertEquals(2, members.getChildCount());
        TestEnv.await("the members' names", () -> List.of("阿明", "小白").equals(List.of(
                memberName(members, 0), memberName(members, 1))));
    }

    /** A phone's group call with two others that the TV joins, as accepting its invitation opens it. */
    private void joinGroupCall(String creator, String other) {
        // The creator as master, the other user and the TV's logged-in user make three members.
        // The history row then names the two besides the TV.
        String session = server.createSession(creator, "group", "group", null);
        server.addSessionMember(session, creator, "master");
        server.addSessionMember(session, other, "user");
        server.addSessionMember(session, UserManage.getInstance().getLocalUser().getLoginResult().getId(), "user");
        callUntilHungUp(new Intent(RuntimeEnvironment.getApplication(), AVCallGroupActivity.class).putExtra("sessionId", session));
    }

    /**
     * The call screen up until the credit check finds the caller's credit used up: the TV's own
     * call offers the pay prompt (BACK hangs up), a phone's call says so (OK leaves). The finished
     * screen is then destroyed, as Android does.
     */
    private static void callUntilHungUp(Intent intent) {
        // setup() takes the activity through create, start and resume, so the screen's credit
        // check begins here.
        ActivityController<AVCallGroupActivity> screen = Robolectric.buildActivity(AVCallGroupActivity.class, intent).setup();
        TestEnv.await("the credit check", () -> ShadowDialog.getLatestDialog().isShowing()
                && (ShadowDialog.getLatestDialog() instanceof DialogPay || ShadowDialog.getLatestDialog() instanceof DialogError));
        Dialog check = ShadowDialog.getLatestDialog();
        // Cancelling the pay prompt stands for BACK; the error dialog is closed with its OK
        // button.
        if (check instanceof DialogPay)
            check.cancel();
        else
            check.findViewById(R.id.btn_dialogerror_ok).performClick();
        // The looper is run so the hang-up has finished the activity before the assertion.
        TestEnv.idle();
        assertTrue(screen.get().isFinishing());
        // Pausing, stopping and destroying, then idling again, lets whatever the screen does on
        // its way out run before the caller checks the history.
        screen.pause().stop().destroy();
        TestEnv.idle();
    }

    private static String name(RecyclerView history, int row) {
        return ((TextView) history.getChildAt(row).findViewById(R.id.tv_call_contact_name)).getText().toString();
    }

    private static String memberName(ViewGroup members, int i) {
        return ((TextView) members.getChildAt(i).findViewById(R.id.tv_choicemember_name)).getText().toString();
    }

    /**
     * Peeks without taking the intent, so polling here leaves it for getNextStartedActivity.
     */
    private static Intent startedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }
}
