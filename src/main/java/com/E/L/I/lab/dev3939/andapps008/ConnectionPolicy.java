/*
 * Allows caching and downloading only while the active network reports itself connected, checked
 * through an application context stored by init; both checks run the same test, so isAllowed is
 * just that test.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Caching and downloading are allowed while the device has a network connection.
 * AudioCacheService hands over the context in its onCreate; before that nothing is allowed.
 */
public final class ConnectionPolicy {

    private static Context context = null;

    private ConnectionPolicy() {}

    static void init(Context context) {
        // Keeping the application context stops the static field from holding on to the calling
        // service.
        ConnectionPolicy.context = context.getApplicationContext();
    }

    public static boolean allowsCache() {
        return isConnected();
    }

    public static boolean allowsDownload() {
        return isConnected();
    }

    /** The single gate AudioCacheService uses for downloads and deletes. */
    public static boolean isAllowed() {
        return allowsCache() && allowsDownload();
    }

    private static boolean isConnected() {
        // Before init, without a ConnectivityManager, or with no active network, everything is
        // refused.
        if (context == null) return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = (manager != null ? manager.getActiveNetworkInfo() : null);
        return network != null && network.isConnected();
    }
}
