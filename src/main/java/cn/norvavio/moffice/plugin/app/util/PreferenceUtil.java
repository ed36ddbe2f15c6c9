/*
 * Reads and writes typed values in SharedPreferences files chosen by name, each opened in private
 * mode through get; the put methods queue the write with apply and return without waiting for the
 * disk.
 */
package cn.norvavio.moffice.plugin.app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept in a named preference file of the app.
 */
public class PreferenceUtil {

    /**
     * The file name on disk; a different name reads as a new, empty file, so stored values would
     * fall back to their defaults.
     */
    private static final String CONFIG_PREFERENCE = "wps_config_preference_demo";
    private static final String KEY_ONLINE_COLLECT_FILE_NAME = "online_wps_collect_file_name_status";

    private static SharedPreferences get(Context context, String fileName) {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String fileName, String key, String defValue) {
        return get(context, fileName).getString(key, defValue);
    }

    /**
     * apply updates the in-memory copy at once, so a getString right after sees the value, while
     * the disk write happens later.
     */
    public static void putString(Context context, String fileName, String key, String value) {
        get(context, fileName).edit().putString(key, value).apply();
    }

    public static long getLong(Context context, String fileName, String key, long defValue) {
        return get(context, fileName).getLong(key, defValue);
    }

    public static void putLong(Context context, String fileName, String key, long value) {
        get(context, fileName).edit().putLong(key, value).apply();
    }

    /**
     * Whether the user let file names go into the online statistics; off until set.
     */
    public static boolean getOnlineWpsCollectFileNameStatus(Context context) {
        return get(context, CONFIG_PREFERENCE).getBoolean(KEY_ONLINE_COLLECT_FILE_NAME, false);
    }
}
