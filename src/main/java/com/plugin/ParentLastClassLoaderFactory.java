/*
 * Builds a ParentLastClassLoader from the joined dex paths and the parent folders of the library
 * entries; it reports support on every Android version.
 */
package com.plugin;

import java.io.File;
import java.util.Collection;

public final class ParentLastClassLoaderFactory extends ClassLoaderFactory {

    @Override
    public final ClassLoader createClassLoader(Collection<File> dexFiles,
        Collection<File> directories, ClassLoader parent) throws Exception {
        return new ParentLastClassLoader(ClassLoaderPaths.joinPaths(dexFiles),
            ClassLoaderPaths.joinParentPaths(directories), parent);
    }

    @Override
    public final boolean isSupported() {
        return true;
    }

    @Override
    public final String getName() {
        return "ParentLastClassLoaderFactory";
    }
}
