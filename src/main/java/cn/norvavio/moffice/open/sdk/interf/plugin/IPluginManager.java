package cn.norvavio.moffice.open.sdk.interf.plugin;

import java.util.concurrent.Future;

/**
 * Installs, loads and removes the plugins of each type.
 */
public interface IPluginManager {

    void cancel();

    void error(PluginType type, Throwable ex);

    Future<IPlugin> install(PluginConfig config);

    boolean isPluginLoad(PluginType type);

    void uninstall(PluginType type, boolean deleteFiles);
}
