/*
 * Abstract base for factories that build a class loader from dex files and native library
 * locations; isEnabled requires both the subclass's isSupported check and the enabled flag.
 */
package com.plugin;

import java.io.File;
import java.util.Collection;

public abstract class ClassLoaderFactory {

    private boolean enabled = true;

    public abstract ClassLoader createClassLoader(Collection<File> dexFiles,
        Collection<File> libraryDirectories, ClassLoader parent) throws Exception;

    protected abstract boolean isSupported();

    public final boolean isEnabled() {
        return isSupported() && enabled;
    }

    public abstract String getName();
}
