/*
 * Carries one button click as five strings and turns them into a KStatEvent named
 * lite_button_click, one parameter per field.
 */
package cn.norvavio.moffice.common.statistics.event;

import cn.norvavio.moffice.common.statistics.KStatEvent;

/**
 * Button click. The document type goes under "type", the clicked operation under "operation".
 */
public final class LiteButtonClick implements LiteEvent {
    public final String documentType;
    public final String operation;
    public final String targetApp;
    public final String fileSize;
    public final String fromApp;

    public LiteButtonClick(final String documentType, final String operation, final String targetApp,
                           final String fileSize, final String fromApp) {
        this.documentType = documentType;
        this.operation = operation;
        this.targetApp = targetApp;
        this.fileSize = fileSize;
        this.fromApp = fromApp;
    }

    /**
     * Returns a constant, so every instance gives the same name, which toKStatEvent also uses.
     */
    @Override
    public final String eventName() {
        return "lite_button_click";
    }

    @Override
    public final KStatEvent toKStatEvent() {
        // Keys differ from field names: documentType becomes type, targetApp target_app, fileSize
        // file_size, fromApp from_app; every value goes to the builder as given, null included.
        return KStatEvent.newBuilder().setName(eventName())
                .setParams("type", documentType)
                .setParams("operation", operation)
                .setParams("target_app", targetApp)
                .setParams("file_size", fileSize)
                .setParams("from_app", fromApp)
                .build();
    }
}
