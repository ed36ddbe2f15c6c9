/*
 * Builds a standard PathClassLoader from the joined dex paths and the parent folders of the
 * library entries and is supported everywhere; creation is synchronized, so calls on one instance
 * run one at a time.
 */
package com.plugin;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.util.Collection;

public final class PathClassLoaderFactory extends ClassLoaderFactory {

    @Override
    public final synchronized ClassLoader createClassLoader(Collection<File> dexFiles,
        Collection<File> libraryDirectories, ClassLoader parent) {
        return new PathClassLoader(ClassLoaderPaths.joinPaths(dexFiles),
            ClassLoaderPaths.joinParentPaths(libraryDirectories), parent);
    }

    @Override
    public final boolean isSupported() {
        return true;
    }

    @Override
    public final String getName() {
        return "PathClassLoaderFactory";
    }
}
