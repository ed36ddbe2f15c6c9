/*
 * Marks an activity resuming on a file, sent as a lite_resume KStatEvent carrying file_name and
 * activity_name.
 */
package cn.norvavio.moffice.common.statistics.event;

import cn.norvavio.moffice.common.statistics.KStatEvent;

public final class LiteResume implements LiteEvent {
    public final String filename;
    public final String activityName;

    public LiteResume(final String filename, final String activityName) {
        this.filename = filename;
        this.activityName = activityName;
    }

    @Override
    public final String eventName() {
        return "lite_resume";
    }

    @Override
    public final KStatEvent toKStatEvent() {
        // Uses the same two keys as LitePause, so a pause and a resume for one file and activity
        // carry matching values.
        return KStatEvent.newBuilder().setName(eventName())
                .setParams("file_name", filename)
                .setParams("activity_name", activityName)
                .build();
    }
}
