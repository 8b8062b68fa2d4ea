package com.lorlebex.wifisdk.deviceinfo;

import android.util.Log;

/**
 * A device seen on the network. A value that is not known is "unknown" (as WifiScanClient passes
 * it) or "Unknown" (as NetworkDiscoveryScanner reports it); a missing MAC is stored as "unknown".
 */
public class DeviceInfo {
    private String ipAddress;
    private String macAddress;
    private String manufacturer;
    private String name;

    public DeviceInfo(String ipAddress, String macAddress, String manufacturer, String name) {
        this.ipAddress = ipAddress;
        this.macAddress = macAddress == null || macAddress.isEmpty() ? "unknown" : macAddress;
        this.manufacturer = manufacturer;
        this.name = name == null ? "unknown" : name;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void printDevice() {
        Log.d("DeviceInfo", ipAddress + " " + macAddress + " " + manufacturer + " " + name);
    }
}
