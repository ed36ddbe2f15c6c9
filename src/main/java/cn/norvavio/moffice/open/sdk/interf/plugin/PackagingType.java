/*
 * Maps each packaging choice to the plugin types it ships. A document Assembly is resolved to the
 * first of those types that supports it, or to NONE.
 */
package cn.norvavio.moffice.open.sdk.interf.plugin;

import cn.norvavio.moffice.open.sdk.Assembly;

public enum PackagingType {
    /**
     * 打包为pdf和office集合
     */
    OFFICE_PDF_TYPE(PluginType.PDF, PluginType.OFFICE),

    /**
     * 打包为单个的套件包
     */
    INDIVIDUAL_TYPE(PluginType.PDF, PluginType.PRESENTATION, PluginType.SHEET, PluginType.WRITER),

    /**
     * 打包为全量版
     */
    ALL_TYPE(PluginType.ALL),

    /**
     * 打包为基础版
     */
    NO_PLUGIN_TYPE(PluginType.ALL);

    private final PluginType[] types;

    PackagingType(PluginType... types) {
        // A null array becomes empty, so getPluginType can loop without a null check.
        this.types = types == null ? new PluginType[0] : types;
    }

    /**
     * 将Assembly匹配成对应的PluginType
     *
     * @param assembly
     * @return 匹配的PluginType，若未找到，则返回PluginType.NONE
     */
    public final PluginType getPluginType(Assembly assembly) {
        // Types are tried in declaration order, so the first match wins. With INDIVIDUAL_TYPE,
        // Assembly.PPT gives PRESENTATION, and an assembly that no listed type covers falls
        // through to NONE.
        for (PluginType pluginType : types) {
            for (Assembly supported : pluginType.getSupportedAssemblies()) {
                if (supported == assembly) {
                    return pluginType;
                }
            }
        }
        return PluginType.NONE;
    }
}
