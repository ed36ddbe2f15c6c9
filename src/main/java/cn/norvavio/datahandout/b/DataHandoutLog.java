package cn.norvavio.datahandout.b;

import android.util.Log;

/**
 * The log of the data hand-out receivers.
 */
public class DataHandoutLog {
    private static final String TAG = "DataHandout";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
