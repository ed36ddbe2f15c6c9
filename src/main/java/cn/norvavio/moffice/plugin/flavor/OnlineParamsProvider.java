/*
 * Holds one lazily created OnlineParamsApi for the process. It is built from the default factory
 * and initialised once before being handed out.
 */
package cn.norvavio.moffice.plugin.flavor;

import android.content.Context;
import android.util.Log;

import cn.norvavio.moffice.plugin.flavor.api.OnlineParamsApi;
import cn.norvavio.moffice.plugin.flavor.api.OnlineParamsFactory;

/**
 * OnlineParams提供
 */
public class OnlineParamsProvider {

    private static final OnlineParamsProvider INSTANCE = new OnlineParamsProvider();

    public static final String COMP_ONLINE_PARAMS_FACTORY = "cn.norvavio.moffice.plugin.flavor.impl.CombOnlineParamsFactory";

    private OnlineParamsApi api;

    public static OnlineParamsProvider instance() {
        return INSTANCE;
    }


    /**
     * Synchronized so that concurrent first calls build and init only one api. The context is used
     * only on that first call, and later calls return the cached instance whatever context they
     * pass.
     */
    public synchronized OnlineParamsApi params(Context context) {
        if (api != null) {
            return api;
        }
        OnlineParamsFactory factory = getFlavorOnlineParamsFactory();
        if (CustomAppConfig.isDebugLogWork()) {
            Log.d(CustomAppConfig.TAG, "create online params using factory: " + factory);
        }
        api = factory.create(context);
        api.init();
        return api;
    }

    private OnlineParamsFactory getFlavorOnlineParamsFactory() {
        return OnlineParamsFactory.DEFAULT;
    }
}
