/*
 * Builds a DelegateLastClassLoader from the joined dex paths and the parent folder of each entry
 * in the library collection, and reports support only on Android 8.1 (O_MR1) and later.
 */
package com.plugin;

import android.os.Build;

import dalvik.system.DelegateLastClassLoader;

import java.io.File;
import java.util.Collection;

public final class DelegateLastClassLoaderFactory extends ClassLoaderFactory {

    @Override
    public final ClassLoader createClassLoader(Collection<File> dexFiles,
        Collection<File> directories, ClassLoader parent) throws Exception {
        // DelegateLastClassLoader only exists from O_MR1, so a call on an older device fails here
        // with UnsupportedOperationException.
        if (!isSupported()) {
            throw new UnsupportedOperationException();
        }
        return new DelegateLastClassLoader(ClassLoaderPaths.joinPaths(dexFiles),
            ClassLoaderPaths.joinParentPaths(directories), parent);
    }

    @Override
    public final boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1;
    }

    @Override
    public final String getName() {
        return "DelegateLastClassLoaderFactory";
    }
}
