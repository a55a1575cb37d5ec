/*
 * Answers network questions from the active network of the connectivity service.
 */
package cn.m4399.operate.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Device {
    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) AlContext.appContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without the service there is no info, which the methods below treat as no network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean noAvailableNetwork() {
        NetworkInfo info = activeNetwork();
        // A network that is present but not connected also counts as unavailable.
        return info == null || !info.isConnected();
    }

    public static boolean networkTypeIsMobile() {
        NetworkInfo info = activeNetwork();
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * "WIFI", "MOBILE" and so on, or "NONE" without a network.
     */
    public static String networkType() {
        NetworkInfo info = activeNetwork();
        // Otherwise the type name that the network info reports.
        return info == null ? "NONE" : info.getTypeName();
    }
}
