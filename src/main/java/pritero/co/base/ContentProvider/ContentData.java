/*
 * Holds the contract shared by the provider and its callers: the database name and version, one
 * integer code per table for list and single-row URIs, a UriMatcher that maps paths under the
 * authority to those codes, and one nested class per table with its name, content URI, MIME types
 * and column names. UserContentProvider switches on uriMatcher.match in every operation, so a
 * table's TABLE_NAME, its matcher paths and its two codes must stay in step. Each table gets an
 * odd list code followed by the next even item code.
 */
package pritero.co.base.ContentProvider;

import android.content.ContentResolver;
import android.content.UriMatcher;
import android.net.Uri;
import android.provider.BaseColumns;

public class ContentData {

    public final static String DATABASE_NAME = "user.db";
    /**
     * Handed together with DATABASE_NAME to the database helper when the provider starts.
     */
    public final static int DATABASE_VERSION = 10;

    /**
     * Values returned by uriMatcher.match and compared in the provider's switch statements, so
     * each must be distinct and none may equal UriMatcher.NO_MATCH (-1).
     */
    public final static int USER_LIST = 1;
    public final static int USER_ITEM = 2;

    public final static int FILE_LIST = 3;
    public final static int FILE_ITEM = 4;

    public final static int CALL_NEAR_LIST = 5;
    public final static int CALL_NEAR_ITEM = 6;

    public final static int CALL_CANTACTS_LIST = 7;
    public final static int CALL_CANTACTS_ITEM = 8;

    /**
     * Every matcher path and every table URI below is built from this string, so a URI only
     * matches when its authority equals it exactly.
     */
    public final static String AUTHORITY = "pritero.co.base.ContentProvider";
    public static UriMatcher uriMatcher;

    static {
        // A path with no registered pattern yields NO_MATCH, which reaches the default branch in
        // the provider and throws. The # wildcard accepts only a numeric segment, so .../user/12
        // gives USER_ITEM while .../user/abc matches nothing.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "user", USER_LIST);
        uriMatcher.addURI(AUTHORITY, "user/#", USER_ITEM);

        uriMatcher.addURI(AUTHORITY, "userfile", FILE_LIST);
        uriMatcher.addURI(AUTHORITY, "userfile/#", FILE_ITEM);

        uriMatcher.addURI(AUTHORITY, "callnear", CALL_NEAR_LIST);
        uriMatcher.addURI(AUTHORITY, "callnear/#", CALL_NEAR_ITEM);

        uriMatcher.addURI(AUTHORITY, "callcantacts", CALL_CANTACTS_LIST);
        uriMatcher.addURI(AUTHORITY, "callcantacts/#", CALL_CANTACTS_ITEM);
    }

    /**
     * Implementing BaseColumns supplies _ID, the column that the provider's single-row URIs filter
     * on.
     */
    public static final class UserTableData implements BaseColumns {
        public final static String TABLE_NAME = "user";
        public final static Uri URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
        /**
         * Both MIME strings depend only on the authority, so getType returns the same directory
         * type and the same item type for every table.
         */
        public final static String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + AUTHORITY;
        public final static String CONTENT_TYPE_ITME = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + AUTHORITY;

        public final static String USER_ID = "userId";
        public final static String INFO = "info";
        public final static String STATE = "state";
    }

    public static final class FileTableData implements BaseColumns {
        public final static String TABLE_NAME = "userfile";
        public final static Uri URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
        public final static String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + AUTHORITY;
        public final static String CONTENT_TYPE_ITME = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + AUTHORITY;

        public final static String OWNER_ID = "ownerId";
        public final static String FILE_ID = "fileId";
        public final static String INFO = "info";
        public final static String UPDATA_TIME = "updatatime";
    }

    public static final class CallNearTableData implements BaseColumns {
        public final static String TABLE_NAME = "callnear";
        public final static Uri URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
        public final static String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + AUTHORITY;
        public final static String CONTENT_TYPE_ITME = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + AUTHORITY;

        public final static String MEETING_ID = "meetingId";
        public final static String COUNT = "count";
        public final static String NAME = "name";
        public final static String AVATAR_URL = "avatarUrl";
        public final static String MEMBERS = "members";
        public final static String ANSWER_STATE = "answerState";
        public final static String MEETING_TIME = "meetingTime";
        public final static String UPDATA_TIME = "updataTime";
    }

    public static final class CallContactsTableData implements BaseColumns {
        public final static String TABLE_NAME = "callcantacts";
        public final static Uri URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
        public final static String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + AUTHORITY;
        public final static String CONTENT_TYPE_ITME = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + AUTHORITY;

        public final static String USER_ID = "userId";
        public final static String NAME = "name";
        public final static String HEAD_URL = "headUrl";
        public final static String IS_TV = "isTV";
        public final static String FRIEND = "friend";
        public final static String USUALLY = "usually";
        public final static String REMARK = "remark";
        public final static String TV_NUMBER = "tvNumber";
        public final static String SAVE_TIME = "savetime";
        public final static String UPDATA_TIME = "updatatime";
    }
}
