package cn.norvavio.moffice.plugin.app.secret;

import android.app.Activity;
import android.content.Intent;

/**
 * The privacy statement of the system's security center, on devices that have one. Its answer
 * comes back to the activity's onActivityResult as REQUEST_CODE.
 */
public class MiSecurity {
    public static final int REQUEST_CODE = 2019091721;

    /**
     * Without the security center, onUnavailable runs instead.
     */
    public static void startMiSecurity(Activity activity, Runnable onUnavailable) {
        Intent intent = new Intent("miui.intent.action.SYSTEM_PERMISSION_DECLARE");
        intent.setPackage("com.miui.securitycenter");
        intent.putExtra("pkg_name", activity.getPackageName());
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            onUnavailable.run();
            return;
        }
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
