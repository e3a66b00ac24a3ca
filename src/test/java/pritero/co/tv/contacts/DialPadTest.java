/*
 * Dials a TV number that the stub server assigned to a user, checks the found-user dialog and uses
 * its add button. It then checks that the contact is stored and listed. The Call and Contacts tabs
 * are reached on the same main screen, and the Contacts tab is opened only after the add.
 */
package pritero.co.tv.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import pritero.co.AndroidHost;
import pritero.co.TestEnv;
import pritero.co.stubserver.StubServer;
import pritero.co.tv.R;
import pritero.co.tv.ui.activity.Main2Activity;
import pritero.co.tv.ui.fragment.CallFragmentNew;
import pritero.co.tv.ui.fragment.ContactFragment;
import pritero.co.tv.ui.widget.DialogSearchUser;

/** Job 8: an 8-digit number the server knows finds its user, who can be called or added. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-hdpi")
public class DialPadTest {

    @Test
    public void aKnownTvNumberShowsItsUserWithCallAndAdd_andAddPutsTheUserInContacts() {
        StubServer server = TestEnv.server();
        String userId = server.addUser("lilei@example.com", "pw", "李雷", null);
        String number = server.createTvNumber(userId);
        Main2Activity main = AndroidHost.mainScreenWithTvNumber();
        View call = AndroidHost.chooseTab(main, R.id.tv_menubar_avcall, CallFragmentNew.class);

        Contacts.typeNumber(call, number);
        // Each pad click appends its digit to the input field.
        assertEquals(number, ((TextView) call.findViewById(R.id.tv_calladd_input)).getText().toString());
        View ok = call.findViewById(R.id.btn_calladd_ok);
        // The OK button is expected to be focusable once the number has its eight digits.
        assertTrue("OK can take the focus at 8 digits", ok.isFocusable());
        ok.performClick();

        TestEnv.await("the found user", () -> ShadowDialog.getLatestDialog() instanceof DialogSearchUser);
        Dialog found = ShadowDialog.getLatestDialog();
        assertEquals("李雷", ((TextView) found.findViewById(R.id.tv_addfriend_name)).getText().toString());
        assertTrue(found.findViewById(R.id.btn_addfriend_call).isShown());
        found.findViewById(R.id.btn_addfriend_add).performClick();

        // The add is stored by the time the click returns, and the friend flag reads back as the
        // string 1.
        assertEquals("1", Contacts.stored(userId, "friend"));
        RecyclerView contacts = AndroidHost.chooseTab(main, R.id.tv_menubar_contact, ContactFragment.class)
                .findViewById(R.id.recyclerView_contact);
        // The contact list's single row is awaited rather than expected at once.
        TestEnv.await("the contact listed", () -> contacts.getChildCount() == 1);
        assertEquals("李雷", ((TextView) contacts.getChildAt(0).findViewById(R.id.tv_contact_name)).getText().toString());
    }
}
