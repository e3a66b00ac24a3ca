/*
 * Exercises the app's content provider through the application's ContentResolver. It covers
 * contact rows chosen by a userId selection, call-log rows addressed by an appended row id,
 * cursors held open across writes, and an unknown path being refused. Each test works on its own
 * userIds or meetingIds, and contact() is the shared query that filters contacts by userId.
 */
package pritero.co.base.ContentProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserContentProviderTest {

    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    private Cursor contact(String userId) {
        // A null projection returns every column, so the tests can look up name, friend, usually
        // and remark by getColumnIndex.
        return cr.query(ContentData.CallContactsTableData.URI, null, "userId=?", new String[]{userId}, null);
    }

    @Test
    public void contactsAreInsertedQueriedUpdatedAndDeletedAsContactsManageDoes() {
        ContentValues values = new ContentValues();
        values.put("userId", "u1");
        values.put("name", "Ann");
        // The boolean stored here is read back below as the integer 1.
        values.put("friend", true);
        Uri row = cr.insert(ContentData.CallContactsTableData.URI, values);
        assertTrue(ContentUris.parseId(row) > 0);

        Cursor cursor = contact("u1");
        assertTrue(cursor.moveToFirst());
        assertEquals("Ann", cursor.getString(cursor.getColumnIndex("name")));
        assertEquals(1, cursor.getInt(cursor.getColumnIndex("friend")));
        // usually was never supplied, yet it reads as 0.
        assertEquals(0, cursor.getInt(cursor.getColumnIndex("usually")));
        cursor.close();

        ContentValues rename = new ContentValues();
        rename.put("remark", "Annie");
        // update returns the number of rows it changed. Only remark is given, so name keeps its
        // inserted value, as checked just below.
        assertEquals(1, cr.update(ContentData.CallContactsTableData.URI, rename, "userId=?", new String[]{"u1"}));
        cursor = contact("u1");
        cursor.moveToFirst();
        assertEquals("Annie", cursor.getString(cursor.getColumnIndex("remark")));
        assertEquals("Ann", cursor.getString(cursor.getColumnIndex("name")));
        cursor.close();

        assertEquals(1, cr.delete(ContentData.CallContactsTableData.URI, "userId=?", new String[]{"u1"}));
        cursor = contact("u1");
        assertFalse(cursor.moveToFirst());
        cursor.close();
    }

    @Test
    public void aRowUriOfTheCallLogTouchesOnlyThatRow() {
        long first = insertCall("m1");
        insertCall("m2");

        // The single-row URI ends in the id that insertCall got back from insert for m1.
        Uri firstRow = ContentUris.withAppendedId(ContentData.CallNearTableData.URI, first);
        ContentValues values = new ContentValues();
        values.put("count", 3);
        assertEquals(1, cr.update(firstRow, values, null, null));
        // The caller's selection is ANDed with the row id: a row that doesn't match stays.
        assertEquals(0, cr.delete(firstRow, "meetingId=?", new String[]{"m2"}));
        // With no selection, the row URI alone deletes exactly that row and leaves m2.
        assertEquals(1, cr.delete(firstRow, null, null));

        Cursor cursor = cr.query(ContentData.CallNearTableData.URI, null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("m2", cursor.getString(cursor.getColumnIndex("meetingId")));
        // count is still 0 on m2, which shows that the earlier update through the first row's URI
        // changed only the first row.
        assertEquals(0, cursor.getInt(cursor.getColumnIndex("count")));
        cursor.close();
    }

    private long insertCall(String meetingId) {
        ContentValues values = new ContentValues();
        values.put("meetingId", meetingId);
        values.put("meetingTime", System.currentTimeMillis());
        // parseId reads the trailing numeric id of the URI returned by insert.
        return ContentUris.parseId(cr.insert(ContentData.CallNearTableData.URI, values));
    }

    @Test
    public void aCursorStillOpenIsReadAfterAnInsertUpdateOrDelete() {
        // u2 has no contacts. The cursor is opened before a write to the call table and read only
        // after it.
        Cursor cursor = contact("u2");
        long id = insertCall("m3");
        // The open cursor still reports 0 after the insert into the other table.
        assertEquals(0, cursor.getCount());
        cursor.close();

        cursor = contact("u2");
        ContentValues values = new ContentValues();
        values.put("count", 2);
        assertEquals(1, cr.update(ContentUris.withAppendedId(ContentData.CallNearTableData.URI, id), values, null, null));
        assertEquals(0, cursor.getCount());
        cursor.close();

        cursor = contact("u2");
        // A null selection deletes the whole call table; the count of 1 is the single row this
        // test inserted.
        assertEquals(1, cr.delete(ContentData.CallNearTableData.URI, null, null));
        assertEquals(0, cursor.getCount());
        cursor.close();
    }

    @Test(expected = IllegalArgumentException.class)
    public void anUnknownUriIsRefused() {
        // The path segment nothing matches no table, so the query must throw
        // IllegalArgumentException, as the expected attribute requires.
        cr.query(Uri.parse("content://" + ContentData.AUTHORITY + "/nothing"), null, null, null, null);
    }
}
