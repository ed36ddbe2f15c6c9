package cn.norvavio.datahandout.b;

import android.util.Log;

/**
 * The log of the data hand-out receivers.
 */
public class a_2 {
    private static final String TAG = "DataHandout";

    public static void a(String msg) {
        Log.d(TAG, msg);
    }
}
