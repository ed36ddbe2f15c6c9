/*
 * Describes one page display as five strings and converts them to a KStatEvent named
 * lite_page_show.
 */
package cn.norvavio.moffice.common.statistics.event;

import cn.norvavio.moffice.common.statistics.KStatEvent;

/**
 * Page shown. The page number, the find state and the visibility go under "data1" to "data3".
 */
public final class LitePageShow implements LiteEvent {
    public final String documentType;
    public final String num;
    public final String find;
    public final String visible;
    public final String fileSize;

    public LitePageShow(final String documentType, final String num, final String find,
                        final String visible, final String fileSize) {
        this.documentType = documentType;
        this.num = num;
        this.find = find;
        this.visible = visible;
        this.fileSize = fileSize;
    }

    @Override
    public final String eventName() {
        return "lite_page_show";
    }

    @Override
    public final KStatEvent toKStatEvent() {
        // Example: new LitePageShow("doc", "3", "1", "0", "2048") gives type=doc, data1=3,
        // data2=1, data3=0, file_size=2048; the numbered keys carry meaning only through this
        // order.
        return KStatEvent.newBuilder().setName(eventName())
                .setParams("type", documentType)
                .setParams("data1", num)
                .setParams("data2", find)
                .setParams("data3", visible)
                .setParams("file_size", fileSize)
                .build();
    }
}
