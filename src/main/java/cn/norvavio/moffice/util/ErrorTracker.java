package cn.norvavio.moffice.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Where CommonLogger sends its messages: Logcat first, and a crash reporter when one is set.
 */
public interface ErrorTracker {

    void attributes(String tag, String key, String value);

    void log(String tag, String msg);

    /**
     * @param reportError true records a non-fatal report with the stack trace
     */
    void log(String tag, String msg, Throwable tr, boolean reportError);

    void report(OutputStream os) throws IOException;

    void report(StringBuffer sb);
}
