/*
 * Carries the document type, opening time, OS version and file size of one file open and converts
 * them into a lite_open_time KStatEvent.
 */
package cn.norvavio.moffice.common.statistics.event;

import cn.norvavio.moffice.common.statistics.KStatEvent;

public final class LiteOpenTime implements LiteEvent {
    public final String documentType;
    public final String openTime;
    public final String osVersion;
    public final String fileSize;
    public String pluginDigest;

    public LiteOpenTime(final String documentType, final String openTime, final String osVersion,
            final String fileSize) {
        this.documentType = documentType;
        this.openTime = openTime;
        this.osVersion = osVersion;
        this.fileSize = fileSize;
    }

    @Override
    public final String eventName() {
        return "lite_open_time";
    }

    @Override
    public final KStatEvent toKStatEvent() {
        // String.valueOf on the already-textual openTime changes only the null case, sending the
        // text "null" instead of null; the other fields pass unchanged.
        return KStatEvent.newBuilder().setName(eventName())
                .setParams("type", documentType)
                .setParams("value", String.valueOf(openTime))
                .setParams("os_version", osVersion)
                .setParams("file_size", fileSize)
                .build();
    }
}
