/*
 * Static helpers with no state beyond three constants. The date methods share one UTC stamp format
 * with the servers, so getDate, getDelayTime and getNewUpdataTime can turn a received stamp into
 * the start of the next query. needUpdata decides whether a cached list is old enough to fetch
 * again.
 */
package pritero.co.base.base;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Small helpers shared by every part: strings, dates, files, sizes and device facts.
 */
public class Tool {

    /** The servers' time stamps, in UTC. */
    private static final String SERVER_TIME = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    /** Relative image and file paths are served by the IM server. */
    private static final String IMAGE_HOST = "http://im.cloudhost.example/";
    /** Cached contacts are refreshed from the server at most every ten minutes. */
    private static final long UPDATE_INTERVAL = 10 * 60 * 1000;

    public static boolean isEmpty(String s) {
        // Blank text and the literal text "null" both count as empty; " null " does not, because
        // equals runs on the untrimmed string.
        return s == null || s.trim().length() == 0 || s.equals("null");
    }

    public static boolean isInteger(String s) {
        try {
            // A null s throws here and lands in the catch, giving false. " 12 " is true, while
            // "12.5" and values beyond the int range are false.
            Integer.parseInt(s.trim());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * An id that some devices report for every unit ("unknown", "9774d56d682e549c", or empty).
     */
    public static boolean isDefaule(String id) {
        return isEmpty(id) || id.equalsIgnoreCase("unknown") || id.equals("9774d56d682e549c");
    }

    public static String get32MD5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            // Signum 1 keeps the number positive, and %032x restores the leading zeros that
            // BigInteger drops, so a success is always 32 lowercase hex digits. Any failure, a
            // null s included, gives the empty string.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return "";
        }
    }

    public static String urlToMD5(String url) {
        return get32MD5(url);
    }

    /**
     * A relative path from the servers becomes an address on the image host.
     */
    public static String getYun2winImg(String url) {
        if (isEmpty(url))
            return "";
        if (url.startsWith("http://") || url.startsWith("https://"))
            return url;
        // One leading slash is cut because IMAGE_HOST already ends in one, so "/a/b.png" and
        // "a/b.png" give the same address. Only lowercase schemes count as absolute above.
        return IMAGE_HOST + (url.startsWith("/") ? url.substring(1) : url);
    }

    /**
     * A folder under the app's external files, made when missing, ending in "/".
     */
    public static String getSavePath(String folder) {
        File dir = new File(MyApplication.getAppContext().getExternalFilesDir(null), folder);
        // mkdirs also makes any missing parent folders.
        if (!dir.exists())
            dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }

    public static void deleteFile(File file) {
        if (file == null || !file.exists())
            return;
        // Children are deleted first because File.delete fails on a directory that still has
        // entries. listFiles returns null on an I/O error; the loop is then skipped and the final
        // delete simply fails.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files)
                    deleteFile(f);
            }
        }
        file.delete();
    }

    public static String getCurrentFormatDate(String pattern) {
        return format(new Date(), pattern);
    }

    /**
     * Parses a date in the given pattern (the servers' when null); null when it doesn't parse.
     */
    public static Date getDate(String time, String pattern) {
        if (isEmpty(time))
            return null;
        // A new SimpleDateFormat is made on each call, because the class keeps parse state and
        // isn't thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern == null ? SERVER_TIME : pattern, Locale.US);
        // Only the servers' pattern (null, or equal to SERVER_TIME) is read as UTC; any other
        // pattern is read in the device's time zone.
        if (pattern == null || pattern.equals(SERVER_TIME))
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return sdf.parse(time);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The time the given number of milliseconds after date, in the servers' format.
     */
    public static String getDelayTime(Date date, int millis) {
        return format(new Date(date.getTime() + millis), SERVER_TIME);
    }

    /**
     * The time to ask for changes from: one millisecond after the last update seen.
     */
    public static String getNewUpdataTime(String updatedAt) {
        Date date = getDate(updatedAt, null);
        // Asking from one millisecond after the last stamp keeps the server from returning that
        // last entry again: ...:05.999Z becomes ...:06.000Z. A stamp that doesn't parse comes back
        // unchanged.
        return date == null ? updatedAt : getDelayTime(date, 1);
    }

    public static boolean needUpdata(long saveTime) {
        // The test is strictly greater: a save exactly ten minutes ago still counts as fresh,
        // while one eleven minutes ago (660000 > 600000 ms) needs a refresh. A saveTime of 0
        // always needs one.
        return System.currentTimeMillis() - saveTime > UPDATE_INTERVAL;
    }

    private static String format(Date date, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
        // A pattern ending in a quoted Z is written in UTC, matching how getDate reads the
        // servers' stamps; other patterns use the device's zone.
        if (pattern.endsWith("'Z'"))
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }

    /**
     * Seconds as "mm:ss", or "hh:mm:ss" from an hour on.
     */
    public static String stringForTimeAuto(int seconds) {
        // 3725 seconds gives 1 hour, 62 % 60 = 2 minutes and 5 seconds, so "01:02:05"; 125 gives
        // "02:05". Under an hour, minutes never pass 59.
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0)
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, secs);
        return String.format(Locale.US, "%02d:%02d", minutes, secs);
    }

    public static int getDimenWidth(Context context, int px) {
        return scale(context, px, 1920);
    }

    public static int getDimenhight(Context context, int px) {
        return scale(context, px, 1080);
    }

    /**
     * Sizes in the code are for a 1920x1080 screen; they scale with this one.
     */
    private static int scale(Context context, int px, int designSize) {
        android.util.DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The design size picks the axis, not the orientation: 1920 maps to the longer side and
        // 1080 to the shorter, so a rotated screen scales the same way. On 1280x720, 100 px
        // becomes 100*1280/1920 = 66 on either axis, because integer division drops the fraction.
        int size = designSize == 1920 ? Math.max(dm.widthPixels, dm.heightPixels)
                : Math.min(dm.widthPixels, dm.heightPixels);
        return px * size / designSize;
    }

    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // 0 here, and "" in getVersionName, mean the package lookup failed.
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isNetConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No ConnectivityManager and no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isServiceWork(Context context, String serviceName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // At most 100 running services are checked. serviceName must be the full class name,
        // because it is compared with equals.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(100);
        for (ActivityManager.RunningServiceInfo info : services) {
            if (info.service.getClassName().equals(serviceName))
                return true;
        }
        return false;
    }
}
