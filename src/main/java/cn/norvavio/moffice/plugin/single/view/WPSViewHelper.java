/*
 * Static helpers for embedding the document view: creating a WPSView from a Bundle of options,
 * installing a statistics proxy named in that Bundle, reporting document-open events and finding
 * the current process name. createWPSView checks storage permissions, may call
 * UserSecretManager.setUserSecretAgrees, installs the stat proxy and then runs SdkLauncher,
 * returning whatever view its callback set. deployStatProxy relies on getProcessName, which relies
 * on getAppProcessInfo, so the proxy is created only in the process whose name equals the package
 * name. init is a separate entry point that starts the install application and sets a given proxy
 * directly.
 */
package cn.norvavio.moffice.plugin.single.view;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import cn.norvavio.moffice.common.statistics.BaseStatProxyHandler;
import cn.norvavio.moffice.common.statistics.KStatAgent;
import cn.norvavio.moffice.common.statistics.KStatAgentUtil;
import cn.norvavio.moffice.open.sdk.WPSView;
import cn.norvavio.moffice.plugin.app.WPSLiteInstallApplication;
import cn.norvavio.moffice.plugin.app.helper.LabelRecord;
import cn.norvavio.moffice.plugin.app.util.JumpWpsUtil;
import cn.norvavio.moffice.plugin.app.util.PreferenceUtil;
import cn.norvavio.moffice.plugin.flavor.CustomAppConfig;
import cn.norvavio.moffice.plugin.flavor.CustomModelConfig;
import cn.norvavio.moffice.plugin.flavor.secret.UserSecretManager;
import cn.norvavio.moffice.sdk.launcher.SdkLauncher;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public class WPSViewHelper {

    /**
     * Returns true only when the package manager knows the given name; an empty name or any lookup
     * exception, such as NameNotFoundException, gives false.
     */
    public static boolean checkAppInstalled(Context context, String appPlatformName) {
        if (TextUtils.isEmpty(appPlatformName)) {
            return false;
        }
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(appPlatformName, 0);
            return pi != null;
        } catch (Exception e) {
            // ignore
        }
        return false;
    }

    /**
     * Throws NullPointerException for null arguments and IllegalArgumentException when FILEPATH is
     * missing or empty, and returns null when a required storage permission is missing. The view
     * is handed back through wpsViewRef by the create callback, so the result is non-null only if
     * that callback ran before create returned.
     */
    @Deprecated
    public static WPSView createWPSView(Activity context, Bundle bundle) {
        Objects.requireNonNull(context);
        Objects.requireNonNull(bundle);

        String filePath = bundle.getString("FILEPATH");
        if (filePath == null || TextUtils.isEmpty(filePath)) {
            throw new IllegalArgumentException("Bundle doesn't contains valid WPS_LITE_FILE_PATH");
        }

        // The permission check runs unless the bundle sets this flag to false.
        boolean needCheckSdPermission = bundle.getBoolean("WPS_LITE_CHECK_SD_PERMISSION", true);
        if (needCheckSdPermission) {
            // When the CustomAppConfig flavor check passes on API 30 (R) or later, only all-files
            // access counts. Otherwise, from API 23 (M), the runtime WRITE_EXTERNAL_STORAGE grant
            // is checked, and below that nothing is.
            if (CustomAppConfig.isHuawei() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (!Environment.isExternalStorageManager()) {
                    Log.e("WPS_LITE_TAG", "CreateWPSView Error, 未申请MANAGE_EXTERNAL_STORAGE权限");
                    return null;
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && context.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                Log.e("WPS_LITE_TAG", "CreateWPSView Error, 未申请WRITE_EXTERNAL_STORAGE权限");
                return null;
            }
        }

        // When needUserSecretTip is false, the agreement is set to true before launching.
        if (!CustomModelConfig.needUserSecretTip()) {
            UserSecretManager.setUserSecretAgrees(context, true);
        }

        AtomicReference<WPSView> wpsViewRef = new AtomicReference<>(null);

        // Runs before the launcher so that KStatAgent.getStatProxy() below returns a proxy named
        // in the bundle.
        deployStatProxy(context, bundle);

        // Each launch gets a random UUID as its session id, and the plugin options are rebuilt
        // from the same bundle.
        new SdkLauncher()
                .file(filePath)
                .intentCaller(JumpWpsUtil.getIntentCaller(context))
                .editFilePath(bundle.getString("EDIT_FILEPATH", ""))
                .stat(KStatAgent.getStatProxy())
                .toLaunchOptions()
                .onObtainSessionId(() -> UUID.randomUUID().toString())
                .onObtainPluginOptions(p -> SdkLauncher.PluginOptions.fromBundle(bundle))
                .create(context, wpsViewRef::set);

        return wpsViewRef.get();
    }

    /**
     * Loads the class named by WPS_LITE_STAT_PROXY_CLASS by reflection and installs a new instance
     * as the stat proxy. This happens only in the process named exactly like the package, and not
     * when the current proxy already has that class. The class needs an accessible no-argument
     * constructor and must extend BaseStatProxyHandler; any failure is logged and ignored.
     */
    public static void deployStatProxy(Context context, Bundle bundle) {
        if (bundle == null) {
            return;
        }
        try {
            String statProxyClassName = bundle.getString("WPS_LITE_STAT_PROXY_CLASS");
            if (TextUtils.isEmpty(statProxyClassName)) {
                Log.e("WPS_LITE_TAG", "stat proxy class name is empty");
                return;
            }
            String processName = getProcessName(context);
            // Extra processes carry names like package:suffix, so they are skipped, as is an
            // unknown (empty) name.
            if (TextUtils.isEmpty(processName) || !processName.equals(context.getPackageName())) {
                Log.i("WPS_LITE_TAG", "ignore stat proxy in process name: " + processName + ", classname: " + statProxyClassName);
                return;
            }
            BaseStatProxyHandler statProxy = KStatAgent.getStatProxy();
            if (statProxy != null && statProxy.getClass().getName().equals(statProxyClassName)) {
                Log.i("WPS_LITE_TAG", "a stat proxy handler is already exists, ignore stat proxy for name: " + statProxyClassName);
                return;
            }

            Log.i("WPS_LITE_TAG", "create stat proxy for name: " + statProxyClassName);
            Class<?> clazz = Class.forName(statProxyClassName);
            KStatAgent.setStatProxy((BaseStatProxyHandler) clazz.newInstance());
        } catch (Exception e) {
            Log.e("WPS_LITE_TAG", "failed to create stat proxy", e);
        }
    }

    /**
     * A null bundle gives an empty intent caller, and activityType must be non-null because its
     * name is lowercased. The reported file name may be null, as handleStatsFileName decides.
     */
    public static void eventOpenDocument(Context context, Bundle bundle, String filePath,
                                         boolean openMethod, LabelRecord.ActivityType activityType, String fileType) {
        String intentCaller = bundle != null ? bundle.getString("intent_caller") : "";
        String openDocActivityType = activityType.name().toLowerCase(Locale.ROOT);
        String appPackageName = "cn.norvavio.moffice_eng";
        boolean isMobileDocInstalled = checkAppInstalled(context.getApplicationContext(), appPackageName);

        String statsFileName = WPSViewHelper.handleStatsFileName(context, filePath);
        KStatAgentUtil.eventOpenDocument(statsFileName, openDocActivityType, intentCaller,
                fileType, openMethod, isMobileDocInstalled);
        KStatAgentUtil.miEvent("openfile");
    }

    /**
     * Returns the processes whose name starts with this package name, which includes its
     * colon-suffixed processes. It returns null rather than an empty list when the context,
     * service or process list is missing or nothing matches.
     */
    public static List<ActivityManager.RunningAppProcessInfo> getAppProcessInfo(Context context) {
        if (context == null) {
            return null;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return null;
        }
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        if (list == null) {
            return null;
        }
        List<ActivityManager.RunningAppProcessInfo> ret = null;
        for (ActivityManager.RunningAppProcessInfo info : list) {
            if (info.processName != null && info.processName.startsWith(context.getPackageName())) {
                if (ret == null) {
                    ret = new ArrayList<>();
                }
                ret.add(info);
            }
        }
        return ret;
    }

    /**
     * Matches this process's pid against getAppProcessInfo; returns an empty string, never null,
     * when no entry matches.
     */
    public static String getProcessName(Context context) {
        List<ActivityManager.RunningAppProcessInfo> infos = getAppProcessInfo(context);
        for (int i = 0; infos != null && i < infos.size(); ++i) {
            ActivityManager.RunningAppProcessInfo info = infos.get(i);
            if (info != null) {
                if (info.pid == android.os.Process.myPid()) {
                    return info.processName;
                }
            }
        }
        return "";
    }

    /**
     * When CustomAppConfig.isInternation() is true, the path is returned as is; otherwise it is
     * returned only when the online file-name collection preference is on, and null otherwise.
     */
    public static String handleStatsFileName(Context context, String filePath) {
        if (CustomAppConfig.isInternation()) {
            return filePath;
        }
        if (!PreferenceUtil.getOnlineWpsCollectFileNameStatus(context)) {
            return null;
        }
        return filePath;
    }

    /**
     * Sets the given proxy unconditionally, replacing any earlier one, unlike deployStatProxy,
     * which checks the process and the class.
     */
    public static void init(Application application, BaseStatProxyHandler statProxyHandler) {
        WPSLiteInstallApplication.getInstance().onCreate(application);
        KStatAgent.setStatProxy(statProxyHandler);
    }
}
