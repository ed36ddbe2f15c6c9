package cn.norvavio.moffice.common.statistics.core;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.norvavio.moffice.common.statistics.KStatAgent;
import cn.norvavio.moffice.common.statistics.KStatEvent;
import cn.norvavio.moffice.plugin.flavor.CustomAppConfig;

/**
 * Checks for acceptance testing of the statistics. Both run only while debug logging is on;
 * release builds skip them.
 */
final class AcceptanceTesting {

    /**
     * Writes the event with its flat parameters to the debug log, which the data statistics tool
     * reads.
     */
    static void sendToDataStatisticsTool(Context context, String name, Bundle params) {
        if (!CustomAppConfig.isDebugLogWork()) {
            return;
        }
        KStatAgent.debugLog("data statistics: " + name + " " + params);
    }

    /**
     * Fails an event without a name, so the provider logs it as a call exception.
     */
    static void throwWokInDebug(Context context, KStatEvent event) {
        if (!CustomAppConfig.isDebugLogWork()) {
            return;
        }
        if (event == null || TextUtils.isEmpty(event.getName())) {
            throw new IllegalArgumentException("stat event without name: " + event);
        }
    }
}
