/*
 * Wraps another factory's result in a ProxyClassLoader, which uses the delegate's loader for
 * findClass and the given parent as its fallback. The wrapped result must be a BaseDexClassLoader,
 * and support follows the delegate's isEnabled.
 */
package com.plugin;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.util.Collection;

public final class ProxyBaseDexClassLoaderFactory extends ClassLoaderFactory {

    protected final ClassLoaderFactory delegate;

    public ProxyBaseDexClassLoaderFactory(ClassLoaderFactory delegate) {
        this.delegate = delegate;
    }

    @Override
    public final ClassLoader createClassLoader(Collection<File> dexFiles,
        Collection<File> libraryDirectories, ClassLoader parent) throws Exception {
        var classloader = delegate.createClassLoader(dexFiles, libraryDirectories, parent);
        // Any other loader type, including null, is rejected with IllegalArgumentException.
        if (!(classloader instanceof BaseDexClassLoader)) {
            throw new IllegalArgumentException("factory does not produce a BaseDexClassLoader");
        }
        return new ProxyClassLoader((BaseDexClassLoader) classloader, parent);
    }

    @Override
    public final boolean isSupported() {
        return delegate.isEnabled();
    }

    @Override
    public final String getName() {
        return "ProxyBaseDexClassLoaderFactory-" + delegate.getName();
    }
}
