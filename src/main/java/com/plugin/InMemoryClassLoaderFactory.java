/*
 * Builds an InMemoryDexClassLoader by reading every dex file fully into a heap ByteBuffer on a
 * cached thread pool and handing the buffers to the loader. On Android 10 (Q) and later, the
 * library search path is passed to the constructor; it is built from the parent folders of the
 * library entries. On 8.1 to 9 the loader is created without that path, and the folders are then
 * grafted in by reflection into the loader's pathList. findField and findMethod supply that
 * reflective access, and readDexFile performs each per-file read.
 */
package com.plugin;

import android.os.Build;

import cn.norvavio.moffice.util.CommonLogger;

import dalvik.system.BaseDexClassLoader;
import dalvik.system.InMemoryDexClassLoader;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class InMemoryClassLoaderFactory extends ClassLoaderFactory {

    private static final String TAG = "WPS_LITE_PLUGIN";

    /**
     * Scans only fields declared directly on cls, not inherited ones, and makes every field it
     * visits accessible; it returns null when no name matches.
     */
    static private Field findField(Class<?> cls, String name) {
        for (var field : cls.getDeclaredFields()) {
            if (!field.isAccessible()) {
                field.setAccessible(true);
            }
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Walks from the target's runtime class up through its superclasses and returns the first
     * declared method with exactly these parameter types, made accessible; any failure at one
     * level moves the search on to the next.
     */
    static private Method findMethod(Object target, String name, Class<?>... parameterTypes)
        throws NoSuchMethodException {
        for (Class<?> searchType = target.getClass(); searchType != null;
            searchType = searchType.getSuperclass()) {
            try {
                var method = searchType.getDeclaredMethod(name, parameterTypes);
                if (!method.isAccessible()) {
                    method.setAccessible(true);
                }
                return method;
            } catch (Throwable e) {
                // not declared here, try the superclass
            }
        }
        throw new NoSuchMethodException("The Method " + name + " with parameters " + Arrays.asList(
            parameterTypes) + " not found in " + target.getClass());
    }

    protected static ByteBuffer readDexFile(File file) throws IOException {
        CommonLogger.d(TAG, "InMemoryClassLoaderFactory: read file: " + file);
        // Allocates a buffer of exactly the file's size and reads until the channel reports no
        // bytes or end of stream; flip then sets the limit to the bytes read and the position to
        // 0, so the loader sees the dex from its start.
        try (var channel = new RandomAccessFile(file, "r").getChannel()) {
            var buffer = ByteBuffer.allocate((int) channel.size());
            while (channel.read(buffer) > 0) {
                // nothing to do
            }
            buffer.flip();
            return buffer;
        }
    }

    /**
     * Replaces the pathList's nativeLibraryDirectories with the deduplicated parent folders. It
     * rebuilds nativeLibraryPathElements from those folders followed by the system library
     * directories, so the plugin folders come first. A reflective failure is only logged, and the
     * caller still returns the loader.
     */
    private static void addNativeLibraryPaths(BaseDexClassLoader loader, Collection<File> libFiles) {
        try {
            // 使用set去重
            Set<File> folderSet = new HashSet<>();
            for (var item : libFiles) {
                var parent = item.getParentFile();
                if (parent != null) {
                    folderSet.add(parent);
                }
            }
            var pathList = findField(BaseDexClassLoader.class, "pathList").get(loader);
            var pathListClazz = pathList.getClass();
            var nativeLibraryDirectories = findField(pathListClazz, "nativeLibraryDirectories");
            var systemNativeLibraryDirectories = findField(pathListClazz, "systemNativeLibraryDirectories");
            var nativeLibraryPathElements = findField(pathListClazz, "nativeLibraryPathElements");
            var makePathElements = findMethod(pathList, "makePathElements", List.class);

            var folders = new ArrayList<>(folderSet);
            var systemLibraryDirs = (List<File>) systemNativeLibraryDirectories.get(pathList);
            var allNativeDirs = new ArrayList<>(folders);
            // 加上系统目录
            allNativeDirs.addAll(systemLibraryDirs);
            // Invoked with a null receiver, so makePathElements is called as a static method of
            // the pathList class.
            var elements = makePathElements.invoke(null, allNativeDirs);
            // 设置pathList的nativeLibraryDirectories和nativeLibraryPathElements
            nativeLibraryDirectories.set(pathList, folders);
            nativeLibraryPathElements.set(pathList, elements);
        } catch (Exception e) {
            CommonLogger.d(TAG, "error add so search path to classloader: " + loader, e);
        }
    }

    /**
     * Pool owned by this factory; it creates threads on demand for the parallel dex reads.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    @Override
    public final ClassLoader createClassLoader(Collection<File> dexFiles,
        Collection<File> libraryDirectories, ClassLoader parent) throws Exception {
        List<Callable<ByteBuffer>> callables = new ArrayList<>();
        for (var dexFile : dexFiles) {
            callables.add(new Callable<>() {
                @Override
                public ByteBuffer call() throws Exception {
                    return readDexFile(dexFile);
                }
            });
        }

        // invokeAll blocks until every read has finished or failed and returns the futures in
        // dexFiles order, so the buffers keep the dex order.
        final var futures = executor.invokeAll(callables);
        final var buffers = new ByteBuffer[futures.size()];

        int counter = 0;
        long overall = 0;
        for (var future : futures) {
            if (future.isCancelled()) {
                throw new IllegalStateException(
                    "unable to get dex buffer from future: " + future);
            }
            // A read that threw is rethrown here as an ExecutionException, which leaves
            // createClassLoader before any loader is built.
            var dexBuffer = future.get();
            if (dexBuffer != null) {
                buffers[counter++] = dexBuffer;
                // overall only feeds the log line; for example, files of 3,000,000 and 5,000,000
                // bytes log a total of 8,000,000.
                overall += dexBuffer.capacity();
            } else {
                throw new IllegalStateException(
                    "unable to get dex buffer from future: " + future);
            }
        }

        CommonLogger.d(TAG,
            "InMemoryClassLoaderFactory: all dex file has been read to bytebuffer, total: "
                + overall);

        var libsearchPath = ClassLoaderPaths.joinParentPaths(libraryDirectories);

        ClassLoader result = null;

        // Below O_MR1 neither branch runs and null is returned; isSupported reports false on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            CommonLogger.d(TAG,
                "InMemoryClassLoaderFactory: construct InMemoryDexClassLoader with lib search path");
            result = new InMemoryDexClassLoader(buffers, libsearchPath, parent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            CommonLogger.d(TAG,
                "InMemoryClassLoaderFactory: construct InMemoryDexClassLoader without lib search path");
            result = new InMemoryDexClassLoader(buffers, parent);
            // The constructor used on 8.1 to 9 takes no library path, so the native folders are
            // attached afterwards.
            addNativeLibraryPaths((InMemoryDexClassLoader) result, libraryDirectories);
        }
        return result;
    }

    @Override
    public final boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1;
    }

    @Override
    public final String getName() {
        return "InMemoryClassLoaderFactory";
    }
}
