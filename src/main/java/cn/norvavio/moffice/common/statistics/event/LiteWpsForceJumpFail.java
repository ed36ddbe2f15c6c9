/*
 * Reports a failed forced hand-over as a KStatEvent named lite_wps_jump_fail with two parameters.
 */
package cn.norvavio.moffice.common.statistics.event;

import cn.norvavio.moffice.common.statistics.KStatEvent;

/**
 * A forced hand-over to the external office app failed. The provider may be null.
 */
public final class LiteWpsForceJumpFail implements LiteEvent {
    public final String documentType;
    public final String provider;

    public LiteWpsForceJumpFail(final String documentType, final String provider) {
        this.documentType = documentType;
        this.provider = provider;
    }

    @Override
    public final String eventName() {
        return "lite_wps_jump_fail";
    }

    @Override
    public final KStatEvent toKStatEvent() {
        // The provider goes under the generic key "value"; when it is null, the builder receives
        // null.
        return KStatEvent.newBuilder().setName(eventName())
                .setParams("type", documentType)
                .setParams("value", provider)
                .build();
    }
}
