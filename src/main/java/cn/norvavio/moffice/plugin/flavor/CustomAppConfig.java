/*
 * Resolves build-time and flavor-dependent settings for the plugin host by layering an optional
 * JSON override over the constants in BuildConfig. init reads the override from a
 * wps_lite_config.temp file under the cache directory's wps_lite_flavor folder into the shared
 * sConfigJSON, but only once storage access is granted. Most getters then look up a key in
 * sConfigJSON and fall back to a BuildConfig constant when the key is absent or empty, so their
 * results can change after init loads a file. The vendor predicates derive from getFlavor by
 * prefix match, and CustomModelConfig builds its feature switches on them.
 */
package cn.norvavio.moffice.plugin.flavor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import cn.norvavio.moffice.open.sdk.interf.plugin.PackagingType;
import cn.norvavio.moffice.util.CommonLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONObject;

/**
 * 发布包信息配置
 */
public class CustomAppConfig {
    public static final String TAG = "WPS_LITE_TAG";
    public static final String PERMISSION_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * Runtime switch that isSingleWPSView combines with the configured flag. It starts true, so
     * only the configured value matters until setEnableSingleWPSView(false) is called.
     */
    private static boolean enableSingleView = true;
    /**
     * Fallback debug flag set by setDebugWork. A non-empty debug_log key in the JSON overrides it.
     */
    private static boolean isDebugLog;
    /**
     * Parsed override file, or null when no file has been read or the file was empty. It is
     * volatile so that a value assigned by init is visible to getters on other threads.
     */
    private static volatile JSONObject sConfigJSON;
    /**
     * Set only when init scans the folder without finding the config file or hits an exception.
     * The other early returns leave it false, so a later call scans again.
     */
    private static boolean isInit;

    /**
     * 配置根应用的文件读取信息
     */
    public static void init(Context context) {
        if (context == null) {
            return;
        }
        // isHuawei reads getFlavor, which falls back to BuildConfig.buildFlavor before any file is
        // loaded. Huawei flavors on API 30 and above need the all-files access grant; other builds
        // on API 23 and above need the runtime write-storage permission.
        if (isHuawei() && Build.VERSION.SDK_INT >= 30) {
            if (!Environment.isExternalStorageManager()) {
                return;
            }
        } else if (Build.VERSION.SDK_INT >= 23) {
            int checkStorage = context.checkSelfPermission(PERMISSION_STORAGE);
            if (checkStorage != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        // The permission checks run before this one-time guard, so a call made without access
        // returns early and can be repeated after the grant.
        if (isInit) {
            return;
        }
        try {
            // The folder path is built by string concatenation onto the cache directory, for
            // example <cacheDir>/wps_lite_flavor.
            File file = new File(context.getCacheDir() + "/wps_lite_flavor");
            if (!file.exists()) {
                return;
            }
            File[] files = file.listFiles();
            if (files == null || files.length <= 0) {
                return;
            }
            for (File f : files) {
                if (f == null || !f.exists() || !f.isFile()) {
                    continue;
                }
                String path = f.getAbsolutePath();
                // Any regular file whose path ends with the config name qualifies, and the first
                // match in listFiles order wins.
                if (path.endsWith("wps_lite_config.temp")) {
                    String customConfig = readFile(path);
                    // An empty file, or a failed read (readFile returns "" on IOException), clears
                    // the override. Malformed JSON makes the JSONObject constructor throw before
                    // the assignment, so the catch below logs it and the previous sConfigJSON
                    // stays.
                    if (!TextUtils.isEmpty(customConfig)) {
                        sConfigJSON = new JSONObject(customConfig);
                    } else {
                        sConfigJSON = null;
                    }
                    Log.i(TAG, "CustomAppConfig customConfig:" + customConfig);
                    // returns without marking as initialized
                    return;
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "CustomAppConfig init exception : " + e.getMessage());
        }
        isInit = true;
    }

    // 不解析此配置文件
    public static boolean shouldCatchUncaughtException() {
        return BuildConfig.shouldCatchUncaughtException;
    }
    /**
     * Returns the raw JSON value of any type via opt. It returns null when no override is loaded,
     * the key is null, or the key is absent.
     */
    public static Object getConfigValue(String key) {
        if (sConfigJSON == null || key == null) {
            return null;
        }
        return sConfigJSON.opt(key);
    }

    public static boolean isAutoTest() {
        return BuildConfig.isBuildAutoTest;
    }
    /**
     * A non-empty debug_log value decides the result outright and matches only the exact lowercase
     * "true", so "TRUE" yields false. Without that key, either the build flag or setDebugWork
     * turns logging on.
     */
    public static boolean isDebugLogWork() {
        boolean debugWork = BuildConfig.isDebugLogVersion || isDebugLog;
        if (sConfigJSON != null) {
            String debugLog = sConfigJSON.optString("debug_log");
            if (!TextUtils.isEmpty(debugLog)) {
                debugWork = TextUtils.equals(debugLog, "true");
            }
        }
        return debugWork;
    }
    /**
     * An empty debug_appkey in the file does not clear the key; the method falls back to
     * BuildConfig.debug_appkey.
     */
    public static String getDebugAppkey() {
        String key = BuildConfig.debug_appkey;
        if (sConfigJSON != null) {
            String debugKey = sConfigJSON.optString("debug_appkey");
            if (!TextUtils.isEmpty(debugKey)) {
                key = debugKey;
            }
        }
        return key;
    }
    /**
     * Same override pattern as isDebugLogWork, keyed on is_sign_local and matched case-sensitively
     * against "true".
     */
    public static boolean isSignLocal() {
        boolean isSign = BuildConfig.isSignLocal;
        if (sConfigJSON != null) {
            String debugLog = sConfigJSON.optString("is_sign_local");
            if (!TextUtils.isEmpty(debugLog)) {
                isSign = TextUtils.equals(debugLog, "true");
            }
        }
        return isSign;
    }
    // only dex
    public static boolean isBuildSubDex() {
        return true;
    }
    // all in together
    public static boolean isBuildReleaseSDK() {
        return BuildConfig.isBuildSDK;
    }

    public static String getDebugJointTime() {
        if (sConfigJSON != null) {
            String jointTime = sConfigJSON.optString("build_joint_debug");
            if (!TextUtils.isEmpty(jointTime)) {
                return jointTime;
            }
        }
        return BuildConfig.buildJointDebugTime;
    }

    /**
     * Source for every vendor predicate below. A non-empty flavor key replaces the build flavor;
     * for example, {"flavor":"vivo_x"} makes isVivo true and isXiaomi false.
     */
    public static String getFlavor() {
        if (sConfigJSON != null) {
            String temp = sConfigJSON.optString("flavor");
            if (!TextUtils.isEmpty(temp)) {
                return temp;
            }
        }
        return BuildConfig.buildFlavor;
    }
    /**
     * Defaults to true except for dingding_gov flavors. A non-empty support_stat value replaces
     * that default, again by exact match with "true".
     */
    public static boolean isBuildSupportStat() {
        boolean support = !isDingDingGov();
        if (sConfigJSON != null) {
            String temp = sConfigJSON.optString("support_stat");
            if (!TextUtils.isEmpty(temp)) {
                return TextUtils.equals(temp, "true");
            }
        }
        return support;
    }
    /**
     * @return 获取插件类型
     */
    public static PackagingType getPluginPackagingType() {
        String packagingType = "";
        if (sConfigJSON != null) {
            String temp = sConfigJSON.optString("plugin_packaging");
            if (!TextUtils.isEmpty(temp)) {
                packagingType = temp;
            }
        }
        if (TextUtils.isEmpty(packagingType)) {
            packagingType = BuildConfig.pluginPackaging;
        }
        if (packagingType == null) {
            packagingType = "";
        }
        // Trace: with no override, packagingType becomes BuildConfig.pluginPackaging
        // ("INDIVIDUAL") and the switch returns INDIVIDUAL_TYPE. "TOTAL" maps to ALL_TYPE, and any
        // unrecognised string falls to NO_PLUGIN_TYPE because matching is case-sensitive.
        switch (packagingType) {
            case "NO_PLUGIN":
                return PackagingType.NO_PLUGIN_TYPE;
            case "OFFICE_PDF":
                return PackagingType.OFFICE_PDF_TYPE;
            case "TOTAL":
                return PackagingType.ALL_TYPE;
            case "INDIVIDUAL":
                return PackagingType.INDIVIDUAL_TYPE;
            default:
                return PackagingType.NO_PLUGIN_TYPE;

        }

    }

    /**
     * sub dex 时，dex下载地址
     */
    public static String getDexDownloadHost() {
        // An override URL wins even before the sub-dex check. Otherwise isBuildSubDex, which
        // returns true, lets the BuildConfig address through.
        if (sConfigJSON != null) {
            String temp = sConfigJSON.optString("download_dex_url");
            if (!TextUtils.isEmpty(temp)) {
                return temp;
            }
        }
        if (!isBuildSubDex()) {
            return "";
        }
        return BuildConfig.download_dex_url;
    }

    public static String getRootVersion() {
        return BuildConfig.rootAppVersion;
    }

    public static int getRootVersionCode() {
        return BuildConfig.rootAppVersionCode;
    }
    /**
     * Boxed result that defaults to true. A non-empty download_dex value turns it false unless
     * that value is exactly "true".
     */
    public static Boolean isDexLoadEnable() {
        Boolean flag = true;
        if (sConfigJSON != null) {
            String temp = sConfigJSON.optString("download_dex");
            if (!TextUtils.isEmpty(temp)) {
                flag = TextUtils.equals(temp, "true");
            }
        }
        return flag;
    }

    /**
     * Transsion flavors count as international regardless of suffix. For any other flavor the name
     * must end in _inter, so the default xiaomi_inter is international and xiaomi_cn would not be.
     */
    public static boolean isInternation() {
        if (isTranssion()) {
            return true;
        }
        String flavor = getFlavor();
        if (!TextUtils.isEmpty(flavor)) {
            return flavor.endsWith("_inter");
        }
        return BuildConfig.isBuildInternation;
    }

    /**
     * Prefix match on the flavor. The default xiaomi_inter makes this true, so together with
     * isInternation the default build is isXiaomiInter and not isXiaomiInside.
     */
    public static boolean isXiaomi() {
        String flavor = getFlavor();
        if (!TextUtils.isEmpty(flavor)) {
            return flavor.startsWith("xiaomi");
        }
        return true;
    }

    public static boolean isXiaomiInside() {
        return isXiaomi() && !isInternation();
    }

    public static boolean isXiaomiInter() {
        return isXiaomi() && isInternation();
    }

    public static boolean isTranssion() {
        String flavor = getFlavor();
        if (!TextUtils.isEmpty(flavor)) {
            return flavor.startsWith("transsion");
        }
        return false;
    }

    public static boolean isHuawei() {
        String flavor = getFlavor();
        if (!TextUtils.isEmpty(flavor)) {
            return flavor.startsWith("huawei");
        }
        return false;
    }

    public static boolean isSmartisan() {
        String flavor = getFlavor();
        if (!TextUtils.isEmpty(flavor)) {
            return flavor.startsWith("smartisan");
        }
        return false;
    }

    public static boolean isXiaoPeng() {
        String flavor = getFlavor();
        if (!TextUtils.isEmpty(flavor)) {
            return flavor.startsWith("xiaopeng");
        }
        return false;
    }

    public static boolean isVivo() {
        String flavor = getFlavor();
        if (!TextUtils.isEmpty(flavor)) {
            return flavor.startsWith("vivo");
        }
        return false;
    }

    public static boolean isOppo() {
        String flavor = getFlavor();
        if (!TextUtils.isEmpty(flavor)) {
            return flavor.startsWith("oppo");
        }
        return false;
    }

    /**
     * Unlike the prefix checks, this requires the whole flavor to equal browser_oppo_inter,
     * ignoring case. That flavor does not start with "oppo", so isOppo stays false for it.
     */
    public static boolean isBrowserOppoInter() {
        String flavor = getFlavor();
        if (!TextUtils.isEmpty(flavor)) {
            return flavor.equalsIgnoreCase("browser_oppo_inter");
        }
        return false;
    }

    public static boolean hasCommonDexInAsset() {
        return BuildConfig.moveCommonDexToAsset;
    }

    /**
     * The override name replaces BuildConfig.commonDexAssetName only when the key is present and
     * non-empty.
     */
    public static String getCommonDexAssetName() {
        String assetName = "";
        if (sConfigJSON != null) {
            String temp = sConfigJSON.optString("common_dex_asset_name");
            if (!TextUtils.isEmpty(temp)) {
                assetName = temp;
            }
        }
        if (TextUtils.isEmpty(assetName)) {
            return BuildConfig.commonDexAssetName;
        }
        return assetName;
    }

    public static boolean isAutoMergeAssets() {
        return BuildConfig.autoMergeAssets;
    }

    /**
     * Falls back to BuildConfig.isBuildMeizu only if getFlavor yields an empty string.
     */
    public static boolean isMeizu() {
        String flavor = getFlavor();
        if (!TextUtils.isEmpty(flavor)) {
            return flavor.startsWith("meizu");
        }
        return BuildConfig.isBuildMeizu;
    }

    public static boolean isQuark() {
        String flavor = getFlavor();
        if (!TextUtils.isEmpty(flavor)) {
            return flavor.startsWith("quark");
        }
        return false;
    }

    public static boolean isAmazon() {
        String flavor = getFlavor();
        if (!TextUtils.isEmpty(flavor)) {
            return flavor.startsWith("amazon");
        }
        return false;
    }

    public static boolean isCommon() {
        String flavor = getFlavor();
        if (!TextUtils.isEmpty(flavor)) {
            return flavor.startsWith("common");
        }
        return false;
    }

    public static boolean isDingDingMarket() {
        String flavor = getFlavor();
        if (!TextUtils.isEmpty(flavor)) {
            return flavor.startsWith("dingding_market");
        }
        return false;
    }

    public static boolean isDingDingGov() {
        String flavor = getFlavor();
        if (!TextUtils.isEmpty(flavor)) {
            return flavor.startsWith("dingding_gov");
        }
        return false;
    }

    public static boolean isTencent() {
        String flavor = getFlavor();
        if (!TextUtils.isEmpty(flavor)) {
            return flavor.startsWith("tencent");
        }
        return false;
    }

    /**
     * Both the configured flag (the single_wps_view key or BuildConfig.singleWpsView) and the
     * runtime enableSingleView switch must be true.
     */
    public static boolean isSingleWPSView() {
        boolean isSWPSView = BuildConfig.singleWpsView;
        if (sConfigJSON != null) {
            String single = sConfigJSON.optString("single_wps_view");
            if (!TextUtils.isEmpty(single)) {
                isSWPSView = TextUtils.equals(single, "true");
            }
        }
        return isSWPSView && enableSingleView;
    }

    public static void setEnableSingleWPSView(boolean enable) {
        enableSingleView = enable;
    }

    // 是否对二次编辑功能进行了定制
    public static boolean isSingleEdit() {
        String flavor = getFlavor();
        if (!TextUtils.isEmpty(flavor)) {
            return flavor.startsWith("single_edit");
        }
        return false;
    }

    /**
     * wps 旧版新版插件加载器
     *
     * @return true ：使用新的插件加载器; false: 使用老的dex加载器（hook前）
     */
    public static boolean usingNewPluginLoader() {
        // Defaults to the new loader. The override is parsed with Boolean.parseBoolean, which
        // ignores case, so "TRUE" gives true while any other text gives false.
        boolean usingNewPluginLoader = true;
        if (sConfigJSON != null) {
            String temp = sConfigJSON.optString("use_new_plugin_loader");
            if (!TextUtils.isEmpty(temp)) {
                usingNewPluginLoader = Boolean.parseBoolean(temp);
            }
        }
        return usingNewPluginLoader;
    }

    /**
     * @param s file path
     * @return file content
     */
    public static String readFile(String s) {
        // Returns null for a null path but an empty string when opening or reading fails, so init
        // treats both cases as no content.
        if (s == null) {
            return null;
        }
        FileInputStream fls = null;
        InputStreamReader inputStreamReader = null;
        try {
            fls = new FileInputStream(s);
            StringBuilder sb = new StringBuilder();
            // Decodes bytes with the platform default charset.
            inputStreamReader = new InputStreamReader(fls);
            char[] buffer = new char[2048];
            int nRead = 0;
            // Reads in 2048-char chunks until read reports end of stream by returning -1.
            while ((nRead = inputStreamReader.read(buffer, 0, 2048)) > 0) {
                sb.append(buffer, 0, nRead);
            }
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Close failures are swallowed, so the read result or the empty string is still
            // returned.
            try {
                if (fls != null) {
                    fls.close();
                }
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
            } catch (Exception ignored) {
            }
        }
        return "";
    }

    /**
     * Also switches CommonLogger between the DEBUG and INFO levels. It does not touch sConfigJSON,
     * so a debug_log key still wins in isDebugLogWork.
     */
    public static void setDebugWork(boolean debugLog) {
        isDebugLog = debugLog;
        if (isDebugLog) {
            CommonLogger.setLoggingLevel(Log.DEBUG);
        } else {
            CommonLogger.setLoggingLevel(Log.INFO);
        }
    }


}
