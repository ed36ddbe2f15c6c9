/*
 * Marks an activity pausing on a file, sent as a lite_pause KStatEvent with the file name and the
 * activity name.
 */
package cn.norvavio.moffice.common.statistics.event;

import cn.norvavio.moffice.common.statistics.KStatEvent;

public final class LitePause implements LiteEvent {

    public final String filename;
    public final String activityName;

    public LitePause(final String filename, final String activityName) {
        this.filename = filename;
        this.activityName = activityName;
    }

    @Override
    public final String eventName() {
        return "lite_pause";
    }

    @Override
    public final KStatEvent toKStatEvent() {
        // Sends the same two keys that LiteResume sends under lite_resume.
        return KStatEvent.newBuilder().setName(eventName())
                .setParams("file_name", filename)
                .setParams("activity_name", activityName)
                .build();
    }
}
