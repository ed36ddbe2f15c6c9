/*
 * Gives out one shared preference-backed store for every persistence type. Model JSON goes to the
 * preference file the caller names, while all flags go to one public file. Each call reads the
 * context from PluginApp anew, so it uses whatever context PluginApp holds at that moment.
 */
package cn.norvavio.moffice.plugin.app.persistent;

import android.content.Context;

import cn.norvavio.moffice.plugin.app.PluginApp;

/**
 * Hands out the persistence of each type, working on the context given to PluginApp.init.
 */
public class PersistentsMgr {

    public enum PersistentsType {
        SP
    }

    private static final String PUBLIC_FILE_NAME = "wps_lite_public_persistent";

    private static final IPersistent sSpPersistent = new SpPersistent();

    public static IPersistent get() {
        return get(PersistentsType.SP);
    }

    public static IPersistent get(PersistentsType type) {
        // The type is ignored, since SP is the only kind.
        return sSpPersistent;
    }

    /**
     * Each file name is a preference file of the app.
     */
    private static class SpPersistent implements IPersistent {

        private static Context context() {
            return PluginApp.getInstance().getContext();
        }

        @Override
        public String getModelFromJsonString(String fileName, String key) {
            return KSharedPreferences.get(context(), fileName).getString(key, null);
        }

        @Override
        public void putModelToJsonString(String fileName, String key, String json) {
            // apply queues the write to disk and returns at once.
            KSharedPreferences.get(context(), fileName).edit().putString(key, json).apply();
        }

        @Override
        public void putBoolean(String key, boolean value) {
            KSharedPreferences.get(context(), PUBLIC_FILE_NAME).edit().putBoolean(key, value).apply();
        }
    }
}
