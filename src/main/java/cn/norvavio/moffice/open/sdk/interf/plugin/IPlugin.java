package cn.norvavio.moffice.open.sdk.interf.plugin;

/**
 * An installed plugin of one type, as the plugin manager reports it to its callbacks.
 */
public interface IPlugin {

    ClassLoader classloader();

    PluginConfig config();

    boolean isLoaded();

    PluginType type();
}
