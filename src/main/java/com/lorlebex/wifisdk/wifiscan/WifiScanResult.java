package com.lorlebex.wifisdk.wifiscan;

import com.lorlebex.wifisdk.deviceinfo.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Everything a finished scan found: the network's SSID, the result of each security check and the
 * devices seen on the network. Plain fields, so the result travels as Gson JSON.
 */
public class WifiScanResult {
    private String ssid = "";
    private ArrayList<WifiItem> wifiItemList = new ArrayList<>();
    private ArrayList<DeviceInfo> deviceInfoList = new ArrayList<>();

    public WifiScanResult() {
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public List<WifiItem> getWifiItemList() {
        return wifiItemList;
    }

    public void setWifiItemList(ArrayList<WifiItem> wifiItemList) {
        this.wifiItemList = wifiItemList;
    }

    public List<DeviceInfo> getDeviceInfoList() {
        return deviceInfoList;
    }

    public void setDeviceInfoList(ArrayList<DeviceInfo> deviceInfoList) {
        this.deviceInfoList = deviceInfoList;
    }
}
