package pritero.co.tv.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import pritero.co.AndroidHost;
import pritero.co.TestEnv;
import pritero.co.base.ContentProvider.ContentData;
import pritero.co.base.base.MyApplication;
import pritero.co.base.manage.PrefManage;
import pritero.co.base.manage.UserManage;
import pritero.co.stubserver.StubServer;
import pritero.co.tv.R;
import pritero.co.tv.aidl.ImAidlManage;
import pritero.co.tv.ui.activity.Main2Activity;
import pritero.co.tv.ui.fragment.CallFragmentNew;
import pritero.co.tv.ui.fragment.ContactFragment;
import pritero.co.tv.ui.widget.DialogSearchUser;

/** Job 8: an 8-digit number the server knows finds its user, who can be called or added. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-hdpi")
public class DialPadTest {

    private static final int[] DIGITS = {R.id.btn_numkey_0, R.id.btn_numkey_1, R.id.btn_numkey_2, R.id.btn_numkey_3,
            R.id.btn_numkey_4, R.id.btn_numkey_5, R.id.btn_numkey_6, R.id.btn_numkey_7, R.id.btn_numkey_8, R.id.btn_numkey_9};

    private Main2Activity main;

    @Test
    public void aKnownTvNumberShowsItsUserWithCallAndAdd_andAddPutsTheUserInContacts() {
        StubServer server = TestEnv.server();
        String userId = server.addUser("lilei@example.com", "pw", "李雷", null);
        String number = server.createTvNumber(userId);
        mainScreen();
        View call = tab(R.id.tv_menubar_avcall, CallFragmentNew.class);

        for (char c : number.toCharArray())
            call.findViewById(DIGITS[c - '0']).performClick();
        assertEquals(number, ((TextView) call.findViewById(R.id.tv_calladd_input)).getText().toString());
        View ok = call.findViewById(R.id.btn_calladd_ok);
        assertTrue("OK can take the focus at 8 digits", ok.isFocusable());
        ok.performClick();

        TestEnv.await("the found user", () -> ShadowDialog.getLatestDialog() instanceof DialogSearchUser);
        Dialog found = ShadowDialog.getLatestDialog();
        assertEquals("李雷", ((TextView) found.findViewById(R.id.tv_addfriend_name)).getText().toString());
        assertTrue(found.findViewById(R.id.btn_addfriend_call).isShown());
        found.findViewById(R.id.btn_addfriend_add).performClick();

        assertEquals("1", stored(userId, "friend"));
        RecyclerView contacts = tab(R.id.tv_menubar_contact, ContactFragment.class).findViewById(R.id.recyclerView_contact);
        TestEnv.await("the contact listed", () -> contacts.getChildCount() == 1);
        assertEquals("李雷", ((TextView) contacts.getChildAt(0).findViewById(R.id.tv_contact_name)).getText().toString());
    }

    private static String stored(String userId, String column) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                ContentData.CallContactsTableData.URI, null, "userId=?", new String[]{userId}, null)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
        }
    }

    /** The device logged in and the main screen up with its TV number. */
    private void mainScreen() {
        AndroidHost.bindServices();
        AndroidHost.runStartedServices();
        TestEnv.await("the device login", () -> UserManage.getInstance().getLocalUser() != null);
        TestEnv.await("the IM link", () -> ImAidlManage.getInstance().isConnect());
        main = Robolectric.buildActivity(Main2Activity.class).setup().get();
        TestEnv.await("the TV number", () -> !MyApplication.getInstance().getPrefManage()
                .getStringValueByKey(PrefManage.StringKey.tvNumber).isEmpty());
    }

    /** Chooses a tab in the side menu; returns the tab's view. */
    private View tab(int menuItem, Class<? extends Fragment> cls) {
        assertTrue(main.findViewById(menuItem).requestFocus());
        TestEnv.idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (cls.isInstance(f))
                return f.getView();
        throw new AssertionError("no " + cls.getSimpleName());
    }
}
