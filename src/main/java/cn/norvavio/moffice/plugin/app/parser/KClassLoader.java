package cn.norvavio.moffice.plugin.app.parser;

import java.lang.reflect.Constructor;

public class KClassLoader {

    /**
     * Loads className through loader and calls the constructor with parameterTypes. Null when the
     * class, the constructor or the call fails.
     */
    public static Object newInstance(ClassLoader loader, String className, Class<?>[] parameterTypes, Object... args) {
        try {
            Class<?> clazz = Class.forName(className, true, loader);
            Constructor<?> constructor = clazz.getDeclaredConstructor(parameterTypes);
            constructor.setAccessible(true);
            return constructor.newInstance(args);
        } catch (Throwable e) {
            return null;
        }
    }
}
