/*
 * Records how a document was opened, giving the file, its type, the app it came from and the app
 * meant to handle it, and converts this into a lite_openfile KStatEvent.
 */
package cn.norvavio.moffice.common.statistics.event;

import cn.norvavio.moffice.common.statistics.KStatEvent;

public final class LiteOpenDocument implements LiteEvent {
    public final String filename;
    public final String documentType;
    public final String fromApp;
    public final String targetApp;
    public final String jumpWps;
    public final String hasMarket;

    /**
     * The sourceApp argument is stored as fromApp and the fifth argument is sent under
     * is_transfer, so argument names differ from event keys; check the key mapping in toKStatEvent
     * when adding a field.
     */
    public LiteOpenDocument(final String filename, final String documentType, final String sourceApp,
                            final String targetApp, final String jumpWps, final String hasMarket) {
        this.filename = filename;
        this.documentType = documentType;
        this.fromApp = sourceApp;
        this.targetApp = targetApp;
        this.jumpWps = jumpWps;
        this.hasMarket = hasMarket;
    }


    @Override
    public final String eventName() {
        return "lite_openfile";
    }

    @Override
    public final KStatEvent toKStatEvent() {
        // Every field is sent as a string, including the two flag-like values, which the caller
        // must already have formatted.
        return KStatEvent.newBuilder().setName(eventName())
                .setParams("file_name", filename)
                .setParams("from_app", fromApp)
                .setParams("type", documentType)
                .setParams("target_app", targetApp)
                .setParams("is_transfer", jumpWps)
                .setParams("has_market", hasMarket)
                .build();
    }
}
