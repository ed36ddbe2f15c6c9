package cn.norvavio.moffice.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

/**
 * Answers from the active network of the ConnectivityManager.
 */
public class NetUtil {

    private static NetworkCapabilities getActiveCapabilities(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null || cm.getActiveNetwork() == null) {
            return null;
        }
        return cm.getNetworkCapabilities(cm.getActiveNetwork());
    }

    /**
     * True when there is an active network that can reach the internet.
     */
    public static boolean isUsingNetwork(Context context) {
        NetworkCapabilities caps = getActiveCapabilities(context);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * True when the system has validated internet access on the active network.
     */
    public static boolean isValidNetAccess(Context context) {
        NetworkCapabilities caps = getActiveCapabilities(context);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    public static boolean isWifiConnected(Context context) {
        NetworkCapabilities caps = getActiveCapabilities(context);
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }
}
