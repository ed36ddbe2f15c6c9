/*
 * Chooses and configures an IDexLoadPlugin from a dex location and flags. The location comes from
 * the bundle's custom path, else from the configured download host, and in debug-log mode a string
 * config value overrides both. createDexLoadPlugin then picks an implementation from the form of
 * the location, and that location is set as the plugin's host. needDownloadTotalDex exposes the
 * same total-dex rule that createDexLoadPlugin applies.
 */
package cn.norvavio.moffice.plugin.dex.inject;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.norvavio.moffice.open.sdk.interf.IDexLoadPlugin;
import cn.norvavio.moffice.plugin.flavor.CustomAppConfig;

public class DexUtil {
    /**
     * 返回一个有加载dex的能力接口
     * @return 加载dex的插件
     */
    public static IDexLoadPlugin getDexLoadPlugin(Bundle customBundle) {
        //判断需不需要从外部远程下载dex
        String customDexPath = null;
        if (customBundle != null && !TextUtils.isEmpty(customBundle.getString("WPS_LOAD_DEX_CUSTOM_PATH"))) {
            customDexPath = customBundle.getString("WPS_LOAD_DEX_CUSTOM_PATH");

        }
        // For example, a bundle without the custom path key leaves customDexPath null, so the
        // configured host is used.
        if (TextUtils.isEmpty(customDexPath)) {
            customDexPath = CustomAppConfig.getDexDownloadHost();
        }

        if (CustomAppConfig.isDebugLogWork()) {
            // Only a String config value overrides the path; any other type, or null, leaves the
            // path as resolved above.
            Object configValue = CustomAppConfig.getConfigValue("download_dex_url");
            if (configValue instanceof String) {
                customDexPath = (String) configValue;
            }
            Log.d("WPS_LITE_TAG", "customDexPath : " + customDexPath);
        }

        IDexLoadPlugin dexLoadPlugin = createDexLoadPlugin(customBundle, customDexPath);
        // setHost is skipped when createDexLoadPlugin returned null, which always happens for an empty path.
        if (!TextUtils.isEmpty(customDexPath) && dexLoadPlugin != null) {
            dexLoadPlugin.setHost(customDexPath);
        }

        if (CustomAppConfig.isDebugLogWork() && dexLoadPlugin != null) {
            Log.d("WPS_LITE_TAG", "dexLoadPlugin : " + dexLoadPlugin.getClass().getName());
        }
        return dexLoadPlugin;
    }

    private static IDexLoadPlugin createDexLoadPlugin(Bundle customBundle, String customDexPath) {
        IDexLoadPlugin dexLoadPlugin = null;
        if (TextUtils.isEmpty(customDexPath)) {
            return dexLoadPlugin;
        }

        // The bundle can switch total-dex loading on but never off, because false in the bundle
        // keeps the config value.
        boolean needDownloadTotalDex = CustomAppConfig.isDexLoadTotalEnable();
        if (customBundle != null && customBundle.getBoolean("WPS_LITE_MODULE_TOTAL_DEX", false)) {
            needDownloadTotalDex = true;
        }

        // With both dex loading and total-dex loading disabled, no plugin is built and null is
        // returned.
        if (CustomAppConfig.isDexLoadEnable() || needDownloadTotalDex) {
            // assets 内置dex包起来
            if (customDexPath.startsWith("assets/") || customDexPath.startsWith("assets://")) {
                dexLoadPlugin = new a_2();

            } else {
                if (isHttpUrl(customDexPath)) {
                    dexLoadPlugin = new c();
                } else {
                    dexLoadPlugin = new f();
                }
            }
        }
        return dexLoadPlugin;
    }

    private static boolean isHttpUrl(String url) {
        if (url == null) {
            return false;
        }
        String lowerUrl = url.trim().toLowerCase();
        return lowerUrl.startsWith("http") || lowerUrl.startsWith("https");
    }

    public static boolean needDownloadTotalDex(Bundle customBundle) {
        boolean dexLoadTotalEnable = CustomAppConfig.isDexLoadTotalEnable();
        if (customBundle != null && customBundle.getBoolean("WPS_LITE_MODULE_TOTAL_DEX", false)) {
            dexLoadTotalEnable = true;
        }
        return dexLoadTotalEnable;
    }
}
