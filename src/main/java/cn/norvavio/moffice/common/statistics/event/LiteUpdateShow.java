/*
 * Records that an update prompt was shown, sent as a lite_update_show KStatEvent with the document
 * type and its source.
 */
package cn.norvavio.moffice.common.statistics.event;

import cn.norvavio.moffice.common.statistics.KStatEvent;

public final class LiteUpdateShow implements LiteEvent {
    public final String documentType;
    public final String openSource;

    public LiteUpdateShow(final String documentType, final String openSource) {
        this.documentType = documentType;
        this.openSource = openSource;
    }

    @Override
    public final String eventName() {
        return "lite_update_show";
    }

    @Override
    public final KStatEvent toKStatEvent() {
        // Uses the same type and source keys that LiteUpdateClick sends.
        return KStatEvent.newBuilder().setName(eventName())
                .setParams("type", documentType)
                .setParams("source", openSource)
                .build();
    }
}
