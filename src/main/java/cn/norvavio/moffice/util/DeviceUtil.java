package cn.norvavio.moffice.util;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import java.lang.reflect.Method;

public class DeviceUtil {

    /**
     * MIUI's app op "start activities from the background".
     */
    private static final int OP_BACKGROUND_START_ACTIVITY = 10021;

    public static boolean isAndroidN() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isAndroidQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isAndroidTiramisu() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    public static boolean isMIUI() {
        return !TextUtils.isEmpty(SystemUtil.getSystemProperty("ro.miui.ui.version.name", ""));
    }

    public static boolean isOPPORom() {
        return !TextUtils.isEmpty(SystemUtil.getSystemProperty("ro.build.version.opporom", ""))
                || "OPPO".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Asks MIUI's app ops whether this app may start activities from the background. False when
     * the op is unknown.
     */
    public static boolean isMIOPSAllowed(Context context) {
        try {
            AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Method method = AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class);
            Integer mode = (Integer) method.invoke(ops, OP_BACKGROUND_START_ACTIVITY, Process.myUid(), context.getPackageName());
            return mode != null && mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The device runs 64-bit code only (arm64-v8a, no 32-bit ABI).
     */
    public static boolean is64LibsSoType() {
        return Build.SUPPORTED_64_BIT_ABIS.length > 0 && Build.SUPPORTED_32_BIT_ABIS.length == 0;
    }

    /**
     * The device runs 32-bit code only.
     */
    public static boolean is32LibsSoType() {
        return Build.SUPPORTED_32_BIT_ABIS.length > 0 && Build.SUPPORTED_64_BIT_ABIS.length == 0;
    }

    /**
     * The device runs both 32-bit and 64-bit code.
     */
    public static boolean isAllSoType() {
        return Build.SUPPORTED_32_BIT_ABIS.length > 0 && Build.SUPPORTED_64_BIT_ABIS.length > 0;
    }

    /**
     * The preferred ABI of the device is arm64-v8a.
     */
    public static boolean isArm64v8a() {
        return Build.SUPPORTED_ABIS.length > 0 && "arm64-v8a".equals(Build.SUPPORTED_ABIS[0]);
    }
}
