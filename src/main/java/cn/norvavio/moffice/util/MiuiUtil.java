package cn.norvavio.moffice.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status bar handling, with the vendor-specific parts for MIUI, OPPO and Smartisan.
 */
public class MiuiUtil {

    /**
     * The content can be drawn behind a transparent status bar with dark or light icons.
     */
    public static boolean isImmersiveStatusBarSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Android P and later, where the status bar height can change with a display cutout.
     */
    public static boolean isPSupport() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static int getStatusBarHeight(Context context) {
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }

    /**
     * Lays the content out behind a transparent status bar; dark asks for dark status bar icons.
     */
    public static void enableImmersiveStatusBarDarkMode(Window window, boolean dark) {
        if (!isImmersiveStatusBarSupported()) {
            return;
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        View decorView = window.getDecorView();
        int flags = decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (dark) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(flags);
    }

    /**
     * OPPO: transparent status bar with dark icons.
     */
    public static void statusBarTransModeOppo(Window window) {
        enableImmersiveStatusBarDarkMode(window, true);
    }

    /**
     * MIUI's full screen gestures, which hide the navigation bar.
     */
    public static boolean isXiaoMiFullScreen(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), "force_fsg_nav_bar", 0) != 0;
    }

    /**
     * Smartisan's desktop mode shows the activity on a display other than the phone's own.
     */
    public static boolean isFromSmartisanPcSpecial(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        return display != null && display.getDisplayId() != Display.DEFAULT_DISPLAY;
    }

    /**
     * Closes the activity's window on the desktop by removing its task.
     */
    public static void sendSmartisanCloseWindowCommand(Activity activity) {
        activity.finishAndRemoveTask();
    }
}
