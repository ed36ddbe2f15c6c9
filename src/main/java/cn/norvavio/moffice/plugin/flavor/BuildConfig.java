package cn.norvavio.moffice.plugin.flavor;

/**
 * Auto generation
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final boolean isBuildAutoTest = false;
    public static final String LIBRARY_PACKAGE_NAME = "cn.norvavio.moffice.plugin.flavor";
    public static final boolean isSignLocal = false;
    public static final String buildFlavor = "xiaomi_inter";
    public static final String buildJointDebugTime = "";
    public static final String debug_appkey = "";
    public static final boolean isDebugLogVersion = false;
    public static final boolean sub_dex = true;
    public static final boolean isBuildInternation = true;

    public static final String BUILD_TYPE = "release";
    public static final String pluginPackaging = "INDIVIDUAL";
    public static final boolean isBuildSDK = false;
    public static final int rootAppVersionCode = 266;
    /**
     * 将dex文件移动到asset中
     */
    public static final boolean moveCommonDexToAsset = false;
    public static final String commonDexAssetName = "plugins/common.dex";

    /**
     * 将asset中的plugins/common.dex合并到plugins/*.dex中
     */
    public static final boolean autoMergeAssets = false;

    public static final String rootAppName = "cn.norvavio.xiaomi.abroad.lite";
    public static final String rootAppVersion = "2.6.6";
    public static final String download_dex_url="https://plugin-host.example/plugins/266/";
    public static final boolean download_dex = true;
    public static final boolean shouldCatchUncaughtException = true;

    public static final boolean useCombOnlineParams = false;
    public static final boolean isBuildMi = true;
    public static final boolean isBuildMiInter = true;

    /**
     * 仅支持WPS视图小包
     */
    public static final boolean singleWpsView = false;
    public static final boolean isBuildHuawei = false;
    public static final boolean isBuildVivo = false;

    public static final boolean isBuildOPPO = false;
    public static final boolean isBuildBrowserOppoInter = false;

    public static final boolean isBuildMeizu = false;


}
