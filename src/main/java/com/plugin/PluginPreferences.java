/*
 * Persists per-plugin metadata in a private SharedPreferences file and caches one PluginInstance
 * per PluginType. Keys are the type name plus a suffix (_installations, _url, _files,
 * _need_check_update), while each checksum is stored under its file name, and those names are
 * listed in the _files string set. getPlugin refreshes a cached or new instance from storage.
 * savePluginMeta writes an instance back and removes checksum keys no longer listed. deletePlugin
 * clears both the cache and the stored keys. Every method is synchronized on the instance.
 */
package com.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.norvavio.moffice.open.sdk.interf.plugin.PluginType;
import cn.norvavio.moffice.plugin.app.util.FileUtil;
import cn.norvavio.moffice.util.CommonLogger;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class PluginPreferences {

    private static final String TAG = "PluginManager";

    private final SharedPreferences preferences;
    private final Map<PluginType, PluginInstance> pluginMap;

    private final File pluginDir;

    public PluginPreferences(Context context) {
        this.preferences = context.getSharedPreferences("wps_lite_plugins", Context.MODE_PRIVATE);
        this.pluginMap = new HashMap<>();
        // Each plugin type gets a subfolder of this app-private directory, named after the type.
        this.pluginDir = context.getDir("wps_lite_plugins", Context.MODE_PRIVATE);
    }

    private synchronized String getInstallation(PluginType pluginType,
        String defaultValue) {
        return preferences.getString(pluginType.name() + "_installations", defaultValue);
    }

    private synchronized String getUrl(PluginType pluginType,
        String defaultValue) {
        return preferences.getString(pluginType.name() + "_url", defaultValue);
    }

    private synchronized String getChecksum(String identity) {
        return preferences.getString(identity, null);
    }

    private synchronized Set<String> getFileNames(PluginType pluginType,
        Set<String> defaultValue) {
        return preferences.getStringSet(pluginType.name() + "_files", defaultValue);
    }

    private synchronized boolean needsCheckUpdate(PluginType pluginType) {
        return preferences.getBoolean(pluginType.name() + "_need_check_update", false);
    }

    private synchronized File getPluginDir(PluginType pluginType) {
        return new File(pluginDir, pluginType.name());
    }

    public final synchronized void setNeedCheckUpdate(PluginType pluginType, boolean value) {
        preferences.edit()
            .putBoolean(pluginType.name() + "_need_check_update", value)
            .apply();
    }

    private synchronized void setInstallation(PluginType pluginType, String installation) {
        preferences.edit()
            .putString(pluginType.name() + "_installations", installation)
            .apply();
    }

    private synchronized void setUrl(PluginType pluginType, String url) {
        preferences.edit().putString(pluginType.name() + "_url", url).apply();
    }

    private synchronized void setFileNames(PluginType pluginType, Set<String> fileNames) {
        preferences.edit().putStringSet(pluginType.name() + "_files", fileNames).apply();
    }

    private synchronized void putChecksum(String identity, String checksum) {
        preferences.edit().putString(identity, checksum).apply();
    }

    public final synchronized PluginInstance getPlugin(PluginType pluginType) {
        var pluginInstance = pluginMap.get(pluginType);
        if (pluginInstance == null) {
            // Values already in the instance serve as defaults for keys that storage does not
            // hold.
            pluginInstance = new PluginInstance(pluginType, getPluginDir(pluginType));
        }
        pluginInstance.installPath = getInstallation(pluginType, pluginInstance.installPath);
        pluginInstance.url = getUrl(pluginType, pluginInstance.url);
        // Cleared before reading, so the default handed to getFileNames is the now empty key set;
        // with no stored _files entry the map stays empty.
        pluginInstance.checksums.clear();
        for (var name : getFileNames(pluginType, pluginInstance.checksums.keySet())) {
            // A listed name with no stored checksum maps to null.
            var checksum = getChecksum(name);
            pluginInstance.checksums.put(name, checksum);
        }
        pluginInstance.needUpdate = needsCheckUpdate(pluginType);
        // The cache keeps the same object returned to the caller, so later calls refill it in
        // place.
        pluginMap.put(pluginType, pluginInstance);
        return pluginInstance;
    }

    public final synchronized void savePluginMeta(PluginInstance instance) {
        CommonLogger.d(TAG, "save plugin meta data: " + instance);
        // Old names are read before the new set is written, so stale checksum keys can still be
        // found afterwards.
        Set<String> oldFileNames = getFileNames(instance.type, Collections.emptySet());
        pluginMap.put(instance.type, instance);
        setUrl(instance.type, instance.url);
        var checksumKeys = instance.checksums.keySet();
        setFileNames(instance.type, checksumKeys);
        for (var identity : checksumKeys) {
            // An empty name stays in the stored _files set but gets no checksum key of its own.
            if (TextUtils.isEmpty(identity)) {
                CommonLogger.i(TAG, "ignore null key");
                continue;
            }
            putChecksum(identity, instance.checksums.get(identity));
        }
        setInstallation(instance.type, instance.installPath);
        // Each setter applies its own editor, so these writes are queued asynchronously one by one
        // rather than committed as one unit.
        setNeedCheckUpdate(instance.type, instance.needUpdate);

        // Example: old names {a, b} and new keys {b, c} remove only key a.
        try {
            for (var oldFileName : oldFileNames) {
                if (!TextUtils.isEmpty(oldFileName) && !checksumKeys.contains(oldFileName)) {
                    CommonLogger.i(TAG, "remove unused checksum: " + oldFileName);
                    preferences.edit()
                        .remove(oldFileName)
                        .apply();
                }
            }
        } catch (Exception e) {
            CommonLogger.w(TAG, "error remove unused checksum", e);
        }
        CommonLogger.d(TAG, "plugin meta data saved");
    }

    public final synchronized void unloadPlugin(PluginType pluginType) {
        CommonLogger.i(TAG, "remove plugin from memory: " + pluginType);
        pluginMap.remove(pluginType);
    }

    public final synchronized void deletePlugin(PluginType pluginType, boolean deleteFiles) {
        CommonLogger.i(TAG, "delete plugin: " + pluginType + ", delete files: " + deleteFiles);
        // Loading the instance first makes installPath known before the cache entry is dropped.
        var instance = getPlugin(pluginType);
        pluginMap.remove(pluginType);
        instance.checksums.clear();
        if (deleteFiles) {
            // Files are deleted only on request; the stored keys below are removed in either case.
            boolean result = FileUtil.delFile(instance.installPath);
            CommonLogger.i(TAG, "delete files: " + instance.installPath + ", result: " + result);
        }
        var editor = preferences.edit();
        var urlKey = pluginType.name() + "_url";
        var filesKey = pluginType.name() + "_files";
        var installationKey = pluginType.name() + "_installations";
        var needCheckUpdateKey = pluginType.name() + "_need_check_update";
        // Read straight from storage, so every listed checksum key joins the same editor and is
        // applied together with the four per-type keys.
        var files = preferences.getStringSet(filesKey, null);
        for (var file : (files != null ? files : Collections.<String>emptySet())) {
            if (!TextUtils.isEmpty(file)) {
                CommonLogger.i(TAG, "remove key: " + file);
                editor.remove(file);
            } else {
                CommonLogger.w(TAG, "attempt to remove null key: " + file);
            }
        }
        editor.remove(urlKey).remove(installationKey).remove(filesKey).remove(needCheckUpdateKey)
            .apply();
        CommonLogger.i(TAG, "plugin deleted, plugin: " + instance.type);
    }
}
