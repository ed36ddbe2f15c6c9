/*
 * Thin static entry points that return the plugin manager singleton for a context and turn launch
 * options carried in a Bundle into a plugin config builder.
 */
package cn.norvavio.moffice.plugin.dex.inject.loader;

import android.content.Context;
import android.os.Bundle;

import cn.norvavio.moffice.open.sdk.interf.plugin.IPluginManager;
import cn.norvavio.moffice.open.sdk.interf.plugin.PluginConfig;
import cn.norvavio.moffice.sdk.launcher.SdkLauncher;

import com.plugin.PluginManager;

/**
 * manager container
 */
public class PluginManagers {

    public static IPluginManager manager(Context context) {
        return PluginManager.getInstance(context);
    }

    public static PluginConfig.Builder getPluginConfigBuilder(Context context, Bundle bundle) {

        // The Bundle is parsed into PluginOptions first, and those options then produce the
        // builder for the given context.
        SdkLauncher.PluginOptions pluginOptions = SdkLauncher.PluginOptions.fromBundle(bundle);
        return pluginOptions.toConfigBuilder(context);
    }

}
