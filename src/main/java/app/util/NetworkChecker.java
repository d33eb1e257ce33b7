package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device is connected: to any network, or with wifiOnly to a Wi-Fi network.
 */
public class NetworkChecker {

    public static boolean checkNetwork(Context context, boolean wifiOnly) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        return network != null && network.isConnected()
                && (!wifiOnly || network.getType() == ConnectivityManager.TYPE_WIFI);
    }
}
