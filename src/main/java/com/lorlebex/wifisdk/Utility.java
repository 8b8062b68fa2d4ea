package com.lorlebex.wifisdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.lorlebex.wifisdk.licence.LicenceServer;

/**
 * Helpers of the Wi-Fi SDK: the connection check and the API-key check that gates every scan.
 */
public class Utility {
    /** Manifest meta-data that holds the app's SDK API key. */
    public static final String API_KEY_META_DATA = "com.lorlebex.wifisdk.API_KEY";

    /** True when the active network goes over Wi-Fi. */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return false;
        Network network = connectivityManager.getActiveNetwork();
        if (network == null) return false;
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /**
     * The SDK's licence gate: the app's API key (manifest meta-data) must be accepted by the
     * vendor's licence server. Without a key the scan is refused.
     */
    public static boolean verifyApiKey(Context context) throws Exception {
        ApplicationInfo info = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        String apiKey = info.metaData == null ? null : info.metaData.getString(API_KEY_META_DATA);
        if (apiKey == null || apiKey.isEmpty()) return false;
        return LicenceServer.verify(context.getPackageName(), apiKey);
    }
}
