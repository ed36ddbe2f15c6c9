/*
 * Implements ErrorTracker by writing each message both to the Android log and to Firebase
 * Crashlytics, as custom keys, log trail lines or recorded exceptions. Every Crashlytics call is
 * wrapped so that an exception thrown there is only logged under this class's tag and does not
 * reach the caller.
 */
package cn.norvavio.moffice.common.statistics;

import android.util.Log;

import cn.norvavio.moffice.util.ErrorTracker;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.io.OutputStream;

public class FirebaseErrorTracker implements ErrorTracker {

    public static final String TAG = "FirebaseErrorTracker";

    @Override
    public void attributes(String tag, String key, String value) {
        Log.i(tag, "key: " + key +", value: " + value);
        try {
            FirebaseCrashlytics.getInstance().setCustomKey(key, value);
        } catch (Exception e) {
            Log.e(TAG, "error log message", e);
        }
    }

    @Override
    public void log(String tag, String msg) {
        Log.i(tag, msg);
        try {
            FirebaseCrashlytics.getInstance().log(tag + ":\t" + msg);
        } catch (Exception e) {
            Log.e(TAG, "error log message", e);
        }
    }

    @Override
    public void log(String tag, String msg, Throwable tr, boolean reportError) {
        // The Android log line is written before Crashlytics is touched, so it appears even when
        // the Crashlytics call fails.
        Log.e(tag, msg, tr);
        try {
            FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
            instance.log(tag + ":\t" + msg);
            // Only when reportError is set is the throwable recorded as a non-fatal exception;
            // otherwise just its toString text goes into the log trail.
            if (reportError) {
                instance.recordException(tr);
            } else {
                instance.log("exception: " + tr);
            }
        } catch (Exception e) {
            Log.e(TAG, "error log message", e);
        }
    }

    @Override
    public void report(OutputStream os) throws IOException {
    }

    @Override
    public void report(StringBuffer sb) {
    }
}
