package com.plugin;

import android.text.TextUtils;

import cn.norvavio.moffice.open.sdk.Assembly;
import cn.norvavio.moffice.open.sdk.interf.plugin.IPlugin;
import cn.norvavio.moffice.open.sdk.interf.plugin.PluginConfig;
import cn.norvavio.moffice.open.sdk.interf.plugin.PluginType;
import cn.norvavio.moffice.plugin.app.util.FileUtil;
import cn.norvavio.moffice.util.CommonLogger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implementation of Plugin
 */
public final class PluginInstance implements IPlugin {

    /**
     * Plugin type
     */
    public final PluginType type;
    /**
     * Plugin assets: key(file path), value(md5)
     */
    protected final Map<String, String> checksums;
    /**
     * url of the plugin
     */
    protected String url;
    // -------------------------------------------------
    // META DATA OF A PLUGIN
    // -------------------------------------------------
    /**
     * The installation directory of the plugin
     */
    protected String installPath;
    /**
     * Start loading time of the plugin(Points in past)
     */
    protected long startLoadTime = System.currentTimeMillis();
    /**
     * Whether the plugin needs an update
     */
    protected boolean needUpdate;
    /**
     * Metadata of current plugin instance
     */
    protected PluginConfig pluginConfig;
    /**
     * File lock
     */
    protected FileLock fileLock;
    /**
     * so files of the installation handed to the class loader: key(file), value(md5)
     */
    protected Map<File, String> soFileMd5s;
    /**
     * dex files of the installation handed to the class loader: key(file), value(md5)
     */
    protected Map<File, String> fileMd5s;
    /**
     * classloader of current plugin instance
     */
    protected ClassLoader classLoader;
    /**
     * Filesystem path of the plugin zip file
     */
    protected final String archivePath;
    /**
     * Filesystem path of the lock file
     */
    protected final String lockPath;

    /**
     * Load all classes of an assembly of the plugin
     *
     * @param classLoader classloader of the plugin runtime
     * @param assembly    assembly of the plugin
     * @return the first load error, or null if all classes were loaded
     */
    private static Throwable loadAssemblyClasses(ClassLoader classLoader, Assembly assembly) {
        // Classes load in the order the assembly lists them. The first failure stops the loop, so
        // later classes are not attempted, and the error is returned rather than thrown.
        for (String className : assembly.getClassNames()) {
            try {
                classLoader.loadClass(className);
                CommonLogger.i("PluginManager", "class loaded: " + className);
            } catch (Throwable e) {
                CommonLogger.i("PluginManager", "class load error: " + className, e);
                return e;
            }
        }
        return null;
    }

    /**
     * All three paths sit directly in parentFolder and are named after the type's enum name, so a
     * type X uses X.zip as archive and X.lock as lock file. installPath is the folder itself.
     */
    public PluginInstance(PluginType type, File parentFolder) {
        this.type = type;
        this.checksums = new ConcurrentHashMap<String, String>();
        this.installPath = parentFolder.getAbsolutePath();
        this.archivePath = new File(parentFolder, type.name() + ".zip").getAbsolutePath();
        this.lockPath = new File(parentFolder, type.name() + ".lock").getAbsolutePath();
    }

    /**
     * lock current process through the lock file
     *
     * @param timeOut timeout for locking a process
     */
    protected final void lockProcess(long timeOut) {
        RandomAccessFile file = null;
        try {
            // Any lock this instance already holds is released first, so repeated calls never
            // stack locks and each call starts a fresh wait.
            unlockProcess();
            // try obtain the lock
            file = new RandomAccessFile(lockPath, "rw");
            long startTs = System.currentTimeMillis();
            // Polls tryLock every 30 ms until a lock is obtained or timeOut milliseconds pass. A
            // timeOut of zero or less skips the loop. On timeout fileLock stays null and the
            // caller gets no error, only the log line.
            while (this.fileLock == null && System.currentTimeMillis() < startTs + timeOut) {
                CommonLogger.i("PluginManager", "try obtain filelock: " + lockPath);
                this.fileLock = file.getChannel().tryLock();
                if (this.fileLock == null) {
                    Thread.sleep(30);
                }
            }
            CommonLogger.i("PluginManager", "process locked: " + this.fileLock);
        } catch (final Exception e) {
            // Failures, including an interrupt during the sleep, are logged and swallowed, leaving
            // fileLock null.
            CommonLogger.e("PluginManager", "error lock process", e);
        } finally {
            // The file stays open only while it holds the lock; unlockProcess closes it then.
            if (this.fileLock == null && file != null) {
                try {
                    file.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Return whether all assets in the plugin are corrected
     *
     * @return true if all assets in the plugin are corrected, false otherwise
     */
    public final boolean verifyChecksums() {
        // Only the archive's presence and readability are checked here. Its own digest counts only
        // if it is listed in checksums.
        if (TextUtils.isEmpty(this.archivePath)) {
            return false;
        }
        File archiveFile = new File(this.archivePath);
        if (!archiveFile.exists() || !archiveFile.canRead()) {
            return false;
        }
        // With no checksums registered, the result is true as soon as the archive is readable.
        final Set<String> files = checksums.keySet();
        List<Callable<Object>> taskList = new ArrayList<Callable<Object>>();
        final AtomicInteger counter = new AtomicInteger(0);
        final Thread callerThread = Thread.currentThread();
        // One task per listed file, each hashing its file in parallel. Only a digest equal to the
        // stored one is counted.
        for (final String path : files) {
            taskList.add(new Callable<Object>() {
                public final Object call() throws Exception {
                    // An empty path is never counted, so the result is false. It also interrupts
                    // the calling thread, which can make invokeAll return before every task ends.
                    if (TextUtils.isEmpty(path)) {
                        callerThread.interrupt();
                        return null;
                    }
                    String md5 = FileUtil.getFileMD5(new File(path));
                    String expected = checksums.get(path);
                    // A file whose digest comes back empty is not counted either.
                    if (!TextUtils.isEmpty(md5)) {
                        if (TextUtils.equals(md5, expected)) {
                            counter.incrementAndGet();
                        }
                    } else {
                        Thread.currentThread().interrupt();
                    }
                    return null;
                }
            });
        }
        ExecutorService executorService = Executors.newCachedThreadPool();
        try {
            // Blocks until all tasks finish unless interrupted. The interrupt is ignored and the
            // count is read either way.
            executorService.invokeAll(taskList);
        } catch (InterruptedException e) {
            //ignore
        }
        executorService.shutdown();
        // True only when every listed file matched its stored digest.
        return counter.get() == files.size();
    }

    public final void loadClasses() throws Throwable {
        if (this.classLoader == null) {
            throw new ClassNotFoundException("classloader is not found");
        }
        // Assemblies are tried in the order the type reports them. The first class that fails to
        // load is rethrown as is.
        for (Assembly assembly : type.getSupportedAssemblies()) {
            Throwable loadResult = loadAssemblyClasses(this.classLoader, assembly);
            if (loadResult != null) {
                throw loadResult;
            }
        }
    }

    /**
     * release the lock of current process
     */
    protected final void unlockProcess() {
        try {
            if (this.fileLock != null) {
                this.fileLock.release();
                this.fileLock.channel().close();
                this.fileLock = null;
            }
        } catch (final Exception e) {
            CommonLogger.e("PluginManager", "error unlock process", e);
        }
    }

    @Override
    public final ClassLoader classloader() {
        return this.classLoader;
    }

    @Override
    public final PluginConfig config() {
        return pluginConfig;
    }

    @Override
    public final boolean isLoaded() {
        // Loads every class again on each call. Any failure, including a missing classloader,
        // reports false.
        try {
            this.loadClasses();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public final String toString() {
        return "Plugin{" + "type=" + type + ", config=" + pluginConfig + ", needUpdate=" + needUpdate
                + ", url='" + url + '\'' + ", archive='" + archivePath + '\''
                + ", installation='" + installPath + '\'' + ", lock='" + lockPath + '\''
                + ", checksums=" + checksums + ", filelock=" + fileLock
                + ", startLoadTime=" + startLoadTime + '}';
    }

    @Override
    public final PluginType type() {
        return type;
    }


}
