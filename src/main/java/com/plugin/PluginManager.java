/*
 * Downloads, unpacks, loads and removes plugins through one process-wide manager. The public calls
 * install, uninstall and error queue jobs on a single-thread executor, so jobs run one at a time,
 * and each job holds the plugin's process lock while it works. An install checks for updates and
 * checksums, then reuses the loaded plugin, loads the installed files, or reinstalls (download,
 * parallel zip extraction, metadata save). After that, loadPlugin tries each enabled
 * ClassLoaderFactory until the plugin classes resolve. Callbacks are posted to the main looper,
 * and pending install futures are kept per type so cancel can interrupt them.
 */
package com.plugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.norvavio.moffice.common.statistics.KStatAgentUtil;
import cn.norvavio.moffice.open.sdk.Assembly;
import cn.norvavio.moffice.open.sdk.interf.DownloadException;
import cn.norvavio.moffice.open.sdk.interf.function.BiConsumer;
import cn.norvavio.moffice.open.sdk.interf.function.Consumer;
import cn.norvavio.moffice.open.sdk.interf.plugin.IPlugin;
import cn.norvavio.moffice.open.sdk.interf.plugin.IPluginManager;
import cn.norvavio.moffice.open.sdk.interf.plugin.PluginConfig;
import cn.norvavio.moffice.open.sdk.interf.plugin.PluginType;
import cn.norvavio.moffice.plugin.app.util.FileUtil;
import cn.norvavio.moffice.util.CommonLogger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class PluginManager implements IPluginManager {
    /**
     * The lint warning is suppressed because the constructor stores only the application context,
     * never the context it was given.
     */
    @SuppressLint("StaticFieldLeak")
    private static PluginManager instance;

    /**
     * Supplies every PluginInstance used here, one per type, and persists plugin metadata and
     * update flags.
     */
    final PluginPreferences store;
    final Context appContext;
    /**
     * Install futures keyed by plugin type: install adds an entry after submitting, the job's
     * finally removes it, and cancel clears the whole map.
     */
    final Map<PluginType, Future<?>> futures;

    /**
     * A single thread, so install, uninstall, error handling and the background full update checks
     * never overlap.
     */
    private final ExecutorService executor;
    /**
     * Bound to the main looper so success and error callbacks always run on the UI thread.
     */
    private final Handler handler;

    /**
     * Private so the manager is created only through getInstance.
     */
    private PluginManager(Context context) {
        appContext = context.getApplicationContext();
        store = new PluginPreferences(context.getApplicationContext());
        executor = Executors.newSingleThreadExecutor();
        handler = new Handler(Looper.getMainLooper());
        futures = new ConcurrentHashMap<>();

        CommonLogger.i("PluginManager", "plugin manager constructed");

        // Old download leftovers are removed on a separate thread so construction does not wait on
        // file I/O; any failure is only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File oldDownloadDir = appContext.getDir("wps_dex_download", 0);
                    CommonLogger.i("PluginManager", "remove old plugin file: " + oldDownloadDir);
                    boolean deleted = FileUtil.delAllFile(oldDownloadDir.getAbsolutePath());
                    CommonLogger.i("PluginManager", "delete old plugin file: " + oldDownloadDir.getAbsolutePath() + ", delete: " + deleted);
                } catch (Exception ex) {
                    CommonLogger.w("PluginManager", "unable to delete old plugin files", ex);
                }
            }
        }).start();
    }

    /**
     * Synchronized so concurrent first calls create one manager; later calls ignore their context
     * argument.
     */
    public static synchronized PluginManager getInstance(Context appContext) {
        if (instance == null) {
            instance = new PluginManager(appContext);
        }
        return instance;
    }

    /**
     * Marks every dex and so file read-only before the factory sees them, because recent Android
     * releases refuse to load writable dynamic code. The return values of setReadOnly are ignored.
     * The loader takes the app's class loader as its parent.
     */
    private ClassLoader createClassLoader(ClassLoaderFactory classLoaderFactory, final PluginInstance plugin) throws Exception {
        CommonLogger.i("PluginManager", "construct classloader with factory: " + classLoaderFactory.getName());

        long startTs = System.currentTimeMillis();
        for (File file : plugin.fileMd5s.keySet()) {
            file.setReadOnly();
        }
        for (File file : plugin.soFileMd5s.keySet()) {
            file.setReadOnly();
        }

        // Receives the key sets, so the factory gets the file paths that loadPlugin grouped by
        // suffix.
        ClassLoader classLoader = classLoaderFactory.createClassLoader(plugin.fileMd5s.keySet(), plugin.soFileMd5s.keySet(), appContext.getClassLoader());

        long endTs = System.currentTimeMillis();
        CommonLogger.i("PluginManager", "construct completed in " + (endTs - startTs) + ", classloader: " + classLoader);

        return classLoader;
    }

    /**
     * Called by loadPlugin when verification failed and the checksums no longer match. It deletes
     * the plugin, downloads and extracts it again, and rebuilds with the same factory. A download
     * or extract failure escapes as IOException and ends loadPlugin. A construction failure is
     * only recorded, and verification still runs on whatever classLoader holds, which may be null.
     * Returns null when verification throws, so the caller tries the next factory.
     */
    private ClassLoader retryClassLoader(
            PluginInstance plugin,
            ClassLoaderFactory classLoaderFactory,
            List<Throwable> errors
    ) throws Throwable {
        ClassLoader classLoader = null;

        CommonLogger.w("PluginManager", "plugin files is not valid, some dex files may be deleted by dex2oat process");
        CommonLogger.i("PluginManager", "re-download plugin");
        try {
            store.deletePlugin(plugin.type, true);
            downloadPlugin(plugin);
            extractPlugin(plugin);
        } catch (Exception ex) {
            CommonLogger.w("PluginManager", "extract failed", ex);
            throw new IOException("extract failed", ex);
        }

        CommonLogger.i("PluginManager", "retry construct classloader");
        try {
            classLoader = createClassLoader(classLoaderFactory, plugin);
            if (classLoader == null) {
                throw new NullPointerException("factory return null classloader");
            }
        } catch (Exception ex) {
            CommonLogger.w("PluginManager", "unable construct classloader using factory: " + classLoaderFactory, ex);
            errors.add(ex);
        }

        try {
            CommonLogger.i("PluginManager", "verify plugin classloader: " + classLoader);
            plugin.classLoader = classLoader;
            plugin.loadClasses();
            CommonLogger.i("PluginManager", "verify success, plugin classloader contains plugin classes");
            return classLoader;
        } catch (Throwable verifyEx) {
            CommonLogger.w("PluginManager", "verify failed, plugin classloader does not contains plugin classes", verifyEx);
            errors.add(verifyEx);
            CommonLogger.i("PluginManager", "retry next factory");
            return null;
        }
    }

    /**
     * Creates the archive's parent directory, then lets the configured provider download the
     * archive. A null md5 means failure. The md5 is stored in checksums under archivePath, which
     * is the key that checkUpdate, handlePluginError and onPluginLoaded read later.
     */
    private void downloadPlugin(PluginInstance plugin) throws Exception {
        CommonLogger.i("PluginManager", "download plugin file to: " + plugin.archivePath);

        String md5;
        long startTs = System.currentTimeMillis();
        File archiveFile = new File(plugin.archivePath);
        File parentDir = archiveFile.getParentFile();
        // mkdirs returns false when the directory already exists, so isDirectory separates an
        // existing directory from a real failure. The failure is only logged, and the download
        // then reports it.
        if (parentDir != null && !(parentDir.mkdirs() || parentDir.isDirectory())) {
            CommonLogger.w("PluginManager", "unable to create dir: " + parentDir);
        }
        md5 = plugin.pluginConfig.pluginProvider.download(
                plugin.url,
                plugin.archivePath,
                new Consumer<Float>() {
                    @Override
                    public void accept(Float progress) {
                        // The callback is read again on every progress report, because the install
                        // job clears these holders when it ends; reports that arrive after that
                        // are dropped.
                        BiConsumer<IPlugin, Float> progressCallback = plugin.pluginConfig.progressCallback.get();
                        if (progressCallback != null) {
                            progressCallback.accept(plugin, progress);
                        }
                    }
                }
        );
        if (md5 == null) {
            throw new DownloadException("download failed, md5 is null");
        }
        plugin.checksums.put(plugin.archivePath, md5);
        long endTs = System.currentTimeMillis();

        CommonLogger.i("PluginManager", "plugin download completed, cost: " + (endTs - startTs) + ", size: " + archiveFile.length() + ", md5: " + md5 + ", file: " + archiveFile);
    }

    /**
     * Builds one task per non-directory zip entry and runs all of them in parallel on a cached
     * pool through invokeAll. Each task writes its md5 under the file's absolute path. The md5s
     * are merged into checksums only when every task completes. Afterwards the pool is shut down
     * and the archive closed, whether or not extraction succeeded.
     */
    private void extractPlugin(PluginInstance plugin) throws Exception {
        CommonLogger.i("PluginManager", "extract plugin to installation dir: " + plugin.installPath);

        long startTs = System.currentTimeMillis();
        File pluginDir = new File(plugin.installPath);
        if (!(pluginDir.mkdirs() || pluginDir.isDirectory())) {
            CommonLogger.w("PluginManager", "unable to create dir: " + pluginDir);
        }

        ZipFile zipFile = new ZipFile(plugin.archivePath);
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        List<Callable<String>> extracts = new ArrayList<>();
        // Concurrent because the pool threads write to it at the same time.
        final Map<String, String> md5s = new ConcurrentHashMap<>();
        List<Exception> exceptions = new CopyOnWriteArrayList<>();

        // The calling thread is captured so a failing task can interrupt it while it waits in
        // invokeAll, ending the wait early.
        final Thread currentThread = Thread.currentThread();
        while (entries.hasMoreElements()) {
            final ZipEntry entry = entries.nextElement();
            if (entry.isDirectory()) {
                continue;
            }

            extracts.add(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    return extract();
                }

                private String extract() {
                    try {
                        CommonLogger.i("PluginManager", "extract archive: " + entry.getName());
                        final EntryInputStream entryStream = new EntryInputStream(zipFile.getInputStream(entry));
                        // Each single backslash in the name becomes the platform separator, e.g.
                        // "lib\arm64\a.so" becomes "lib/arm64/a.so".
                        String fileName = entry.getName().replaceAll("\\\\", File.separator);
                        File dest = new File(pluginDir, fileName);
                        // reject entries that would resolve outside the installation dir
                        if (!dest.getCanonicalPath().startsWith(pluginDir.getCanonicalPath() + File.separator)) {
                            CommonLogger.i("PluginManager", "zip entry name is not valid: " + entry.getName());
                            // A rejected entry is skipped silently; if every entry is rejected,
                            // the empty-map check below fails the whole extraction.
                            return null;
                        }

                        File destDir = dest.getParentFile();
                        if (destDir != null && !(destDir.mkdirs() || destDir.isDirectory())) {
                            CommonLogger.w("PluginManager", "unable to create dir: " + destDir);
                        }
                        String md5 = FileUtil.transferInputStreamToFile(entryStream, dest);
                        md5s.put(dest.getAbsolutePath(), md5);
                        CommonLogger.i("PluginManager", "file extracted, md5: " + md5 + ", dest: " + dest);
                        return md5;
                    } catch (Exception ex) {
                        CommonLogger.i("PluginManager", "error extract file, interrupt thread", ex);
                        exceptions.add(ex);
                        // Interrupting the caller makes invokeAll throw InterruptedException,
                        // which cancels the tasks still running.
                        currentThread.interrupt();
                        return null;
                    }
                }
            });
        }

        ExecutorService extractExecutor = Executors.newCachedThreadPool();
        try {
            extractExecutor.invokeAll(extracts);

            plugin.checksums.putAll(md5s);
        } catch (InterruptedException ex) {
            CommonLogger.i("PluginManager", "interrupted when extract plugin archive");
            // An interrupt with no recorded task error came from outside, e.g. cancel()
            // interrupting the install job, and is turned into an IllegalStateException. With
            // recorded errors, control falls through to the rethrow below.
            if (exceptions.isEmpty()) {
                throw new IllegalStateException("executor interrupted by unknown error");
            }
        } finally {
            extractExecutor.shutdown();
            zipFile.close();
        }

        if (!exceptions.isEmpty()) {
            // The last recorded exception becomes the one thrown, and every earlier one is
            // attached to it as suppressed.
            Exception ex = exceptions.remove(exceptions.size() - 1);
            for (Exception e : exceptions) {
                ex.addSuppressed(e);
            }
            CommonLogger.i("PluginManager", "extract plugin failed", ex);
            throw ex;
        }
        // Covers an archive with no files, as well as one whose entries were all rejected by the
        // path check.
        if (md5s.isEmpty()) {
            CommonLogger.i("PluginManager", "no file extract from plugin archive");
            throw new IOException("Failed to extract plugin files, no files extracted from plugin archive: " + plugin.archivePath);
        }

        long endTs = System.currentTimeMillis();
        CommonLogger.i("PluginManager", "plugin archive extracted, cost: " + (endTs - startTs) + ", files: " + md5s);
    }

    /**
     * Drops the class loader from the plugin and from every supported assembly, clears the file
     * maps and checksums, and marks the plugin unloaded in the store. No files are deleted here.
     * The null checks are needed because the file maps are created only by loadPlugin.
     */
    private void unloadPlugin(PluginInstance plugin) {
        CommonLogger.i("PluginManager", "unload plugin, type: " + plugin.type + ", classloader: " + plugin.classLoader);

        plugin.classLoader = null;
        for (Assembly assembly : plugin.type.getSupportedAssemblies()) {
            assembly.setClassLoader(null);
        }
        if (plugin.fileMd5s != null) {
            plugin.fileMd5s.clear();
        }
        if (plugin.soFileMd5s != null) {
            plugin.soFileMd5s.clear();
        }
        if (plugin.checksums != null) {
            plugin.checksums.clear();
        }
        store.unloadPlugin(plugin.type);

        CommonLogger.i("PluginManager", "plugin unloaded, type: " + plugin.type);
    }

    /**
     * Always unloads the plugin. It keeps the files only when the plugin is up to date, its
     * checksums verify and the error is a LinkageError. For example, a NoClassDefFoundError from
     * an intact, current plugin keeps the files, while an IOException from extraction deletes
     * them. Up-to-date status and checksums are read before unloadPlugin, because unloading clears
     * checksums. The failure and load time are then reported as a statistics event.
     */
    final void handlePluginError(PluginType type, Throwable ex) {
        final PluginInstance plugin = store.getPlugin(type);
        boolean isClassErrors = ex instanceof LinkageError;
        // A plugin with no config counts as out of date. This path uses the full provider check,
        // not the quick one.
        boolean isUpToDate = plugin.pluginConfig != null
                && plugin.pluginConfig.pluginProvider.isUpToDate(
                plugin.url,
                plugin.archivePath,
                plugin.checksums.get(plugin.archivePath)
        );
        boolean isValid = plugin.verifyChecksums();

        CommonLogger.i(
                "PluginManager",
                "handle plugin error" +
                        ", is class error: " + isClassErrors +
                        ", is up to date: " + isUpToDate +
                        ", is valid: " + isValid +
                        ", is interrupted: " + !futures.containsKey(type),
                ex
        );

        unloadPlugin(plugin);
        if (!isUpToDate || !isValid || !isClassErrors) {
            uninstallPlugin(plugin, true);
        }

        long loadCost = System.currentTimeMillis() - plugin.startLoadTime;
        KStatAgentUtil.eventOpenResult("", String.valueOf(type), ex, loadCost);
    }

    /**
     * Deletes the old plugin with its files, downloads and extracts a fresh copy, then saves the
     * metadata so a later install finds the new checksums. Any failure escapes before anything is
     * saved.
     */
    final void reinstallPlugin(PluginInstance plugin) throws Exception {
        CommonLogger.i("PluginManager", "start delete old plugin: " + plugin);
        store.deletePlugin(plugin.type, true);
        CommonLogger.i("PluginManager", "plugin deleted: " + plugin.type);

        downloadPlugin(plugin);
        extractPlugin(plugin);

        store.savePluginMeta(plugin);
    }

    final void notifyLoadError(final PluginInstance plugin, final PluginConfig config, final Throwable ex) {
        // The callback is read here, before the install job's finally clears the holder, so the
        // posted runnable still delivers it.
        final BiConsumer<IPlugin, Throwable> callback = config.errorCallback.get();
        long loadCost = System.currentTimeMillis() - plugin.startLoadTime;
        CommonLogger.i("PluginManager", "error load plugin: " + plugin.type + ", cost: " + loadCost);
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.accept(plugin, ex);
                }
            });
        }
    }

    /**
     * Delegates to the store; deleteFiles decides whether the installed files go along with the
     * record.
     */
    final void uninstallPlugin(PluginInstance plugin, boolean deleteFiles) {
        CommonLogger.i("PluginManager", "uninstall plugin: " + plugin.type + " delete files: " + deleteFiles);

        store.deletePlugin(plugin.type, deleteFiles);
    }

    /**
     * Returns true without checking when the config disables update checks. Otherwise it runs the
     * provider's quick check. If an earlier background check set needUpdate, it also runs a full
     * check now and clears the flag. Example: the quick check says current, the background check
     * finds a new version and sets needUpdate, and the next install's full check returns false,
     * which leads to a reinstall.
     */
    final boolean checkUpdate(final PluginInstance plugin, final PluginConfig config) {
        if (!config.isNeedCheckUpdate) {
            CommonLogger.i("PluginManager", "don't check update flag is set, ignore update check");
            return true;
        }

        final String checksum = plugin.checksums.get(plugin.archivePath);
        CommonLogger.i(
                "PluginManager",
                "check update" +
                        ", archive: " + plugin.archivePath +
                        ", md5: " + checksum +
                        ", url: " + plugin.url
        );

        // Uses config.url because install sets plugin.url only after this check returns.
        boolean isUpToDate = config.pluginProvider.isUpToDateQuick(
                config.url,
                plugin.archivePath,
                checksum
        );
        CommonLogger.i("PluginManager", "quick check update result, is up to date: " + isUpToDate);
        CommonLogger.i("PluginManager", "need full update check flag: " + plugin.needUpdate);
        if (plugin.needUpdate) {
            isUpToDate = config.pluginProvider.isUpToDate(config.url, plugin.archivePath, checksum);
            plugin.needUpdate = false;
        }

        // The single-thread executor runs this task only after the current install job finishes.
        // The result is kept on the plugin and in the store, and only the next install acts on it.
        if (isUpToDate) {
            CommonLogger.i("PluginManager", "submit full update check task to scheduler");
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        boolean needUpdate = !config.pluginProvider.isUpToDate(config.url, plugin.archivePath, checksum);
                        plugin.needUpdate = needUpdate;
                        store.setNeedCheckUpdate(plugin.type, needUpdate);
                        CommonLogger.i(
                                "PluginManager",
                                "full update check completed" +
                                        ", plugin: " + plugin.type +
                                        ", need update: " + needUpdate
                        );
                    } catch (Exception ex) {
                        CommonLogger.w("PluginManager", "full update check failed", ex);
                    }
                }
            });
        }

        CommonLogger.i("PluginManager", "check update complete" + ", is up to date: " + plugin.type + ", " + isUpToDate);
        return isUpToDate;
    }

    /**
     * Sorts the files recorded in checksums by suffix into dex and so maps; other files, including
     * the archive, are ignored. It then tries each enabled factory in turn and stops at the first
     * class loader whose plugin classes load. All collected errors are attached to the final
     * failure.
     */
    final void loadPlugin(PluginInstance plugin) throws Throwable {
        ClassLoader classLoader = null;
        long startTs = System.currentTimeMillis();
        Set<String> files = plugin.checksums.keySet();
        CommonLogger.i("PluginManager", "start load plugin, files: " + files);

        plugin.fileMd5s = new ConcurrentHashMap<>();
        plugin.soFileMd5s = new ConcurrentHashMap<>();
        String abiType = plugin.pluginConfig.abiType;
        Map<File, String> unmatchedFiles = new HashMap<>();

        for (String file : files) {
            if (file.endsWith(".dex")) {
                plugin.fileMd5s.put(new File(file), plugin.checksums.get(file));
            } else if (file.endsWith(".so")) {
                File f = new File(file);
                // A so file is chosen when its path contains the configured ABI name, e.g.
                // lib/arm64-v8a/a.so for "arm64-v8a".
                if (file.contains(abiType)) {
                    plugin.soFileMd5s.put(f, plugin.checksums.get(file));
                } else {
                    unmatchedFiles.put(f, plugin.checksums.get(file));
                }
            }
        }
        CommonLogger.i("PluginManager", "dex files: " + plugin.fileMd5s);
        CommonLogger.i("PluginManager", "so files: " + plugin.soFileMd5s);
        CommonLogger.i("PluginManager", "abi type: " + plugin.pluginConfig.abiType);
        // When no so file matches the ABI, every so file that did not match is loaded instead.
        if (plugin.soFileMd5s.isEmpty()) {
            CommonLogger.i("PluginManager", "matched abi so files is empty, using unmatched so files instead");
            plugin.soFileMd5s.putAll(unmatchedFiles);
        }

        List<ClassLoaderFactory> factories = PluginHelper.getEnabledFactories();
        List<Throwable> errors = new ArrayList<>();
        // set when the files are valid but the plugin classes could not be found in them
        boolean mismatched = false;
        for (ClassLoaderFactory classLoaderFactory : factories) {
            if (!classLoaderFactory.isEnabled()) {
                continue;
            }

            try {
                classLoader = createClassLoader(classLoaderFactory, plugin);
                if (classLoader == null) {
                    throw new NullPointerException("factory return null classloader");
                }
            } catch (Exception ex) {
                CommonLogger.w("PluginManager", "unable construct classloader using factory: " + classLoaderFactory.getName(), ex);
                errors.add(ex);
                CommonLogger.i("PluginManager", "retry next factory");
                continue;
            }

            try {
                CommonLogger.i("PluginManager", "verify plugin classloader: " + classLoader);
                plugin.classLoader = classLoader;
                plugin.loadClasses();
                CommonLogger.i("PluginManager", "verify success, plugin classloader contains plugin classes");
                break;
            } catch (Throwable verifyEx) {
                CommonLogger.w("PluginManager", "verify failed, plugin classloader does not contains plugin classes", verifyEx);
                errors.add(verifyEx);
                // Checksums that still match mean the files are intact but do not hold the
                // expected classes, so the plugin is removed and no other factory is tried.
                // Checksums that fail mean the files were damaged, so they are downloaded again.
                if (plugin.verifyChecksums()) {
                    CommonLogger.i(
                            "PluginManager",
                            "plugin files is valid, plugin type and plugin path may be mismatched. uninstall plugin"
                    );
                    uninstallPlugin(plugin, true);
                    errors.add(new IllegalStateException("plugin files is valid, plugin type and plugin path may be mismatched."));
                    mismatched = true;
                } else {
                    classLoader = retryClassLoader(plugin, classLoaderFactory, errors);
                    if (classLoader == null) {
                        continue;
                    }
                    break;
                }
            }
            // Reached only after a mismatch: the loop stops and no class loader is handed to the
            // assemblies.
            classLoader = null;
            break;
        }

        try {
            CommonLogger.i("PluginManager", "verify plugin: " + plugin.type);
            // A final verification of whatever loader is left on the plugin. It throws when no
            // factory succeeded, so the assembly update below runs only after a successful load.
            plugin.loadClasses();
        } catch (Throwable ex) {
            if (!mismatched) {
                CommonLogger.w("PluginManager", "unable to load plugin. all classloader factories have been tried");
            }
            for (Throwable e : errors) {
                ex.addSuppressed(e);
            }
            throw ex;
        }

        CommonLogger.i("PluginManager", "plugin classloader is constructed and verified, update assembly's classloader");
        // Every supported assembly gets the verified loader.
        for (Assembly assembly : plugin.type.getSupportedAssemblies()) {
            assembly.setClassLoader(classLoader);
        }

        long endTs = System.currentTimeMillis();
        CommonLogger.i("PluginManager", "plugin load complete, cost: " + (endTs - startTs) + ", classloader: " + classLoader);
    }

    /**
     * Persists the plugin metadata and reports the archive digest. It then reads the version
     * constants from the plugin's BuildConfig class by reflection. A missing class or field is
     * only logged, and a null version code is reported as 0. Finally it posts the success
     * callback, captured now, to the main thread.
     */
    final void onPluginLoaded(final PluginInstance plugin) {
        store.savePluginMeta(plugin);
        KStatAgentUtil.setPluginDigest(plugin.checksums.get(plugin.archivePath));
        try {
            Class<?> cls = plugin.classLoader.loadClass("cn.norvavio.moffice.common.BuildConfig");
            Field versionCodeField = cls.getDeclaredField("VERSION_CODE");
            Field versionNameField = cls.getDeclaredField("VERSION_NAME");
            String versionName = (String) versionNameField.get(null);
            Object rawVersionCode = versionCodeField.get(null);
            int versionCode = rawVersionCode == null ? 0 : (Integer) rawVersionCode;

            KStatAgentUtil.setPluginVersion(versionName, versionCode);
            CommonLogger.i("PluginManager", "plugin version: " + rawVersionCode + ", " + versionName);
        } catch (Exception ex) {
            CommonLogger.w("PluginManager", "error get plugin version", ex);
        }

        long loadCost = System.currentTimeMillis() - plugin.startLoadTime;
        CommonLogger.i("PluginManager", "plugin: " + plugin.type + " is loaded, cost: " + loadCost);
        final Consumer<IPlugin> callback = plugin.pluginConfig.successCallback.get();
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.accept(plugin);
                }
            });
        }
    }

    /**
     * Interrupts every running install job; a job that is interrupted during extraction fails and
     * goes through handlePluginError. The map is cleared first, so handlePluginError logs those
     * jobs as interrupted.
     */
    @Override
    public final void cancel() {
        // copy before clearing, the values view is emptied by clear()
        Collection<Future<?>> futures = new ArrayList<>(this.futures.values());
        this.futures.clear();
        for (Future<?> f : futures) {
            f.cancel(true);
        }
    }

    @Override
    public final void error(final PluginType type, final Throwable ex) {
        // Queued behind any running job, so an error report never runs while an install is
        // changing the same plugin.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                PluginInstance plugin = store.getPlugin(type);
                try {
                    plugin.lockProcess(30L);
                    handlePluginError(type, ex);
                } finally {
                    plugin.unlockProcess();
                }
            }
        });
    }

    @Override
    public synchronized final Future<IPlugin> install(final PluginConfig config) {
        if (config.type == null) {
            throw new IllegalArgumentException("PluginConfig.type must not null");
        }
        if (config.url == null || config.url.isEmpty()) {
            throw new IllegalArgumentException("PluginConfig.url must not empty");
        }

        CommonLogger.i("PluginManager", "request install plugin with config: " + config);
        Future<IPlugin> future = executor.submit(new Callable<IPlugin>() {
            @Override
            public IPlugin call() throws Exception {
                return installPlugin();
            }

            private IPlugin installPlugin() {
                PluginInstance plugin = store.getPlugin(config.type);
                boolean isSuccess = false;

                // Set before the lock is taken, so the reported load cost includes time spent
                // waiting for the lock.
                plugin.startLoadTime = System.currentTimeMillis();
                try {
                    plugin.lockProcess(300000L);
                    boolean isUpToDate = checkUpdate(plugin, config);
                    boolean isValid = plugin.verifyChecksums();
                    // Already loaded, current and intact: the success path runs again without
                    // reloading anything.
                    if (plugin.isLoaded() && (isUpToDate && isValid)) {
                        plugin.url = config.url;
                        plugin.pluginConfig = config;
                        CommonLogger.i(
                                "PluginManager",
                                "plugin is loaded and up to date, ignore request"
                        );
                        onPluginLoaded(plugin);
                        isSuccess = true;
                    } else {
                        // Installed but not loaded: load from the existing files.
                        if (isValid && isUpToDate) {
                            plugin.url = config.url;
                            plugin.pluginConfig = config;
                            CommonLogger.i(
                                    "PluginManager",
                                    "plugin is installed and up to date, start load plugin"
                            );
                            loadPlugin(plugin);
                            onPluginLoaded(plugin);
                            isSuccess = true;
                        } else {
                            // Missing, outdated or damaged: download and install before loading.
                            CommonLogger.i("PluginManager", "plugin is not installed or need update, start install plugin, is up to date: " + isUpToDate);
                            plugin.url = config.url;
                            plugin.pluginConfig = config;
                            reinstallPlugin(plugin);
                            loadPlugin(plugin);
                            onPluginLoaded(plugin);
                            isSuccess = true;
                        }
                    }
                } catch (Throwable ex) {
                    isSuccess = false;
                    // Error handling runs before notification, so by the time the callback fires
                    // the plugin is already unloaded, and its files are deleted when the error
                    // calls for it.
                    handlePluginError(plugin.type, ex);
                    notifyLoadError(plugin, config, ex);
                } finally {
                    plugin.unlockProcess();
                    futures.remove(plugin.type);

                    // Clearing the holders ends progress reports for this request. Callbacks that
                    // were already posted still run, because they were captured earlier.
                    config.progressCallback.clear();
                    config.successCallback.clear();
                    config.errorCallback.clear();
                }

                if (isSuccess) {
                    return plugin;
                }
                return null;
            }
        });
        futures.put(config.type, future);
        return future;
    }

    @Override
    public final boolean isPluginLoad(PluginType type) {
        // Reads the state directly rather than through the executor, so it can observe a job that
        // is still in progress.
        return store.getPlugin(type).isLoaded();
    }

    @Override
    public synchronized final void uninstall(final PluginType type, final boolean deleteFiles) {
        CommonLogger.i("PluginManager", "submit uninstall plugin request, type: " + type + ", delete files: " + deleteFiles);
        executor.submit(new Runnable() {
            @Override
            public void run() {
                PluginInstance plugin = store.getPlugin(type);
                try {
                    plugin.lockProcess(300000L);
                    uninstallPlugin(plugin, deleteFiles);
                } finally {
                    plugin.unlockProcess();
                }
            }
        });
    }
}
