/*
 * Calls static methods of the plugin manager class by reflection. The class is found by its fully
 * qualified name on first use and cached in sClassPluginManager. Each public method resolves a
 * declared method by name and parameter types through method() and invokes it with a null
 * receiver, then casts the result. Lookup and invocation errors propagate to the caller.
 */
package cn.norvavio.moffice.service.lite.util;

import android.content.Context;
import android.os.Bundle;

import cn.norvavio.moffice.open.sdk.interf.plugin.IPluginManager;
import cn.norvavio.moffice.open.sdk.interf.plugin.PluginConfig;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PluginManagersProxy {

    /**
     * Stays null until Class.forName succeeds, so a failed lookup is retried on the next call.
     */
    private static Class<?> sClassPluginManager;

    public static PluginConfig.Builder getPluginConfigBuilder(Context context, Bundle bundle) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Method method = method("getPluginConfigBuilder", Context.class, Bundle.class);
        // The null receiver only works because the target method is static.
        return (PluginConfig.Builder) method.invoke(null, context, bundle);
    }

    private static void init() throws ClassNotFoundException {
        if (sClassPluginManager != null) {
            return;
        }
        String pluginManagerName = "cn.norvavio.moffice.plugin.dex.inject.loader.PluginManagers";
        sClassPluginManager = Class.forName(pluginManagerName);
    }


    public static IPluginManager manager(Context context) throws Exception {
        Method method = method("manager", Context.class);
        return (IPluginManager) method.invoke(null, context);
    }

    private static Method method(String name, Class<?>... parameterTypes) throws NoSuchMethodException, ClassNotFoundException {
        init();
        // getDeclaredMethod matches only methods declared on that class itself, not inherited
        // ones, and needs the exact parameter types.
        return sClassPluginManager.getDeclaredMethod(name, parameterTypes);
    }
}
