/*
 * Exercises the Contacts tab with the remote. Two contacts are written straight into the content
 * provider and the list is read back. A remark changed through the provider is then awaited in the
 * list, and the row MENU actions rename one contact and delete the other. press sends down and up
 * to the main activity and then advances the clock 500 ms. menu first focuses a row's call button,
 * so MENU opens that row's actions. The main field is what press dispatches to, so it must be set
 * before any key is pressed.
 */
package pritero.co.tv.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import pritero.co.AndroidHost;
import pritero.co.TestEnv;
import pritero.co.base.ContentProvider.ContentData;
import pritero.co.stubserver.StubServer;
import pritero.co.tv.R;
import pritero.co.tv.ui.activity.Main2Activity;
import pritero.co.tv.ui.fragment.ContactFragment;
import pritero.co.tv.ui.widget.DialogInput;

/** Job 10: the Contacts tab lists the stored contacts; MENU on a contact renames or deletes it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-hdpi")
public class ContactsTest {

    private Main2Activity main;

    @Test
    public void theListShowsTheStoredContacts_menuRenamesOneButNotToNothing_andDeletesAnother() {
        StubServer server = TestEnv.server();
        String zhang = store(server.addUser("zhangsan@example.com", "pw", "张三", null), "张三");
        String li = store(server.addUser("lisi@example.com", "pw", "李四", null), "李四");
        main = AndroidHost.mainScreenWithTvNumber();
        RecyclerView list = AndroidHost.chooseTab(main, R.id.tv_menubar_contact, ContactFragment.class)
                .findViewById(R.id.recyclerView_contact);
        AndroidHost.advanceClock(500);  // the pause a user leaves before the next key
        TestEnv.await("the stored contacts", () -> list.getChildCount() == 2);
        // 李四 comes first even though it was stored second.
        assertEquals("李四", name(list, 0));
        assertEquals("张三", name(list, 1));
        ContentValues values = new ContentValues();
        values.put("remark", "小李");  // changed elsewhere (the Call tab's rename stores it so)
        RuntimeEnvironment.getApplication().getContentResolver().update(ContentData.CallContactsTableData.URI, values,
                "userId=?", new String[]{li});
        // Once the remark is set, the list shows it in place of the stored name; the clock is
        // advanced while waiting for the redraw.
        TestEnv.awaitWithClock("the contact as changed", () -> "小李".equals(name(list, 0)));

        menu(list, 1);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        DialogInput input = (DialogInput) ShadowDialog.getLatestDialog();
        // OK with the input still empty leaves the dialog open.
        input.getBtnView().performClick();
        assertTrue("an empty name is refused", input.isShowing());
        input.getInputView().setText("老张");
        input.getBtnView().performClick();
        assertFalse(input.isShowing());
        assertEquals("老张", name(list, 1));
        // The rename is written to the stored row's remark column.
        assertEquals("老张", Contacts.stored(zhang, "remark"));

        menu(list, 0);
        // From rename, DOWN should reach delete. If no view handles the key, the fallback in press
        // moves the focus down.
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(list.getChildAt(0).findViewById(R.id.btn_contact_delete).isFocused());
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        TestEnv.await("the deleted contact gone", () -> list.getChildCount() == 1);
        // The stored row is gone, so stored returns null for any column.
        assertNull(Contacts.stored(li, "name"));
        assertEquals("老张", name(list, 0));
    }

    /** MENU pressed on the row's call button: the menu opens with rename focused. */
    private void menu(RecyclerView list, int row) {
        focus(list.getChildAt(row).findViewById(R.id.btn_contact_call_now));
        press(KeyEvent.KEYCODE_MENU);
        assertTrue(list.getChildAt(row).findViewById(R.id.btn_contact_rename).isFocused());
    }

    /** The focus moved onto the view, then the pause a user leaves before the next key. */
    private static void focus(View view) {
        assertTrue(view + " takes the focus", view.requestFocus());
        AndroidHost.advanceClock(500);
    }

    /**
     * A key of the remote, pressed and released, then the pause a user leaves before the next. An
     * arrow key nobody handled moves the focus, as the window does on a device.
     */
    private void press(int keyCode) {
        // Only the down event's result decides the fallback below; the up event completes the key
        // press.
        boolean handled = main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        if (!handled && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // The search starts from whatever view holds the focus in the window and asks for the
            // next view below it. Only DPAD_DOWN gets this fallback.
            View next = main.getWindow().getDecorView().findFocus().focusSearch(View.FOCUS_DOWN);
            if (next != null)
                next.requestFocus(View.FOCUS_DOWN);
        }
        AndroidHost.advanceClock(500);
    }

    private static String name(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.tv_contact_name)).getText().toString();
    }

    /** A contact stored on the TV (a user the dial pad found and added). */
    private static String store(String userId, String name) {
        // The row carries userId, name and the friend flag. The userId is returned so the caller
        // can store a contact and keep its id in one line.
        ContentValues values = new ContentValues();
        values.put("userId", userId);
        values.put("name", name);
        values.put("friend", true);
        RuntimeEnvironment.getApplication().getContentResolver().insert(ContentData.CallContactsTableData.URI, values);
        return userId;
    }
}
