package cn.norvavio.moffice.plugin.app.entrance.loading;

import android.app.Activity;
import android.content.Intent;

import cn.norvavio.moffice.plugin.flavor.CustomAppConfig;
import cn.norvavio.moffice.util.MiuiUtil;

public class SmartisanIntentUtil {

    /**
     * Opened from the Smartisan desktop mode, the document screen gets a window of its own: a new
     * task, since this activity's window is closed when it finishes.
     */
    public static void smartisanIntent(Activity activity, Intent intent) {
        if (CustomAppConfig.isSmartisan() && MiuiUtil.isFromSmartisanPcSpecial(activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        }
    }
}
