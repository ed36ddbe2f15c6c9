/*
 * Records a screen rotation in a document view, converting the document type, the operation and
 * the direction into a lite_screen_rotation KStatEvent.
 */
package cn.norvavio.moffice.common.statistics.event;

import cn.norvavio.moffice.common.statistics.KStatEvent;

public final class LiteRotationScreen implements LiteEvent {
    public final String documentType;
    public final String operation;
    public final String direction;

    public LiteRotationScreen(final String documentType, final String operation, final String direction) {
        this.documentType = documentType;
        this.operation = operation;
        this.direction = direction;
    }

    @Override
    public final String eventName() {
        return "lite_screen_rotation";
    }

    @Override
    public final KStatEvent toKStatEvent() {
        // Each field maps to a key of its own, type, operation and direction, and all are passed
        // as given.
        return KStatEvent.newBuilder().setName(eventName())
                .setParams("type", documentType)
                .setParams("operation", operation)
                .setParams("direction", direction)
                .build();
    }
}
