/*
 * Static helpers used across the app: escaping user text while keeping HTML tags, a persistent
 * per-install user id, lookups for the app version and the debuggable flag, a coarse western
 * time-zone check, memory logging with a low-memory check, and shortening strings for logs. The
 * methods don't call one another. Only getUserId keeps state, in private shared preferences.
 */
package com.ixravia.oneohsix;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Debug;

import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.lang.StringEscapeUtils;

public class Util {
    private static final String TAG = "Util";
    /**
     * Raw UTC offset in milliseconds: -25200000 is -7 hours.
     */
    private static final int WEST_COAST_RAW_OFFSET = -25200000;
    private static final String PREFS_NAME = "CommonPrefs";
    private static final String PREF_USER_ID = "UserId";
    private static boolean sDbgLogMemory = true;

    public static String escapeHybridHtml(String input) {
        // normal XML escaping blows away HTML, this allows you to
        // escape userinput but still include HTML tags
        // tags are passed through unescaped, so this does not sanitize against script or iframe content

        final String lt = "THERE_WAS_A_LT_HERE";
        final String gt = "THERE_WAS_A_GT_HERE";
        final String amp = "THERE_WAS_AN_AMPERSAND_HERE";

        // The characters &, < and > are swapped for marker words before escapeHtml runs and
        // restored after it, so existing tags and entities pass through while other characters are
        // escaped; newlines are removed. For example, "<b>café</b>" comes out as
        // "<b>caf&eacute;</b>".
        return StringEscapeUtils.escapeHtml(input.replace("&", amp).replace("<", lt).replace(">", gt).replace("\ufffd","\"")
                .replace("\ufffd", "\"").replace("\ufffd", "\'").replace("\n", "")).replace(lt, "<").replace(gt, ">").replace(amp, "&");
    }

    /**
     * Created once and persisted; later calls return the same id. commit()
     * writes synchronously.
     */
    public static String getUserId(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String userId = settings.getString(PREF_USER_ID, null);
        if (userId == null) {
            // The id is a random UUID with an "-android" suffix.
            userId = UUID.randomUUID().toString() + "-android";
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(PREF_USER_ID, userId);
            editor.commit();
        }
        return userId;
    }

    public static String getVersionName(Context context) {
        // Returned when the package lookup fails.
        String version = "0.0";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException nnf) {
            nnf.printStackTrace();
        }
        return version;
    }

    public static boolean isWestCoast() {
        TimeZone deviceZone = TimeZone.getDefault();
        // Zones whose standard offset is at or west of UTC-7 count; getRawOffset ignores daylight
        // saving.
        return deviceZone.getRawOffset() <= WEST_COAST_RAW_OFFSET;  // Pacific Standard Time is -8 hours
    }

    public static void logMemory(String tag) {
        if (sDbgLogMemory) {
            Debug.MemoryInfo meminfo = new Debug.MemoryInfo();
            Debug.getMemoryInfo(meminfo);
            // The MemoryInfo totals are in kilobytes, so /1024.0 gives megabytes; the native heap's
            // free size is in bytes.
            String memMessage = String.format("Memory: Pss=%.2f MB, Private=%.2f MB, Shared=%.2f MB, Native Heap Free=%.2f MB",
                    meminfo.getTotalPss() / 1024.0, meminfo.getTotalPrivateDirty() / 1024.0, meminfo.getTotalSharedDirty() / 1024.0, Debug.getNativeHeapFreeSize() / (1024.0 * 1024.0));
            Log.d(tag, memMessage);
        }
    }

    public static boolean isDebuggable(Context context) {
        boolean debuggable = false;
        if (context.getApplicationInfo() != null) {
            debuggable = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        }
        return debuggable;
    }

    public static boolean isMemoryLow(Context context) {
        // The threshold is 50 * 1024 = 51200 bytes of free native heap.
        return Debug.getNativeHeapFreeSize() < 50L * 1024L;
    }

    /**
     * Keeps only the last 30 characters of a longer string; null and shorter strings are returned
     * as is.
     */
    public static String truncateForLog(String url) {
        String urlShort = url;
        if ( urlShort != null && urlShort.length() > 30 ) {
           urlShort = urlShort.substring(urlShort.length() - 30);
        }
        return urlShort;
    }
}
