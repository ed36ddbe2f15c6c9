/*
 * Reports a runtime error tied to a file as a lite_runtime_exception KStatEvent, built the same
 * way as the open-result event: the class name goes in result and the stack trace in value.
 */
package cn.norvavio.moffice.common.statistics.event;

import cn.norvavio.moffice.common.statistics.KStatEvent;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class LiteRuntimeException implements LiteEvent {
    public final String filename;
    public final Throwable error;
    public String pluginDigest;
    public int pluginVersionCode;
    public int sdkVersionCode;

    public LiteRuntimeException(final String filename, final Throwable error) {
        this.filename = filename;
        this.error = error;
    }

    /**
     * Prints the full stack trace, causes included, into a string. If that throws, the message
     * alone is used, and a null throwable yields an empty string.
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
        return "lite_runtime_exception";
    }

    @Override
    public final KStatEvent toKStatEvent() {
        // A null error still produces an event, with result "success" and a null value, so callers
        // should pass the throwable they caught.
        return KStatEvent.newBuilder().setName(eventName())
                .setParams("file_name", filename)
                .setParams("result",
                        error != null ? "failed:" + error.getClass().getName() : "success")
                .setParams("value",
                        error != null ? getRuntimeExceptionMessage(error) : null)
                .build();
    }
}
