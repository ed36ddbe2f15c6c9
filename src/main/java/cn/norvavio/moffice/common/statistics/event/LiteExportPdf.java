/*
 * Holds the document type and the export type of a PDF export and turns them into a
 * lite_export_pdf KStatEvent, with the document type under type and the export type under value.
 */
package cn.norvavio.moffice.common.statistics.event;

import cn.norvavio.moffice.common.statistics.KStatEvent;

public final class LiteExportPdf implements LiteEvent {
    public final String documentType;
    public final String exportType;

    public LiteExportPdf(final String documentType, final String exportType) {
        this.documentType = documentType;
        this.exportType = exportType;
    }

    @Override
    public final String eventName() {
        return "lite_export_pdf";
    }

    @Override
    public final KStatEvent toKStatEvent() {
        // Both fields are passed to setParams as they were given.
        return KStatEvent.newBuilder().setName(eventName())
                .setParams("type", documentType)
                .setParams("value", exportType)
                .build();
    }
}
