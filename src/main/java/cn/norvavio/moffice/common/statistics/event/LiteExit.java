/*
 * Describes a lite_exit statistics event for a file and its view state, which is turned into a
 * KStatEvent on demand.
 */
package cn.norvavio.moffice.common.statistics.event;

import cn.norvavio.moffice.common.statistics.KStatEvent;

public final class LiteExit implements LiteEvent {
    public final String filename;
    public final String viewState;
    /**
     * Set by the caller after construction; if left unset it is sent as "0".
     */
    public long duration;
    public String session;
    public boolean processKill;

    public LiteExit(final String filename, final String viewState) {
        this.filename = filename;
        this.viewState = viewState;
    }

    @Override
    public final String eventName() {
        return "lite_exit";
    }

    @Override
    public final KStatEvent toKStatEvent() {
        // Sends file_name, then viewState under value, then duration as text, so 1500 becomes
        // "1500".
        return KStatEvent.newBuilder().setName(eventName())
                .setParams("file_name", filename)
                .setParams("value", viewState)
                .setParams("duration", String.valueOf(duration))
                .build();
    }
}
