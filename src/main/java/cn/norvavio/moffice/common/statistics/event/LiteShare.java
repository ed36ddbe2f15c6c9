/*
 * Describes a share action in a document, sent as a lite_funcs KStatEvent with the document type
 * under type and the share type under value.
 */
package cn.norvavio.moffice.common.statistics.event;

import cn.norvavio.moffice.common.statistics.KStatEvent;

public final class LiteShare implements LiteEvent {
    public final String shareType;
    public final String documentType;
    /**
     * Fixed for every instance and sent under url; this key sets the event apart from LiteTool,
     * which uses the same lite_funcs name but sends no url.
     */
    public final String shareUrl = "lite_share";

    public LiteShare(final String shareType, final String documentType) {
        this.shareType = shareType;
        this.documentType = documentType;
    }

    @Override
    public final String eventName() {
        return "lite_funcs";
    }

    @Override
    public final KStatEvent toKStatEvent() {
        return KStatEvent.newBuilder().setName(eventName())
                .setParams("type", documentType)
                .setParams("value", shareType)
                .setParams("url", shareUrl)
                .build();
    }
}
