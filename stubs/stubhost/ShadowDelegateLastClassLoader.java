// Stand-in for ART's dalvik.system.DelegateLastClassLoader lookup order on the JVM host: ART asks
// Object's class loader (the boot class loader) first, which the JVM gives as null, so the
// platform's code fails there with a NullPointerException. Here the JVM's platform loader stands
// in for the boot class loader; then the loader's own dex files, then its parent, as on ART.
package stubhost;

import dalvik.system.BaseDexClassLoader;
import dalvik.system.DelegateLastClassLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Method;

@Implements(DelegateLastClassLoader.class)
public class ShadowDelegateLastClassLoader {

    @RealObject
    private DelegateLastClassLoader realLoader;

    @Implementation
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        try {
            return Class.forName(name, false, ClassLoader.getPlatformClassLoader());
        } catch (ClassNotFoundException ignored) {
            // not a boot class
        }
        try {
            Method findClass = BaseDexClassLoader.class.getDeclaredMethod("findClass", String.class);
            findClass.setAccessible(true);
            return (Class<?>) findClass.invoke(realLoader, name);
        } catch (ReflectiveOperationException ignored) {
            // not in the loader's own dex files
        }
        return realLoader.getParent().loadClass(name);
    }
}
