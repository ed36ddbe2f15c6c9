/*
 * Static helpers with no shared state. They pick an Assembly for a file by matching its path
 * suffix, and read system properties through reflection, falling back to a caller default. They
 * also read another package's version code and name, and register broadcast receivers.
 * Registration passes an export flag only when DeviceUtil.isAndroidTiramisu() is true. Most
 * failures are swallowed, so callers get a default value or a silent no-op instead of an
 * exception.
 */
package cn.norvavio.moffice.util;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import cn.norvavio.moffice.open.sdk.Assembly;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SystemUtil {
    /**
     * Returns the first Assembly, in declaration order of values(), that has any support entry the
     * absolute path ends with, ignoring case. For example, if an Assembly lists "docx", then
     * "/sdcard/A.DOCX" matches it. A null or missing file, or no match, gives Assembly.Unknown.
     */
    public static Assembly checkAttachedViewType(File file) {
        if ((file == null) || (!file.exists())) {
            return Assembly.Unknown;
        }
        String path = file.getAbsolutePath();
        Assembly[] assemblies = Assembly.values();
        int count = assemblies.length;
        // The loop has no condition; the j >= count check below is its only exit when nothing
        // matches.
        for (int j = 0; ; j++) {
            if (j >= count) {
                return Assembly.Unknown;
            }
            Assembly assembly = assemblies[j];
            String[] supports = assembly.getSupport();
            // A null or empty support list can never match, so that Assembly is skipped rather
            // than dereferenced.
            if ((supports == null) || (supports.length <= 0)) {
                continue;
            }
            for (int k = 0; k < supports.length; k++) {
                if (!path.toLowerCase().endsWith(supports[k].toLowerCase()))
                    continue;
                return assembly;
            }
        }
    }

    /**
     * Calls the static get(String, String) on the class named below, passing the caller's default
     * through. The result replaces defaultValue only when it is non-empty and not the literal
     * "unknown". A missing class or method, or any of the caught reflection errors, also yields
     * defaultValue.
     */
    public static String getMiuiSystemProperty(String key, String defaultValue) {
        try {
            Method method = Class.forName("miui.os.SystemProperties").getDeclaredMethod("get", new Class[]{String.class, String.class});
            // setAccessible lets the call succeed even if the looked-up method is not public.
            if (method != null && !method.isAccessible()) {
                method.setAccessible(true);
            }
            String value = (String) method.invoke(null, new Object[]{key, defaultValue});
            if (!TextUtils.isEmpty(value)) {
                boolean isUnknown = "unknown".equals(value);
                if (!isUnknown)
                    defaultValue = value;
            }
        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (IllegalArgumentException e) {
        } catch (InvocationTargetException e) {
        }
        return defaultValue;
    }

    /**
     * Same fallback rules as getMiuiSystemProperty, but it reads through the static
     * getString(String) method of android.os.Build. That method takes no default, so empty or
     * "unknown" results fall back to defaultValue here.
     */
    public static String getSystemProperty(String key, String defaultValue) {
        try {
            Method method = Class.forName("android.os.Build").getDeclaredMethod("getString", new Class[]{String.class});
            if (method != null && !method.isAccessible()) {
                method.setAccessible(true);
            }
            String value = (String) method.invoke(null, new Object[]{key});
            if (!TextUtils.isEmpty(value)) {
                boolean isUnknown = "unknown".equals(value);
                if (!isUnknown)
                    defaultValue = value;
            }
        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (IllegalArgumentException e) {
        } catch (InvocationTargetException e) {
        }
        return defaultValue;
    }

    /**
     * Gives 0 when the package is not installed, so 0 cannot be told apart from a real code of 0.
     */
    public static int getVersionCode(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        int versionCode = 0;
        try {
            versionCode = packageManager.getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    /**
     * Gives "" when the package is not installed.
     */
    public static String getVersionName(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        String versionName = "";
        try {
            versionName = packageManager.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    /**
     * Convenience overload that always registers as not exported.
     */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if ((context == null) || (receiver == null) || (filter == null)) {
            return;
        }
        registerReceiver(context, receiver, filter, false);
    }

    /**
     * Null arguments are ignored. When DeviceUtil.isAndroidTiramisu() is true, the flag overload
     * is used with one of the local constants below; otherwise the flagless call is made. Any
     * exception from registration is caught, so a failure leaves the receiver unregistered without
     * notice. Lint is suppressed because the flag is a local int rather than the framework
     * constant.
     */
    @SuppressLint({"WrongConstant"})
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, boolean exported) {
        if ((context == null) || (receiver == null) || (filter == null)) {
            return;
        }
        try {
            if (DeviceUtil.isAndroidTiramisu()) {
                context.registerReceiver(receiver, filter, exported ? RECEIVER_EXPORTED : RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Indicates that the receiver can receive broadcasts from Apps in other packages. *
     *
     * See {@link android.content.Context#registerReceiver(BroadcastReceiver, IntentFilter, String, Handler, int)}.
     */
    private static final int RECEIVER_EXPORTED = 0x2;

    /**
     * Indicates that the receiver cannot receive broadcasts from Apps in other packages.
     *
     * See {@link android.content.Context#registerReceiver(BroadcastReceiver, IntentFilter, String, Handler, int)}.
     */
    private static final int RECEIVER_NOT_EXPORTED = 0x4;
}
