package cn.norvavio.moffice.plugin.app.activity.animation;

import android.app.Activity;

import cn.norvavio.moffice.plugin.app.R;
import cn.norvavio.moffice.plugin.flavor.CustomAppConfig;

/**
 * The animations between a screen and the document screen it starts.
 */
public class ActivityTransition {

    /**
     * Call right after startActivity. Nothing is set for a null activity or on Smartisan and
     * Tencent; Oppo has its own pair.
     */
    public static void subgroupStartTransition(Activity activity) {
        if (activity == null) return;
        if (CustomAppConfig.isSmartisan()) return;
        if (CustomAppConfig.isTencent()) return;
        if (CustomAppConfig.isOppo()) {
            activity.overridePendingTransition(R.anim.oppo_activity_entry, R.anim.oppo_activity_root_exit);
        } else {
            activity.overridePendingTransition(R.anim.wps_lite_activity_entry, R.anim.wps_lite_activity_exit);
        }
    }
}
