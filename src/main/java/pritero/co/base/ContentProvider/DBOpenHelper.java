/*
 * Builds the local SQLite cache: onCreate runs four CREATE TABLE statements whose table and column
 * names all come from the ContentData constants, and onUpgrade throws every table away and calls
 * onCreate again. Callers choose the version, and raising it means the next open loses every
 * cached row.
 */
package pritero.co.base.ContentProvider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the tables and columns that ContentData names. An upgrade drops and recreates them:
 * every table is a cache of server data.
 */
public class DBOpenHelper extends SQLiteOpenHelper {

    /**
     * A null cursor factory means the platform's default cursors. SQLiteOpenHelper uses name and
     * version to decide on first open whether onCreate or onUpgrade runs.
     */
    public DBOpenHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Besides _ID, no column in these tables is UNIQUE, so the schema itself never stops two
        // rows for the same user, file, meeting or contact; writers must replace or update rows
        // themselves.
        db.execSQL("CREATE TABLE " + ContentData.UserTableData.TABLE_NAME + " ("
                + ContentData.UserTableData._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ContentData.UserTableData.USER_ID + " TEXT, "
                + ContentData.UserTableData.INFO + " TEXT, "
                + ContentData.UserTableData.STATE + " TEXT)");
        db.execSQL("CREATE TABLE " + ContentData.FileTableData.TABLE_NAME + " ("
                + ContentData.FileTableData._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ContentData.FileTableData.OWNER_ID + " TEXT, "
                + ContentData.FileTableData.FILE_ID + " TEXT, "
                + ContentData.FileTableData.INFO + " TEXT, "
                + ContentData.FileTableData.UPDATA_TIME + " TEXT)");
        // MEETING_TIME is the only time kept as INTEGER, matching the long in CallInfo; the
        // UPDATA_TIME columns are TEXT, like CallInfo's string.
        db.execSQL("CREATE TABLE " + ContentData.CallNearTableData.TABLE_NAME + " ("
                + ContentData.CallNearTableData._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ContentData.CallNearTableData.MEETING_ID + " TEXT, "
                + ContentData.CallNearTableData.COUNT + " INTEGER DEFAULT 0, "
                + ContentData.CallNearTableData.NAME + " TEXT, "
                + ContentData.CallNearTableData.AVATAR_URL + " TEXT, "
                + ContentData.CallNearTableData.MEMBERS + " TEXT, "
                + ContentData.CallNearTableData.ANSWER_STATE + " TEXT, "
                + ContentData.CallNearTableData.MEETING_TIME + " INTEGER, "
                + ContentData.CallNearTableData.UPDATA_TIME + " TEXT)");
        // IS_TV, FRIEND and USUALLY hold ContactsInfo's booleans as 0 or 1, and they start at 0
        // when an insert leaves them out.
        db.execSQL("CREATE TABLE " + ContentData.CallContactsTableData.TABLE_NAME + " ("
                + ContentData.CallContactsTableData._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ContentData.CallContactsTableData.USER_ID + " TEXT, "
                + ContentData.CallContactsTableData.NAME + " TEXT, "
                + ContentData.CallContactsTableData.HEAD_URL + " TEXT, "
                + ContentData.CallContactsTableData.IS_TV + " INTEGER DEFAULT 0, "
                + ContentData.CallContactsTableData.FRIEND + " INTEGER DEFAULT 0, "
                + ContentData.CallContactsTableData.USUALLY + " INTEGER DEFAULT 0, "
                + ContentData.CallContactsTableData.REMARK + " TEXT, "
                + ContentData.CallContactsTableData.TV_NUMBER + " TEXT, "
                + ContentData.CallContactsTableData.SAVE_TIME + " TEXT, "
                + ContentData.CallContactsTableData.UPDATA_TIME + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // IF EXISTS lets this run even when a table was never made. A table added to onCreate must
        // also be dropped here, or the CREATE TABLE there fails because the table still exists.
        db.execSQL("DROP TABLE IF EXISTS " + ContentData.UserTableData.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + ContentData.FileTableData.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + ContentData.CallNearTableData.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + ContentData.CallContactsTableData.TABLE_NAME);
        onCreate(db);
    }
}
