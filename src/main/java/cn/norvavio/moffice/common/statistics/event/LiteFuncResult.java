/*
 * Records one function's result as six strings and converts them into a KStatEvent named
 * lite_func_result.
 */
package cn.norvavio.moffice.common.statistics.event;

import cn.norvavio.moffice.common.statistics.KStatEvent;

/**
 * Result of a function. It has its own "type", so the activity goes under "activity_name".
 */
public final class LiteFuncResult implements LiteEvent {
    public final String activityName;
    public final String funcName;
    /**
     * This category, not the activity, is what the event reports under "type".
     */
    public final String type;
    public final String result;
    public final String fileSize;
    public final String comp;

    public LiteFuncResult(final String activityName, final String funcName, final String type,
                          final String result, final String fileSize, final String comp) {
        this.activityName = activityName;
        this.funcName = funcName;
        this.type = type;
        this.result = result;
        this.fileSize = fileSize;
        this.comp = comp;
    }

    @Override
    public final String eventName() {
        return "lite_func_result";
    }

    @Override
    public final KStatEvent toKStatEvent() {
        // Six parameters are set, each key the snake-case form of its field, such as funcName as
        // func_name and fileSize as file_size; the name comes from eventName(), so both always
        // agree.
        return KStatEvent.newBuilder().setName(eventName())
                .setParams("activity_name", activityName)
                .setParams("func_name", funcName)
                .setParams("type", type)
                .setParams("result", result)
                .setParams("file_size", fileSize)
                .setParams("comp", comp)
                .build();
    }
}
