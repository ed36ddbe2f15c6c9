/*
 * Dex-backed loader that tries the boot class loader first, then its own dex files, and only then
 * the parent, for both classes and resources. getResource returns the first hit in that order.
 * getResources chains all three sources through CompoundEnumeration. loadClass also returns an
 * already loaded class before starting the sequence.
 */
package com.plugin;

import dalvik.system.BaseDexClassLoader;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;

public final class ParentLastClassLoader extends BaseDexClassLoader {

    public ParentLastClassLoader(String dexPath, ClassLoader parent) {
        // No optimized directory is passed, and this form also has no library search path.
        super(dexPath, null, null, parent);
    }

    public ParentLastClassLoader(String dexPath, String librarySearchPath, ClassLoader parent) {
        super(dexPath, null, librarySearchPath, parent);
    }

    @Override
    public final URL getResource(String name) {
        URL url;

        // Platform resources win over same-named resources in the plugin dex files.
        url = Object.class.getClassLoader().getResource(name);
        if (url != null) {
            return url;
        }

        url = findResource(name);
        if (url != null) {
            return url;
        }

        var parent = getParent();
        if (parent != null) {
            return parent.getResource(name);
        }

        return null;
    }

    @Override
    public final Enumeration<URL> getResources(String name) throws IOException {
        @SuppressWarnings("unchecked")
        Enumeration<URL>[] enumerations = (Enumeration<URL>[]) new Enumeration<?>[3];

        // All three sources are chained in lookup order. enumerations[2] stays null without a
        // parent, and CompoundEnumeration skips it.
        enumerations[0] = Object.class.getClassLoader().getResources(name);
        enumerations[1] = findResources(name);

        var parent = getParent();
        if (parent != null) {
            enumerations[2] = parent.getResources(name);
        }

        return new CompoundEnumeration<>(enumerations);
    }

    /**
     * The resolve flag is ignored.
     */
    @Override
    protected final Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        var clazz = findLoadedClass(name);
        if (clazz != null) {
            return clazz;
        }

        try {
            return Object.class.getClassLoader().loadClass(name);
        } catch (ClassNotFoundException ignored) {
            // fall through to this loader's own dex files
        }

        try {
            return findClass(name);
        } catch (ClassNotFoundException e) {
            // With no parent, or when the parent also misses, the exception from this loader's own
            // lookup is thrown rather than the parent's.
            if (getParent() == null) {
                throw e;
            }
            try {
                return getParent().loadClass(name);
            } catch (ClassNotFoundException e2) {
                throw e;
            }
        }
    }
}
