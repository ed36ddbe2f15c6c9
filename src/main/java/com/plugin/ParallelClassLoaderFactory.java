/*
 * Wraps another factory in two phases. First, each dex file is opened in its own PathClassLoader
 * on a cached pool. Once all of them succeed, the delegate builds the class loader that is
 * actually returned. The per-file loaders are only checked for success and then dropped. Both
 * phases are timed and logged, and support follows the delegate's isEnabled.
 */
package com.plugin;

import cn.norvavio.moffice.util.CommonLogger;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ParallelClassLoaderFactory extends ClassLoaderFactory {
    private static final String TAG = "WPS_LITE_TAG_PLUGIN";

    protected ClassLoaderFactory delegate;
    protected ExecutorService executor;

    public ParallelClassLoaderFactory(ClassLoaderFactory delegate) {
        this.delegate = delegate;
        this.executor = Executors.newCachedThreadPool();
    }

    /**
     * Synchronized, so concurrent callers on one instance build one after another.
     */
    @Override
    public final synchronized ClassLoader createClassLoader(Collection<File> dexFiles,
        Collection<File> libraryDirectories,
        ClassLoader parent) throws Exception {
        final var start = System.currentTimeMillis();
        // load every dex file in its own class loader in parallel, then let the delegate build the final one
        List<Callable<ClassLoader>> callables = new ArrayList<>();
        for (var dexFile : dexFiles) {
            callables.add(new Callable<>() {
                @Override
                public ClassLoader call() throws Exception {
                    CommonLogger.d(TAG,
                        "ParallelClassloaderFactory construct class loader for file: "
                            + dexFile);
                    // Each loader gets only this one file and the shared parent, with no library
                    // path.
                    return new PathClassLoader(dexFile.getAbsolutePath(), parent);
                }
            });
        }
        // invokeAll waits for every task; a task that threw surfaces at future.get as an
        // ExecutionException and aborts before the delegate is called.
        final var futures = executor.invokeAll(callables);
        for (var future : futures) {
            if (future.isCancelled()) {
                throw new IllegalStateException("task failed for future: " + future);
            }
            if (future.get() == null) {
                throw new IllegalStateException("task failed for future: " + future);
            }
        }
        final var loaded = System.currentTimeMillis();
        CommonLogger.d(TAG,
            "ParallelClassloaderFactory all dex file has been loaded, start to assembly dex files to a single classloader, cost: "
                + (loaded - start));

        // The delegate receives the original arguments unchanged and opens the dex files itself.
        var result = delegate.createClassLoader(dexFiles, libraryDirectories, parent);
        CommonLogger.d(TAG,
            "ParallelClassloaderFactory final classloader construct cost: "
                + (System.currentTimeMillis() - loaded));
        return result;
    }

    @Override
    public final boolean isSupported() {
        return delegate.isEnabled();
    }

    @Override
    public final String getName() {
        return "ParallelClassloaderFactory-" + delegate.getName();
    }
}
