package cn.norvavio.moffice.common.statistics.event;

import cn.norvavio.moffice.common.statistics.KStatEvent;

/**
 * Install status of the external office app, reported with the document type only.
 */
public final class LiteWpsInstallStatus implements LiteEvent {
    public final String documentType;

    public LiteWpsInstallStatus(final String documentType) {
        this.documentType = documentType;
    }

    @Override
    public final String eventName() {
        return "lite_wps_install_status";
    }

    @Override
    public final KStatEvent toKStatEvent() {
        return KStatEvent.newBuilder().setName(eventName())
                .setParams("type", documentType)
                .build();
    }
}
