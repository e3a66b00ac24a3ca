/*
 * Exposes the four tables described by ContentData through the standard ContentProvider calls,
 * backed by a database obtained from DBOpenHelper. Every method first classifies the URI with
 * ContentData.uriMatcher, choosing the table and whether the URI names a whole table or one row,
 * and throws IllegalArgumentException for anything else. Row URIs carry the _id as their last
 * segment: insert builds them for new rows, while delete, update and query turn them into an _id
 * condition joined with the caller's selection. The three writing methods notify observers of the
 * request URI after the write; query does not.
 */
package pritero.co.base.ContentProvider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

public class UserContentProvider extends ContentProvider {

    /**
     * Set in onCreate, which the platform runs before the other provider methods, so those methods
     * use it without a null check.
     */
    private DBOpenHelper dbOpenHelper = null;

    @Override
    public boolean onCreate() {
        //创建db
        dbOpenHelper = new DBOpenHelper(getContext(), ContentData.DATABASE_NAME, ContentData.DATABASE_VERSION);

        // Obtaining the writable database once makes the helper open the database file when the
        // provider starts, so problems opening it appear here rather than on the first request;
        // the handle is then closed, and later methods ask the helper for a database again.
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.close();

        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Each operation gets its database from the helper instead of keeping a handle in a field,
        // because onCreate closed the one it opened.
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        long id = 0;
        Uri resultUri;

        // List codes insert into the table and append the new row id to the request URI; item
        // codes insert the same way but replace the request's last segment with the new id.
        switch (ContentData.uriMatcher.match(uri)) {
            case ContentData.USER_LIST:
                id = db.insert(ContentData.UserTableData.TABLE_NAME, null, values);
                resultUri = ContentUris.withAppendedId(uri, id);
                break;

            case ContentData.USER_ITEM:
                id = db.insert(ContentData.UserTableData.TABLE_NAME, null, values);
                String userUri = uri.toString();
                // For example, .../user/3 with new id 7: lastIndexOf("/") finds the slash before
                // 3, substring keeps .../user/, and the result is .../user/7; the 3 plays no part
                // in the insert itself.
                resultUri = Uri.parse(userUri.substring(0, userUri.lastIndexOf("/") + 1) + id);
                break;

            case ContentData.FILE_LIST:
                id = db.insert(ContentData.FileTableData.TABLE_NAME, null, values);
                resultUri = ContentUris.withAppendedId(uri, id);
                break;

            case ContentData.FILE_ITEM:
                id = db.insert(ContentData.FileTableData.TABLE_NAME, null, values);
                String fileUri = uri.toString();
                resultUri = Uri.parse(fileUri.substring(0, fileUri.lastIndexOf("/") + 1) + id);
                break;

            case ContentData.CALL_NEAR_LIST:
                id = db.insert(ContentData.CallNearTableData.TABLE_NAME, null, values);
                resultUri = ContentUris.withAppendedId(uri, id);
                break;

            case ContentData.CALL_NEAR_ITEM:
                id = db.insert(ContentData.CallNearTableData.TABLE_NAME, null, values);
                String url = uri.toString();
                resultUri = Uri.parse(url.substring(0, url.lastIndexOf("/") + 1) + id);
                break;

            case ContentData.CALL_CANTACTS_LIST:
                id = db.insert(ContentData.CallContactsTableData.TABLE_NAME, null, values);
                resultUri = ContentUris.withAppendedId(uri, id);
                break;

            case ContentData.CALL_CANTACTS_ITEM:
                id = db.insert(ContentData.CallContactsTableData.TABLE_NAME, null, values);
                String cantactUri = uri.toString();
                resultUri = Uri.parse(cantactUri.substring(0, cantactUri.lastIndexOf("/") + 1) + id);

                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Reached only after a matched case, since the default branch throws first; observers hear
        // about the URI the caller passed, not resultUri.
        getContext().getContentResolver().notifyChange(uri, null);

        return resultUri;
    }


    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A list URI deletes whatever selection matches; a null selection reaches
        // SQLiteDatabase.delete as no WHERE clause, which removes every row of that table.
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        int count = 0;
        switch (ContentData.uriMatcher.match(uri)) {
            case ContentData.USER_LIST:
                count = db.delete(ContentData.UserTableData.TABLE_NAME, selection, selectionArgs);
                break;

            case ContentData.USER_ITEM:
                // parseId reads the last path segment as a number, which the matcher's # pattern
                // has already required to be numeric.
                long id = ContentUris.parseId(uri);
                // The id is written into the SQL text and the caller's selection is wrapped in
                // parentheses, e.g. .../user/4 with selection "state=?" gives "_id=4 and
                // (state=?)"; the parentheses stop an OR inside the selection from widening the
                // match beyond row 4, and selectionArgs bind only to the ? placeholders in the
                // caller's part.
                String where = ContentData.UserTableData._ID + "=" + id;

                if (!TextUtils.isEmpty(selection)) {
                    where = where + " and (" + selection + ")";
                }

                // count is the number of rows removed, which is 0 when row 4 does not exist or
                // fails the extra selection.
                count = db.delete(ContentData.UserTableData.TABLE_NAME, where, selectionArgs);
                break;

            case ContentData.FILE_LIST:
                count = db.delete(ContentData.FileTableData.TABLE_NAME, selection, selectionArgs);
                break;

            case ContentData.FILE_ITEM:
                long fileId = ContentUris.parseId(uri);
                String whereFile = ContentData.FileTableData._ID + "=" + fileId;

                if (!TextUtils.isEmpty(selection)) {
                    whereFile = whereFile + " and (" + selection + ")";
                }

                count = db.delete(ContentData.FileTableData.TABLE_NAME, whereFile, selectionArgs);
                break;

            case ContentData.CALL_NEAR_LIST:
                count = db.delete(ContentData.CallNearTableData.TABLE_NAME, selection, selectionArgs);
                break;

            case ContentData.CALL_NEAR_ITEM:
                long callNearId = ContentUris.parseId(uri);
                String callNearWhere = ContentData.CallNearTableData._ID + "=" + callNearId;

                if (!TextUtils.isEmpty(selection)) {
                    callNearWhere = callNearWhere + " and (" + selection + ")";
                }

                count = db.delete(ContentData.CallNearTableData.TABLE_NAME, callNearWhere, selectionArgs);
                break;

            case ContentData.CALL_CANTACTS_LIST:
                count = db.delete(ContentData.CallContactsTableData.TABLE_NAME, selection, selectionArgs);
                break;

            case ContentData.CALL_CANTACTS_ITEM:
                long contacsId = ContentUris.parseId(uri);
                String cantacsWhere = ContentData.CallContactsTableData._ID + "=" + contacsId;

                if (!TextUtils.isEmpty(selection)) {
                    cantacsWhere = cantacsWhere + " and (" + selection + ")";
                }

                count = db.delete(ContentData.CallContactsTableData.TABLE_NAME, cantacsWhere, selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // The notification is sent also when count is 0.
        //通知数据改变
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Follows the same URI rules as delete: list URIs use selection as given, so a null
        // selection updates every row, and item URIs restrict the update to the _id taken from the
        // path.
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        int count = 0;

        switch (ContentData.uriMatcher.match(uri)) {
            case ContentData.USER_LIST:
                count = db.update(ContentData.UserTableData.TABLE_NAME, values, selection, selectionArgs);
                break;

            case ContentData.USER_ITEM:
                long id = ContentUris.parseId(uri);
                // For example, .../user/9 with no selection gives just "_id=9", because
                // TextUtils.isEmpty treats both null and "" as empty.
                String where = ContentData.UserTableData._ID + "=" + id;

                if (!TextUtils.isEmpty(selection)) {
                    where = where + " and (" + selection + ")";
                }

                count = db.update(ContentData.UserTableData.TABLE_NAME, values, where, selectionArgs);
                break;

            case ContentData.FILE_LIST:
                count = db.update(ContentData.FileTableData.TABLE_NAME, values, selection, selectionArgs);
                break;

            case ContentData.FILE_ITEM:
                long fileId = ContentUris.parseId(uri);
                String fileWhere = ContentData.FileTableData._ID + "=" + fileId;

                if (!TextUtils.isEmpty(selection)) {
                    fileWhere = fileWhere + " and (" + selection + ")";
                }

                count = db.update(ContentData.FileTableData.TABLE_NAME, values, fileWhere, selectionArgs);
                break;

            case ContentData.CALL_NEAR_LIST:
                count = db.update(ContentData.CallNearTableData.TABLE_NAME, values, selection, selectionArgs);
                break;

            case ContentData.CALL_NEAR_ITEM:
                long callNearId = ContentUris.parseId(uri);
                String callNearWhere = ContentData.CallNearTableData._ID + "=" + callNearId;

                if (!TextUtils.isEmpty(selection)) {
                    callNearWhere = callNearWhere + " and (" + selection + ")";
                }

                count = db.update(ContentData.CallNearTableData.TABLE_NAME, values, callNearWhere, selectionArgs);
                break;

            case ContentData.CALL_CANTACTS_LIST:
                count = db.update(ContentData.CallContactsTableData.TABLE_NAME, values, selection, selectionArgs);
                break;

            case ContentData.CALL_CANTACTS_ITEM:
                long cantacsId = ContentUris.parseId(uri);
                String cantacsWhere = ContentData.CallContactsTableData._ID + "=" + cantacsId;

                if(!TextUtils.isEmpty(selection)) {
                    cantacsWhere = cantacsWhere + " and (" + selection + ")";
                }

                count = db.update(ContentData.CallContactsTableData.TABLE_NAME, values, cantacsWhere, selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        //通知数据改变
        getContext().getContentResolver().notifyChange(uri, null);
        // Returns the row count reported by db.update; the notification above is sent whether or
        // not that count is zero.
        return count;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;

        // A readable database is enough because query only reads; it builds its WHERE clause from
        // the URI in the same way as delete and update.
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();

        switch (ContentData.uriMatcher.match(uri)) {
            case ContentData.USER_LIST:
                // groupBy and having are always null; a null sortOrder leaves row order to SQLite.
                cursor = db.query(ContentData.UserTableData.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                break;

            case ContentData.USER_ITEM:
                long id = ContentUris.parseId(uri);
                String where = ContentData.UserTableData._ID + "=" + id;

                if (!TextUtils.isEmpty(selection)) {
                    where = where + " and (" + selection + ")";
                }

                cursor = db.query(ContentData.UserTableData.TABLE_NAME, projection, where, selectionArgs, null, null, sortOrder);
                break;

            case ContentData.FILE_LIST:
                cursor = db.query(ContentData.FileTableData.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                break;

            case ContentData.FILE_ITEM:
                long fileId = ContentUris.parseId(uri);
                String fileWhere = ContentData.FileTableData._ID + "=" + fileId;

                if (!TextUtils.isEmpty(selection)) {
                    fileWhere = fileWhere + " and (" + selection + ")";
                }

                cursor = db.query(ContentData.FileTableData.TABLE_NAME, projection, fileWhere, selectionArgs, null, null, sortOrder);
                break;

            case ContentData.CALL_NEAR_LIST:
                cursor = db.query(ContentData.CallNearTableData.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                break;

            case ContentData.CALL_NEAR_ITEM:
                long callNearId = ContentUris.parseId(uri);
                String callNearWhere = ContentData.CallNearTableData._ID + "=" + callNearId;

                if (!TextUtils.isEmpty(selection)){
                    callNearWhere = callNearWhere + " and (" + selection + ")";
                }

                cursor = db.query(ContentData.CallNearTableData.TABLE_NAME, projection, callNearWhere, selectionArgs, null, null, sortOrder);
                break;

            case ContentData.CALL_CANTACTS_LIST:
                cursor = db.query(ContentData.CallContactsTableData.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                break;

            case ContentData.CALL_CANTACTS_ITEM:
                long cantacsId = ContentUris.parseId(uri);
                String cantacsWhere = ContentData.CallContactsTableData._ID + "=" + cantacsId;

                if(!TextUtils.isEmpty(selection)) {
                    cantacsWhere = cantacsWhere + " and (" + selection + ")";
                }

                cursor = db.query(ContentData.CallContactsTableData.TABLE_NAME, projection, cantacsWhere, selectionArgs, null, null, sortOrder);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // The helper's one database stays open, here and in insert, update and delete, because the
        // returned cursor reads its rows from it; closing it would hand the caller an unusable cursor.
        return cursor;
    }

    @Override
    public String getType(Uri uri) {

        // Answers from the match code alone, without opening the database: list codes map to the
        // directory type and item codes to the single-row type, and the strings are identical
        // across the four tables because ContentData builds them from the authority only.
        switch (ContentData.uriMatcher.match(uri)) {
            case ContentData.USER_LIST:
                return ContentData.UserTableData.CONTENT_TYPE;

            case ContentData.USER_ITEM:
                return ContentData.UserTableData.CONTENT_TYPE_ITME;

            case ContentData.FILE_LIST:
                return ContentData.FileTableData.CONTENT_TYPE;

            case ContentData.FILE_ITEM:
                return ContentData.FileTableData.CONTENT_TYPE_ITME;

            case ContentData.CALL_NEAR_LIST:
                return ContentData.CallNearTableData.CONTENT_TYPE;

            case ContentData.CALL_NEAR_ITEM:
                return ContentData.CallNearTableData.CONTENT_TYPE_ITME;

            case ContentData.CALL_CANTACTS_LIST:
                return ContentData.CallContactsTableData.CONTENT_TYPE;

            case ContentData.CALL_CANTACTS_ITEM:
                return ContentData.CallContactsTableData.CONTENT_TYPE_ITME;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }
}
