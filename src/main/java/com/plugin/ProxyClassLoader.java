/*
 * ClassLoader that finds classes in a wrapped BaseDexClassLoader by calling that loader's
 * protected findClass reflectively. Lookups try the boot loader first and the parent last. Classes
 * found this way are defined by the wrapped loader, not by the proxy. Resource lookups follow the
 * same boot, own, parent order, but findResource is not overridden, so the middle step uses the
 * base ClassLoader default.
 */
package com.plugin;

import dalvik.system.BaseDexClassLoader;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;

public final class ProxyClassLoader extends ClassLoader {

    private final BaseDexClassLoader dexLoader;

    /**
     * Static and set again by every constructor; a failed lookup turns into a RuntimeException
     * thrown from the constructor.
     */
    private static Field pathListField;
    private static Method findClassMethod;

    public ProxyClassLoader(BaseDexClassLoader dexLoader, ClassLoader parent) {
        super(parent);
        this.dexLoader = dexLoader;
        try {
            pathListField = BaseDexClassLoader.class.getDeclaredField("pathList");
            pathListField.setAccessible(true);
            findClassMethod =
                BaseDexClassLoader.class.getDeclaredMethod("findClass", String.class);
            findClassMethod.setAccessible(true);
        } catch (NoSuchFieldException | NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected final Class<?> findClass(String name) throws ClassNotFoundException {
        try {
            // Any failure, including the wrapped loader's own ClassNotFoundException arriving
            // inside an InvocationTargetException, becomes a ClassNotFoundException with the cause
            // attached.
            return (Class<?>) findClassMethod.invoke(dexLoader, name);
        } catch (Exception e) {
            throw new ClassNotFoundException("unable to find class: " + name + ", in proxy", e);
        }
    }

    @Override
    public final URL getResource(String name) {
        URL url;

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

        enumerations[0] = Object.class.getClassLoader().getResources(name);
        enumerations[1] = findResources(name);

        var parent = getParent();
        if (parent != null) {
            enumerations[2] = parent.getResources(name);
        }

        return new CompoundEnumeration<>(enumerations);
    }

    @Override
    protected final Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // The resolve flag is ignored.
        var clazz = findLoadedClass(name);
        if (clazz != null) {
            return clazz;
        }

        try {
            return Object.class.getClassLoader().loadClass(name);
        } catch (ClassNotFoundException ignored) {
            // fall through to the proxied dex loader
        }

        // When the wrapped loader misses, the parent is tried; if the parent also misses, the
        // wrapped loader's exception is rethrown.
        try {
            return findClass(name);
        } catch (ClassNotFoundException e) {
            try {
                return getParent().loadClass(name);
            } catch (ClassNotFoundException e2) {
                throw e;
            }
        }
    }
}
