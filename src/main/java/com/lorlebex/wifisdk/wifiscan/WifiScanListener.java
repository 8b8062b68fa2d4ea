package com.lorlebex.wifisdk.wifiscan;

/**
 * Callbacks of WifiScanClient.startWifiScan, all on the main thread: started, SSID known, one call
 * per finished check, then finished, or an error (6 = Wi-Fi unavailable, 8 = API key refused) or
 * a cancel.
 */
public abstract class WifiScanListener {
    public abstract void onScanStarted();

    public abstract void onScanReady(String curSsid);

    public abstract void onScanProgress(int curr, int total, WifiItem wifiItem);

    public abstract void onScanFinished(WifiScanResult wifiScanResult);

    public abstract void onScanError(int errCode);

    public abstract void onScanCanceled();

    public abstract void onScanInterrupt();
}
