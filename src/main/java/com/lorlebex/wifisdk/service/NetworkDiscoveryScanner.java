package com.lorlebex.wifisdk.service;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.lorlebex.wifisdk.deviceinfo.DeviceInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Finds the devices of the phone's own Wi-Fi subnet: every address of the /24 network of the
 * phone's Wi-Fi address is probed for reachability, and each one that answers is reported with
 * its reverse-resolved name. MAC and manufacturer are not visible to this probe and stay
 * "Unknown", as does a name that does not resolve.
 */
public class NetworkDiscoveryScanner {
    private static final String UNKNOWN = "Unknown";
    private static final int PROBE_TIMEOUT_MS = 1000;
    private static final int THREADS = 32;

    private final WifiManager wifiManager;
    private final List<DeviceInfo> deviceInfoList = Collections.synchronizedList(new ArrayList<DeviceInfo>());
    private volatile ExecutorService probePool;
    private volatile boolean stopped = false;

    public NetworkDiscoveryScanner(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Probes the subnet and blocks until every probe has answered or timed out. Without a Wi-Fi
     * address nothing is probed.
     */
    public void scanDevices() throws InterruptedException {
        deviceInfoList.clear();
        stopped = false;
        WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo == null ? 0 : wifiInfo.getIpAddress();
        if (ipAddress == 0) return;
        // WifiInfo keeps the address with its first octet in the lowest byte.
        final String prefix = (ipAddress & 0xff) + "." + ((ipAddress >> 8) & 0xff) + "." + ((ipAddress >> 16) & 0xff) + ".";
        final String ownAddress = prefix + ((ipAddress >> 24) & 0xff);
        ExecutorService pool = Executors.newFixedThreadPool(THREADS);
        probePool = pool;
        for (int host = 1; host < 255; host++) {
            final String address = prefix + host;
            if (address.equals(ownAddress)) continue;
            pool.submit(new Runnable() {
                @Override
                public void run() {
                    probe(address);
                }
            });
        }
        pool.shutdown();
        if (!pool.awaitTermination(PROBE_TIMEOUT_MS * 254L / THREADS + 5000, TimeUnit.MILLISECONDS)) {
            pool.shutdownNow();
        }
    }

    private void probe(String address) {
        if (stopped) return;
        try {
            InetAddress inetAddress = InetAddress.getByName(address);
            if (!inetAddress.isReachable(PROBE_TIMEOUT_MS)) return;
            String hostName = inetAddress.getCanonicalHostName();
            String name = hostName == null || hostName.isEmpty() || hostName.equals(address) ? UNKNOWN : hostName;
            deviceInfoList.add(new DeviceInfo(address, UNKNOWN, UNKNOWN, name));
        } catch (Exception e) {
            e.getMessage();
        }
    }

    public List<DeviceInfo> getDeviceInfoList() {
        synchronized (deviceInfoList) {
            return new ArrayList<>(deviceInfoList);
        }
    }

    /** Ends the probes still running; what was found so far stays in the list. */
    public void stopScanning() {
        stopped = true;
        ExecutorService pool = probePool;
        if (pool != null) pool.shutdownNow();
    }
}
