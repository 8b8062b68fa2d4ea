/*
 * Stand-in for the Wi-Fi SDK vendor's licence server, which checks the SDK's API key and can't be had here.
 * As a licence server's stand-in it refuses every key.
 */
package com.lorlebex.wifisdk.licence;

public final class LicenceServer {
    private LicenceServer() {}

    public static boolean verify(String packageName, String apiKey) {
        return false;
    }
}
