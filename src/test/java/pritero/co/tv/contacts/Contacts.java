/*
 * Helpers shared by the contacts tests. typeNumber clicks number-pad keys by digit, and stored
 * reads a contact row back from the app's content provider by userId.
 */
package pritero.co.tv.contacts;

import android.database.Cursor;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import pritero.co.base.ContentProvider.ContentData;
import pritero.co.tv.R;

/** The Call tab's number pad and the contacts the TV stores, as the contacts tests meet them. */
final class Contacts {

    private static final int[] DIGITS = {R.id.btn_numkey_0, R.id.btn_numkey_1, R.id.btn_numkey_2, R.id.btn_numkey_3,
            R.id.btn_numkey_4, R.id.btn_numkey_5, R.id.btn_numkey_6, R.id.btn_numkey_7, R.id.btn_numkey_8, R.id.btn_numkey_9};

    /** Clicks the number's digits on the Call tab's pad. */
    static void typeNumber(View callTab, String number) {
        // Each char indexes DIGITS by its digit value; for example '7' - '0' = 7 picks
        // btn_numkey_7. Any char outside 0 to 9 throws ArrayIndexOutOfBoundsException.
        for (char c : number.toCharArray())
            callTab.findViewById(DIGITS[c - '0']).performClick();
    }

    /** A column of the contact the TV stores for that user, or null when it stores none. */
    static String stored(String userId, String column) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                ContentData.CallContactsTableData.URI, null, "userId=?", new String[]{userId}, null)) {
            // Only the first matching row is read, and try-with-resources closes the cursor
            // whether or not a row was found.
            return c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
        }
    }
}
