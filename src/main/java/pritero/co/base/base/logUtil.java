/*
 * Thin names over android.util.Log: d_1 logs at error level, d_2 at info and d_3 at debug.
 */
package pritero.co.base.base;

import android.util.Log;

/**
 * Log levels of the app: d_1 errors, d_2 life-cycle, d_3 detail, d_e a caught exception.
 */
public class logUtil {

    public static void d_1(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void d_2(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d_3(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d_e(String tag, Throwable e) {
        // With the empty message, the log shows only the throwable's stack trace.
        Log.e(tag, "", e);
    }
}
