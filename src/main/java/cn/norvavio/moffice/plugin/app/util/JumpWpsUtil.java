package cn.norvavio.moffice.plugin.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.norvavio.moffice.common.statistics.KStatAgentUtil;
import cn.norvavio.moffice.open.sdk.interf.function.BiConsumer;
import cn.norvavio.moffice.open.sdk.interf.function.Pair;
import cn.norvavio.moffice.plugin.flavor.OnlineParamsProvider;
import cn.norvavio.moffice.plugin.single.view.WPSViewHelper;
import cn.norvavio.moffice.util.UIUtil;

/**
 * Hands a document to an installed external office app, one of the packages that the online
 * parameters name.
 */
public class JumpWpsUtil {

    /**
     * The first named package that is installed, or null.
     */
    private static String getInstalledWpsPackage(Context context) {
        for (String packageName : OnlineParamsProvider.instance().params(context.getApplicationContext()).getWpsPackageNames()) {
            if (WPSViewHelper.checkAppInstalled(context, packageName)) {
                return packageName;
            }
        }
        return null;
    }

    public static boolean isWpsInstalled(Context context) {
        return getInstalledWpsPackage(context) != null;
    }

    /**
     * Returns false, reporting nothing, when no such app is installed. Otherwise the file is sent
     * to it and the result ("success" or "failed") is reported with the app's and the caller's
     * package; true only when it was started.
     */
    public static boolean jumpToWps(Context context, String filePath, String callerPackage,
                                    BiConsumer<String, Pair<String, String>> result) {
        String wpsPackage = getInstalledWpsPackage(context);
        if (wpsPackage == null) {
            return false;
        }
        Pair<String, String> packages = new Pair<>(wpsPackage, callerPackage);
        try {
            Intent intent = UIUtil.getSendFileIntent(context, filePath);
            intent.setPackage(wpsPackage);
            context.startActivity(intent);
            result.accept("success", packages);
            return true;
        } catch (Exception e) {
            result.accept("failed", packages);
            return false;
        }
    }

    /**
     * The package of the app that started the activity: the caller of a start for result, else the
     * referrer; "" when neither is known.
     */
    public static String getIntentCaller(Activity activity) {
        String caller = activity.getCallingPackage();
        if (TextUtils.isEmpty(caller)) {
            Uri referrer = activity.getReferrer();
            if (referrer != null && "android-app".equals(referrer.getScheme())) {
                caller = referrer.getHost();
            }
        }
        return caller == null ? "" : caller;
    }

    /**
     * Called when the document stays in this app: an installed external office app that did not
     * take it is reported.
     */
    public static void checkWpsShareParams(Activity activity) {
        String wpsPackage = getInstalledWpsPackage(activity);
        if (wpsPackage != null) {
            KStatAgentUtil.eventWpsForceJumpFail(activity.getLocalClassName(), wpsPackage);
        }
    }
}
