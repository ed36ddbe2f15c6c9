/*
 * Records use of a named tool in a document as a lite_funcs KStatEvent, with the document type
 * under type and the tool name under value.
 */
package cn.norvavio.moffice.common.statistics.event;

import cn.norvavio.moffice.common.statistics.KStatEvent;

public final class LiteTool implements LiteEvent {
    public final String toolName;
    public final String documentType;

    public LiteTool(final String toolName, final String documentType) {
        this.toolName = toolName;
        this.documentType = documentType;
    }

    @Override
    public final String eventName() {
        // Same event name as LiteShare; only LiteShare adds a url key.
        return "lite_funcs";
    }

    @Override
    public final KStatEvent toKStatEvent() {
        return KStatEvent.newBuilder().setName(eventName())
                .setParams("type", documentType)
                .setParams("value", toolName)
                .build();
    }
}
