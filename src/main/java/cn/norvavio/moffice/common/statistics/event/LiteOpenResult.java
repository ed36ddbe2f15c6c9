/*
 * Reports the outcome of opening a file as a lite_open_result KStatEvent: success when no error
 * was given, otherwise the error's class name and full stack trace.
 */
package cn.norvavio.moffice.common.statistics.event;

import cn.norvavio.moffice.common.statistics.KStatEvent;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class LiteOpenResult implements LiteEvent {
    public final String filename;
    public final Throwable error;
    public long duration;
    public String pluginDigest;
    public String pluginType;
    public int pluginVersionCode;
    public int sdkVersionCode;
    public String errorLog;

    public LiteOpenResult(final String filename, final Throwable error) {
        this.filename = filename;
        this.error = error;
    }

    /**
     * Turns a throwable into its printed stack trace. If printing throws, the message alone is
     * used, and a null throwable gives an empty string.
     */
    private String getRuntimeExceptionMessage(final Throwable e) {
        if (e == null) {
            return "";
        }

        try {
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw, true);
            e.printStackTrace(pw);
            return sw.getBuffer().toString();
        } catch (final Exception ex) {
            return e.getMessage();
        }
    }

    @Override
    public final String eventName() {
        return "lite_open_result";
    }

    @Override
    public final KStatEvent toKStatEvent() {
        // For an IOException, result reads "failed:java.io.IOException" and value holds the trace;
        // with no error, result is "success" and value is null. The name literal matches
        // eventName.
        return KStatEvent.newBuilder().setName("lite_open_result")
                .setParams("file_name", filename)
                .setParams("result",
                        error != null ? "failed:" + error.getClass().getName() : "success")
                .setParams("value",
                        error != null ? getRuntimeExceptionMessage(error) : null)
                .build();
    }
}
