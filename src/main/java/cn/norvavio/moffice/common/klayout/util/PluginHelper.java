package cn.norvavio.moffice.common.klayout.util;

import cn.norvavio.moffice.open.sdk.interf.IResourceManager;

/**
 * Holds the resource manager through which InflaterHelper looks resources up by name.
 */
public class PluginHelper {
    private static volatile IResourceManager sResourceManager;

    public static IResourceManager getResourceManager() {
        return sResourceManager;
    }

    public static void setResourceManager(IResourceManager resourceManager) {
        sResourceManager = resourceManager;
    }
}
