package com.lorlebex.wifisdk.wifiscan;

/**
 * The five security checks of a Wi-Fi scan, in the order WifiScanClient runs them. The number of
 * values is the progress total, so there is one per check.
 */
public enum WifiItemName {
    WifiAuth,
    ARPSpoofing,
    SSLStrip,
    SSLSplit,
    DNSSpoofing
}
