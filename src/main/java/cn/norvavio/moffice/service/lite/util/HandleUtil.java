/*
 * Posts runnables to the main thread after a delay through one Handler on the main looper, made on
 * first use.
 */
package cn.norvavio.moffice.service.lite.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts work to the main thread.
 */
public class HandleUtil {
    private static Handler sMainHandler;

    /**
     * Synchronized so that first calls from several threads make only one handler.
     */
    private static synchronized Handler getMainHandler() {
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        return sMainHandler;
    }

    public static void runOnMainThreadDelay(Runnable runnable, long delayMillis) {
        getMainHandler().postDelayed(runnable, delayMillis);
    }
}
