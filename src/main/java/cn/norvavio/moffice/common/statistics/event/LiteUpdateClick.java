/*
 * Records a click on an update prompt, converting the document type, source, result and target app
 * into a lite_update_click KStatEvent.
 */
package cn.norvavio.moffice.common.statistics.event;

import cn.norvavio.moffice.common.statistics.KStatEvent;

public final class LiteUpdateClick implements LiteEvent {
    public final String documentType;
    public final String openSource;
    public final String updateResult;
    public final String targetApp;

    public LiteUpdateClick(final String documentType, final String openSource, final String updateResult,
                           final String targetApp) {
        this.documentType = documentType;
        this.openSource = openSource;
        this.updateResult = updateResult;
        this.targetApp = targetApp;
    }

    @Override
    public final String eventName() {
        return "lite_update_click";
    }

    @Override
    public final KStatEvent toKStatEvent() {
        // Sends the same type and source keys as LiteUpdateShow and adds result and target_app, so
        // a show and a later click share their first two keys.
        return KStatEvent.newBuilder().setName(eventName())
                .setParams("type", documentType)
                .setParams("source", openSource)
                .setParams("result", updateResult)
                .setParams("target_app", targetApp)
                .build();
    }
}
