/*
 * Routes app log calls by level. Each method drops its message unless the volatile logging level
 * is at or below its own Log priority. Debug output goes straight to Logcat, while info, warning
 * and error output goes to the current ErrorTracker. Only e with a throwable asks the tracker to
 * report the error.
 */
package cn.norvavio.moffice.util;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Logging of the whole app. Messages below the logging level are dropped; debug messages go to
 * Logcat only, the others through the error tracker, and errors with a throwable are reported.
 */
public final class CommonLogger {

    /**
     * Compared with Log's priority constants; with the default INFO, d is dropped and i, w and e
     * pass, while ERROR leaves only e.
     */
    private static volatile int sLoggingLevel = Log.INFO;

    /**
     * Volatile so a tracker set on one thread is seen by logging on others.
     */
    private static volatile ErrorTracker sErrorTracker = new LogcatErrorTracker();

    private CommonLogger() {
    }

    public static void setLoggingLevel(int level) {
        sLoggingLevel = level;
    }

    public static ErrorTracker getErrorTracker() {
        return sErrorTracker;
    }

    public static void setErrorTracker(ErrorTracker tracker) {
        sErrorTracker = tracker;
    }

    public static void d(String tag, String msg) {
        if (sLoggingLevel <= Log.DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (sLoggingLevel <= Log.DEBUG) {
            Log.d(tag, msg, tr);
        }
    }

    /**
     * Info, warning and error messages without a throwable all reach the same log(tag, msg) call,
     * so the tracker cannot tell their level apart.
     */
    public static void i(String tag, String msg) {
        if (sLoggingLevel <= Log.INFO) {
            sErrorTracker.log(tag, msg);
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (sLoggingLevel <= Log.INFO) {
            sErrorTracker.log(tag, msg, tr, false);
        }
    }

    public static void w(String tag, String msg) {
        if (sLoggingLevel <= Log.WARN) {
            sErrorTracker.log(tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (sLoggingLevel <= Log.WARN) {
            sErrorTracker.log(tag, msg, tr, false);
        }
    }

    public static void e(String tag, String msg) {
        if (sLoggingLevel <= Log.ERROR) {
            sErrorTracker.log(tag, msg);
        }
    }

    /**
     * Differs from w with a throwable only in passing reportError true.
     */
    public static void e(String tag, String msg, Throwable tr) {
        if (sLoggingLevel <= Log.ERROR) {
            sErrorTracker.log(tag, msg, tr, true);
        }
    }

    /**
     * The tracker until another one is set: Logcat only, with nothing to report.
     */
    private static class LogcatErrorTracker implements ErrorTracker {

        @Override
        public void attributes(String tag, String key, String value) {
            Log.i(tag, "key: " + key + ", value: " + value);
        }

        @Override
        public void log(String tag, String msg) {
            Log.i(tag, msg);
        }

        @Override
        public void log(String tag, String msg, Throwable tr, boolean reportError) {
            Log.e(tag, msg, tr);
        }

        @Override
        public void report(OutputStream os) throws IOException {
        }

        @Override
        public void report(StringBuffer sb) {
        }
    }
}
