/*
 * Reads the ANDROID_ID value from Settings.Secure through the context's content resolver.
 */
package cn.norvavio.moffice.util;

import android.content.Context;
import android.provider.Settings;

public class DeviceIdUtil {

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
