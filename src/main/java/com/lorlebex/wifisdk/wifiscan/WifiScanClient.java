/*
 * Runs a Wi-Fi security scan on a background thread and reports to a WifiScanListener on the main
 * thread through Message codes routed by a Handler. startWifiScan reads connection info, starts a
 * parallel ping sweep of the gateway's /24 subnet, verifies the API key, then runs five checks
 * (authentication type, ARP spoofing, SSL stripping, certificate substitution, DNS spoofing), each
 * reported as a WifiItem flagged 0 or vulnerableFlag. It then waits on the pings, reads the ARP
 * table and the NetworkDiscoveryScanner results into per-IP maps, merges them, and fills
 * manufacturers from an OUI asset table before posting the WifiScanResult. The listener field
 * doubles as the scan-in-progress marker and is cleared when a scan finishes, fails or is
 * cancelled.
 */
package com.lorlebex.wifisdk.wifiscan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.Formatter;
import android.util.Log;
import android.util.Patterns;

import com.lorlebex.wifisdk.Utility;
import com.lorlebex.wifisdk.deviceinfo.DeviceInfo;
import com.lorlebex.wifisdk.service.NetworkDiscoveryScanner;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

public class WifiScanClient {
    /**
     * Library version string; it is public and not final, so callers can read or reassign it.
     */
    public static String version = "2.0.2";

    /**
     * Values of msg.what posted by the worker thread; handleMessage routes each one to a single
     * notify method.
     */
    private static final int MSG_WHAT_SCAN_STARTED = 1;
    private static final int MSG_WHAT_SSID_READY = 2;
    private static final int MSG_WHAT_WIFI_ITEM_DONE = 3;
    private static final int MSG_WHAT_ERROR = 4;
    private static final int MSG_WHAT_SCAN_FINISHED = 5;
    private static final int MSG_WHAT_SCAN_CANCELED = 7;

    /**
     * Error codes carried as msg.obj of an MSG_WHAT_ERROR message and passed unchanged to
     * onScanError; they form a separate number space from the what codes.
     */
    private static final int ERR_WIFI_UNAVAILABLE = 6;
    private static final int ERR_INCORRECT_API_KEY = 8;

    private Context context;
    private WifiManager wifiManager;
    private NetworkDiscoveryScanner discoveryScanner;
    /**
     * Per-IP tables built during a scan: hostnames from ping replies, MACs from the ARP table, and
     * the merged DeviceInfo records. Nothing in this class clears them, so entries from an earlier
     * scan on the same client carry over into the next result.
     */
    private HashMap<String, String> hostnameByIp = new HashMap<>();
    private HashMap<String, String> macByIp = new HashMap<>();
    private HashMap<String, DeviceInfo> devicesByIp = new HashMap<>();
    /**
     * Non-null while a scan runs; startWifiScan treats a non-null value as a scan in progress, and
     * the finish, error and cancel notifications reset it to null.
     */
    private WifiScanListener listener;

    /**
     * Value each check returns for a vulnerable finding; otherwise a check returns 0.
     */
    int vulnerableFlag = 1;

    /**
     * Count of WifiItems reported so far; reset by the worker thread and incremented only in the
     * main-thread handler.
     */
    int scanProgress = 0;
    /**
     * Set by cancelScan or by a startWifiScan call made while a scan runs, and cleared when a scan
     * starts; the worker looks at it only once, after the five checks.
     */
    private Boolean cancelled = false;

    private String ssid = "";
    private String localIp = "";

    private String deviceModel = "";
    private String deviceManufacturer = "";

    /**
     * Keys are the first six characters of each oui.txt line and lookups use six uppercase hex
     * digits of a MAC; the table is loaded on first use and kept for the client's life.
     */
    Hashtable ouiTable = new Hashtable<String, String>();

    /**
     * Registered at most once per client by getDeviceWifiInfo; nothing in this class unregisters
     * it.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    // native ARP scanner behind arpScan(). Where the library is absent the client still works:
    // arpScan() is only called for hosts targeting an API below 33.
    static {
        try {
            System.loadLibrary("arp_scan");
        } catch (UnsatisfiedLinkError e) {
            Log.w("TL", "arp_scan library not available");
        }
    }

    /**
     * Holds only the Context; build() runs the constructor, which requests a system Wi-Fi scan and
     * creates the discovery scanner.
     */
    public static class Builder {
        private Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public WifiScanClient build() {
            return new WifiScanClient(this);
        }
    }

    /**
     * Only raises the flag. The worker notices it after the five checks, so a cancel during
     * neighbour discovery still ends with onScanFinished rather than onScanCanceled.
     */
    public void cancelScan() {
        cancelled = true;
    }

    /**
     * Refreshes ssid, localIp and this phone's manufacturer and model from the current connection;
     * called by the constructor and again at the start of each scan. ssid keeps the surrounding
     * double quotes WifiInfo reports, which checkWifiAuth strips.
     */
    public void getDeviceWifiInfo(final Context context) {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        ssid = wifiInfo.getSSID();
        int networkId = wifiInfo.getNetworkId();
        localIp = Formatter.formatIpAddress(wifiInfo.getIpAddress());
        deviceManufacturer = Build.MANUFACTURER;
        deviceModel = Build.MODEL;
        String bssid = wifiInfo.getBSSID();
        // On API 31 and later the SSID may come back empty here. The callback, registered once per
        // client, then overwrites ssid and localIp later, from a binder thread, whenever the Wi-Fi
        // capabilities change.
        if ((ssid == null || ssid.isEmpty()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && networkCallback == null) {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            NetworkRequest networkRequest = builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
            ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {

                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                    WifiInfo info = (WifiInfo) networkCapabilities.getTransportInfo();
                    ssid = info.getSSID();
                    int networkId = info.getNetworkId();
                    localIp = Formatter.formatIpAddress(info.getIpAddress());
                    String bssid = info.getBSSID();
                }
            };

            connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
        }
    }

    /**
     * Connection info is read on the caller's thread; everything else runs on a new thread per
     * call and reaches the listener only through handler messages, in posting order.
     */
    public void startWifiScan(final WifiScanListener listener) {

        getDeviceWifiInfo(context);
        Thread threadScan = new Thread(new Runnable() {
            @Override
            public void run() {
                // A non-null listener means another scan is running: this call cancels that scan,
                // whose listener gets onScanCanceled, and the new listener is never installed. The
                // running worker keeps going, but its later messages find a null listener and are
                // dropped.
                if (WifiScanClient.this.listener != null) {
                    cancelled = true;
                    postMessage(WifiScanClient.this, MSG_WHAT_SCAN_CANCELED, 0);
                    return;
                }
                WifiScanClient.this.listener = listener;
                // Reset before the first message so the handler's progress count for this run
                // starts at one.
                scanProgress = 0;
                cancelled = false;
                postMessage(WifiScanClient.this, MSG_WHAT_SCAN_STARTED, null);

                List<Future<String>> pingTasks;
                if (!Utility.isWifiConnected(context)) {
                    postMessage(WifiScanClient.this, MSG_WHAT_ERROR, ERR_WIFI_UNAVAILABLE);
                    return;
                } else {
                    // The sweep starts before the API key check so its pings run in the background
                    // during the five checks; if verification fails, tasks already submitted still
                    // run to completion.
                    pingTasks = pingSubnet();
                    try {
                        // An exception thrown during verification is reported the same way as a
                        // rejected key.
                        if (!Utility.verifyApiKey(context)) {
                            postMessage(WifiScanClient.this, MSG_WHAT_ERROR, ERR_INCORRECT_API_KEY);
                            return;
                        }
                    } catch (Exception e) {
                        e.getMessage();
                        postMessage(WifiScanClient.this, MSG_WHAT_ERROR, ERR_INCORRECT_API_KEY);
                        return;
                    }
                }

                // Each check below returns 0 or vulnerableFlag, and its WifiItem is posted before
                // the next check starts, so the listener sees progress one item at a time.
                ArrayList<WifiItem> wifiItems = new ArrayList<WifiItem>();
                WifiScanResult scanResult = new WifiScanResult();
                scanResult.setSsid(ssid);
                postMessage(WifiScanClient.this, MSG_WHAT_SSID_READY, ssid);

                int flag = checkWifiAuth();
                WifiItem wifiItem = new WifiItem(WifiItemName.WifiAuth, flag);
                postMessage(WifiScanClient.this, MSG_WHAT_WIFI_ITEM_DONE, wifiItem);
                wifiItems.add(wifiItem);

                flag = checkArpSpoofing();
                wifiItem = new WifiItem(WifiItemName.ARPSpoofing, flag);
                postMessage(WifiScanClient.this, MSG_WHAT_WIFI_ITEM_DONE, wifiItem);
                wifiItems.add(wifiItem);

                flag = checkSslStrip();
                wifiItem = new WifiItem(WifiItemName.SSLStrip, flag);
                postMessage(WifiScanClient.this, MSG_WHAT_WIFI_ITEM_DONE, wifiItem);
                wifiItems.add(wifiItem);

                flag = checkSslSplit();
                wifiItem = new WifiItem(WifiItemName.SSLSplit, flag);
                postMessage(WifiScanClient.this, MSG_WHAT_WIFI_ITEM_DONE, wifiItem);
                wifiItems.add(wifiItem);

                flag = checkDnsSpoofing();
                wifiItem = new WifiItem(WifiItemName.DNSSpoofing, flag);
                postMessage(WifiScanClient.this, MSG_WHAT_WIFI_ITEM_DONE, wifiItem);
                wifiItems.add(wifiItem);

                // Cancellation is checked only here, after all five items have been posted; a
                // cancelled run discards them and never posts a result.
                if (cancelled) {
                    scanProgress = 0;
                    wifiItems.clear();
                    postMessage(WifiScanClient.this, MSG_WHAT_SCAN_CANCELED, 0);
                    return;
                }
                scanResult.setWifiItemList(wifiItems);

                // Order matters: collectNeighbours waits for the pings and fills hostnameByIp and
                // macByIp, registerDevices turns responding IPs into DeviceInfo entries, and the
                // discovery scanner's list is read and the scanner stopped before mergeDevices
                // folds that list in and buildDeviceInfoList fills manufacturers.
                ArrayList<String> addresses = collectNeighbours(pingTasks);
                registerDevices(addresses);
                List<DeviceInfo> deviceInfolist = discoveryScanner.getDeviceInfoList();
                discoveryScanner.stopScanning();
                mergeDevices(deviceInfolist);
                ArrayList<DeviceInfo> deviceInfos = buildDeviceInfoList();
                scanResult.setDeviceInfoList(deviceInfos);

                postMessage(WifiScanClient.this, MSG_WHAT_SCAN_FINISHED, scanResult);
            }
        });
        threadScan.start();
    }

    /**
     * Bound to the main looper, so every listener callback runs on the main thread whichever
     * thread posted; unknown what codes are ignored.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case (MSG_WHAT_SCAN_STARTED):
                    notifyScanStarted();
                    break;
                case (MSG_WHAT_SSID_READY):
                    notifyScanReady((String) msg.obj);
                    break;
                case (MSG_WHAT_WIFI_ITEM_DONE):
                    // Counted here rather than on the worker, so the listener sees 1 through 5 for
                    // one run; the total passed is the number of WifiItemName constants.
                    scanProgress++;
                    notifyScanProgress(scanProgress, WifiItemName.values().length, (WifiItem) msg.obj);
                    break;
                case (MSG_WHAT_SCAN_FINISHED):
                    notifyScanFinished((WifiScanResult) msg.obj);
                    break;
                case (MSG_WHAT_ERROR):
                    notifyScanError((int) msg.obj);
                    break;
                case (MSG_WHAT_SCAN_CANCELED):
                    notifyCanceled();
                    break;
            }
        }
    };


    /**
     * startScan asks the system for fresh scan results, which checkWifiAuth later reads through
     * getScanResults.
     */
    private WifiScanClient(Builder builder) {
        context = builder.context;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiManager.startScan();
        getDeviceWifiInfo(context);
        discoveryScanner = new NetworkDiscoveryScanner(context);
    }

    /**
     * Delivery is asynchronous and in posting order on the main thread; every call in this class
     * passes this client.
     */
    private void postMessage(WifiScanClient client, int what, Object o) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = o;
        client.handler.sendMessage(msg);
    }

    /**
     * The first scan entry whose SSID equals the connected network's and whose capabilities name a
     * known scheme decides the result.
     */
    private int checkWifiAuth() {
        int vulnerableFlag = 0;
        // WifiInfo wraps the SSID in double quotes while ScanResult.SSID has none; stripping them
        // lets the two compare, e.g. "\"Home\"" becomes "Home".
        String defaultSsid = ssid.replace("\"", "");;
        List<ScanResult> scanResultList = wifiManager.getScanResults();
        if (scanResultList != null) {
            for (ScanResult scanResult : scanResultList) {
                if (!defaultSsid.equals(scanResult.SSID)) {
                    continue;
                }
                String capabilities = scanResult.capabilities;
                // WPA2 and WPA3 must be tested first because both strings contain "WPA". Example:
                // "[WPA2-PSK-CCMP][ESS]" gives 0, "[WEP][ESS]" gives vulnerableFlag, and an entry
                // matching neither, such as "[ESS]", is skipped.
                if (capabilities.contains("WPA2") || capabilities.contains("WPA3")) {
                    return vulnerableFlag;
                } else if (capabilities.contains("OPEN") || capabilities.contains("WPA") || capabilities.contains("WEP")) {
                    return vulnerableFlag = this.vulnerableFlag;
                }
            }
        }
        // Reached when no entry decided, including a null or empty list or the connected SSID not
        // appearing in it; the network then counts as vulnerable.
        return vulnerableFlag = this.vulnerableFlag;
    }

    private native String arpScan();
    /**
     * Finds the gateway's entry in the ARP table and flags the network when that entry's MAC
     * differs from the access point's BSSID. Wi-Fi off, no connection or no ARP data all give 0.
     */
    private int checkArpSpoofing() {
        int vulnerableFlag = 0;
        String gatewayIP;
        String hostIP;

        String defaultBssid;

        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            gatewayIP = Formatter.formatIpAddress(dhcpInfo.gateway);

            // A network id of -1 means no configured network is connected, and the check reports
            // not vulnerable.
            if (wifiInfo != null && wifiInfo.getNetworkId() != -1) {
                defaultBssid = wifiInfo.getBSSID();
                hostIP = Formatter.formatIpAddress(wifiInfo.getIpAddress());
            }else {
                return vulnerableFlag;
            }

            // With the placeholder BSSID there is nothing to compare the gateway MAC against, so
            // the check stops with 0.
            if (defaultBssid.contains("02:00:00:00:00:00")) {
                return vulnerableFlag;
            }

            BufferedReader bufferedReader = null;
            // Below API 29 /proc/net/arp is read; otherwise the native arpScan() result is used,
            // and only for apps targeting below API 33, else the string stays empty and the check
            // returns 0.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                try {
                    String line;
                    String lineSplit[];
                    String ipAddress;
                    String macAddress;
                    bufferedReader = new BufferedReader(new FileReader("/proc/net/arp"));
                    while ((line = bufferedReader.readLine()) != null) {
                        // Columns are separated by runs of spaces: field 0 is the IP and field 3
                        // the hardware address. The header line has "IP" in field 0, so it never
                        // matches the gateway.
                        lineSplit = line.split(" +");
                        if ((lineSplit == null) || (lineSplit.length < 4)) {
                            continue;
                        }
                        ipAddress = lineSplit[0];
                        macAddress = lineSplit[3];
                        // Only the first entry matching the gateway decides: a MAC equal to the
                        // BSSID, or a gateway address equal to this host's, ends the check as
                        // safe; any other MAC flags it. matches() treats gatewayIP as a regular
                        // expression.
                        if (ipAddress.matches(gatewayIP)) {
                            if (macAddress.equals(defaultBssid) || ipAddress.matches(hostIP)) {
                                break;
                            }
                            return vulnerableFlag = this.vulnerableFlag;
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.getLocalizedMessage();
                } catch (IOException e) {
                    e.getLocalizedMessage();
                } finally {
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (IOException exception) {
                            exception.getLocalizedMessage();
                        }
                    }
                }
            } else {
                String arpResult = "";
                if (context.getApplicationInfo().targetSdkVersion < 33) {
                    arpResult = arpScan();
                }
                if (!arpResult.isEmpty()) {
                    // The native result lists entries as "ip|mac" joined by "||"; "a|b||c|d"
                    // splits into "a|b" and "c|d".
                    String[] lines = arpResult.split("\\|\\|");
                    for (String line : lines) {
                        String[] hostItem = line.split("\\|");
                        String ipAddress = hostItem[0];
                        String macAddress = hostItem[1];
                        if (ipAddress.matches(gatewayIP)) {
                            if (macAddress.equals(defaultBssid) || ipAddress.matches(hostIP)) {
                                break;
                            }
                            return vulnerableFlag = this.vulnerableFlag;
                        }
                    }
                }
            }
        }
        return vulnerableFlag;
    }
    private int checkSslStrip() {
        int vulnerableFlag = 0;
        try {
            HttpURLConnection con =
                    (HttpURLConnection) new URL("https://www.vendor.example/").openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            con.setInstanceFollowRedirects(false);
            int responseCode = con.getResponseCode();
            if (responseCode >= 300 && responseCode < 400) {
                String location = con.getHeaderField("Location");
                // Header lookup is tried in both casings before the prefix test.
                if (location == null) {
                    location = con.getHeaderField("location");
                }
                if (location.startsWith("http://")) {
                    vulnerableFlag = this.vulnerableFlag;
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }
        return vulnerableFlag;
    }
    /**
     * Opens an HTTPS connection to the same host as checkSslStrip and compares the subject of the
     * presented certificate with the expected domain.
     */
    private int checkSslSplit() {
        int vulnerableFlag = 0;
        try {
            HttpsURLConnection urlConnection = (HttpsURLConnection) new URL("https://www.vendor.example/").openConnection();
            urlConnection.connect();
            Certificate[] certs = urlConnection.getServerCertificates();
            boolean x509Found = false;
            // Only the first X.509 certificate in the chain is inspected. Its subject must contain
            // the expected domain or the network is flagged. A connection failure reports not
            // vulnerable, but a handshake that fails on an untrusted certificate is flagged.
            for (Certificate cert :certs) {
                if (cert instanceof X509Certificate) {
                    x509Found = true;
                    String subjectName = ((X509Certificate) cert).getSubjectDN().getName();
                    if (subjectName.contains("vendor.example")) {
                        break;
                    } else {
                        vulnerableFlag = this.vulnerableFlag;
                        break;
                    }
                }
            }
            // a chain without any X.509 certificate counts as vulnerable too
            if (!x509Found) {
                vulnerableFlag = this.vulnerableFlag;
            }
        } catch (SSLHandshakeException e) {
            vulnerableFlag = this.vulnerableFlag;
        } catch (Exception e) {
            e.getMessage();
        }
        return vulnerableFlag;
    }
    /**
     * Resolves five public hostnames in turn and flags the network as soon as one resolves to a
     * private-looking address; names after a hit are not looked up. No hit, or failing lookups,
     * give 0.
     */
    private int checkDnsSpoofing() {
        int vulnerableFlag = 0;
        if (isPrivateAddress("stackoverflow.com")) {
            vulnerableFlag = this.vulnerableFlag;
        } else if (isPrivateAddress("www.google.com")) {
            vulnerableFlag = this.vulnerableFlag;
        } else if (isPrivateAddress("www.bing.com")) {
            vulnerableFlag = this.vulnerableFlag;
        } else if (isPrivateAddress("www.amazon.com")) {
            vulnerableFlag = this.vulnerableFlag;
        } else if (isPrivateAddress("www.twitter.com")) {
            vulnerableFlag = this.vulnerableFlag;
        }
        return vulnerableFlag;
    }

    private boolean isPrivateAddress(final String hostname) {
        try {
            InetAddress address = InetAddress.getByName(hostname);
            String addressIP = address.getHostAddress();
            if (addressIP.startsWith("192.168") || addressIP.startsWith("10.") || addressIP.startsWith("172.16")) {
                return true;
            }
        } catch (Exception e) {
            e.getMessage();
        }
        return false;
    }

    /**
     * Pings the other hosts of the gateway's /24 in parallel and returns their futures without
     * waiting; collectNeighbours later blocks on them. With no WifiManager or Wi-Fi disabled the
     * list is empty.
     */
    private List<Future<String>> pingSubnet() {
        List<Future<String>> pingTasks = new ArrayList<>();
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            DhcpInfo dhcp = wifiManager.getDhcpInfo();
            int prefix = dhcp.gateway & 0x00ffffff;
            int lastIP;
            int subnet=prefix;
            String ipAddress;

            // One thread per address, so all pings run at once; i runs from 0 to 254, so .0 is
            // included, .255 is not, and the gateway itself is skipped.
            final int poolSize = 255;
            ExecutorService pingPool = Executors.newFixedThreadPool(poolSize);
            for (int i = 0; i < 255; i++) {
                lastIP = (i << 24) + subnet;
                try {
                    if (lastIP != dhcp.gateway) {
                        ipAddress = Formatter.formatIpAddress(lastIP);
                        pingTasks.add(pingPool.submit(new PingTask(ipAddress)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    e.getMessage();
                    break;
                }
            }
            // shutdown accepts no new tasks but lets the submitted pings finish, after which the
            // pool's threads end.
            pingPool.shutdown();

        } else {
            Log.w("TL", "WifiManager is null or Wifi is diabled");
        }
        return pingTasks;
    }
    /**
     * Waits for every ping, records responders and their hostnames, runs the discovery scanner,
     * then fills macByIp from the ARP table; returns the IPs that answered a ping.
     */
    private ArrayList<String> collectNeighbours(List<Future<String>> pingTasks) {
        // Loaded once per client; a read failure leaves the table empty, so the next call tries
        // again.
        if (ouiTable.isEmpty()) {
            BufferedReader bufferedReader = null;
            try {
                InputStream is = context.getAssets().open("oui.txt");
                String line;
                String mac;
                String vendor;
                bufferedReader = new BufferedReader(new InputStreamReader(is));
                while ((line = bufferedReader.readLine()) != null) {
                    // Each asset line is a six-character prefix, one separator character, then the
                    // vendor; lines of six characters or fewer are skipped.
                    if (line.length() > 6) {
                        mac = line.substring(0, 6);
                        vendor = line.substring(7);
                        ouiTable.put(mac, vendor);
                    }
                }
                int len = ouiTable.size();
            } catch (IOException e) {
                e.getMessage();
            } finally {
                try {
                    if (bufferedReader != null) {
                        bufferedReader.close();
                    }
                } catch (IOException e) {
                    e.getMessage();
                }
            }
        }

        ArrayList<String> addressesWithResponse = new ArrayList<String>();
        if(wifiManager != null && wifiManager.isWifiEnabled()) {
            addressesWithResponse = new ArrayList<String>();
            for (Future<String> pingTask : pingTasks) {
                try {
                    // get() blocks until that ping ends, so results are taken in submission order,
                    // ascending last octet. A task yields "ip|hostname" when the host answered and
                    // "" when not; a failing task is logged and skipped.
                    String result = pingTask.get();
                    if (result != "") {
                        String hostIP = result.split("\\|")[0];
                        String hostName = result.split("\\|")[1];
                        hostnameByIp.put(hostIP, hostName);
                        addressesWithResponse.add(hostIP);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    e.getMessage();
                } catch (Throwable e) {
                    e.printStackTrace();
                    e.getMessage();
                }
            }
            try {
                // Runs only after every ping has finished; an interrupt returns the responders
                // with no ARP data recorded.
                discoveryScanner.scanDevices();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.w("TL", "InterruptedException: " + e.getMessage());
                return addressesWithResponse;
            }
            BufferedReader bufferedReader = null;
            String arpResult = "";
            // Both branches build space-separated "ip|mac" tokens; the first line of /proc/net/arp
            // is the column header and is skipped.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                try {
                    String line;
                    int i = 0;
                    bufferedReader = new BufferedReader(new FileReader("/proc/net/arp"));
                    while ((line = bufferedReader.readLine()) != null) {
                        i++;
                        if (i == 1) continue;
                        String lineSplit[] = line.split(" +");
                        if ((lineSplit != null) && (lineSplit.length >= 4)) {
                            String ipAddress = lineSplit[0];
                            String macAddress = lineSplit[3];
                            arpResult += ipAddress + "|" + macAddress + " ";
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.getMessage();
                } catch (IOException e) {
                    e.getMessage();
                } finally {
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (IOException exception) {
                            exception.getMessage();
                        }
                    }
                }
            } else {
                // For apps targeting API 33 or higher arpResult stays empty, so no MACs are
                // recorded.
                if (context.getApplicationInfo().targetSdkVersion < 33) {
                    // entries as the lines above write them: "ip|mac", separated by spaces
                    arpResult = arpScan().replace("||", " ");
                }
                if (arpResult.isEmpty()) {
                    arpResult = "";
                }
            }

            int len0 = arpResult.split(" ").length;
            int len = addressesWithResponse.size();
            addressesWithResponse.toString();
            ArrayList<String> arpEntries = new ArrayList<String>();
            if (arpResult != "") {
                arpEntries = new ArrayList<String>();
                if (!arpResult.isEmpty()) {
                    String[] lines = arpResult.split(" ");
                    for (String line : lines) {
                        arpEntries.add(line);
                    }
                    // This phone's own address and MAC are added because the ARP table lists only
                    // other hosts, but only when at least one entry was found.
                    arpEntries.add(localIp + "|" + wifiManager.getConnectionInfo().getMacAddress());
                    // Order comes from AddressComparator; since macByIp is a map, order only
                    // decides which MAC wins when an IP appears twice, namely the later one.
                    Collections.sort(arpEntries, new AddressComparator());
                    arpEntries.toString();
                } else {
                    arpEntries.toString();
                }
            }

            if (!arpEntries.isEmpty()) {
                for (String e : arpEntries) {
                    // Tokens without a "|" carry no MAC and are skipped.
                    if (e.split("\\|").length > 1) {
                        String hostIP = e.split("\\|")[0];
                        String macAddress = e.split("\\|")[1];
                        macByIp.put(hostIP, macAddress);
                    }
                }
            }
        }
        return addressesWithResponse;
    }

    /**
     * Creates one DeviceInfo per responding IP, replacing any earlier record for that address; the
     * MAC is null when the IP had no ARP entry.
     */
    private void registerDevices(ArrayList<String> devices) {
        for (String hostIp : devices) {
            String hostName = hostnameByIp.get(hostIp);
            String macAddress = macByIp.get(hostIp);
            if (hostName != null) {
                // A hostname of "unknown" followed by twelve characters is read as a MAC written
                // without separators, used only when the ARP table gave none:
                // "unknownaabbccddeeff" becomes "AA:BB:CC:DD:EE:FF".
                if (hostName.startsWith("unknown") && hostName.length() == 19 && (macAddress == null || macAddress.isEmpty())) {
                    // replaceAll appends a colon after every pair of characters, and the next line
                    // trims the trailing one.
                    macAddress = hostName.substring(7).replaceAll("..", "$0:");
                    macAddress = macAddress.substring(0, macAddress.length() - 1).toUpperCase();
                }
            }

            DeviceInfo device = new DeviceInfo(hostIp,macAddress,"unknown", hostName);
            device.printDevice();
            devicesByIp.put(hostIp, device);
        }
    }

    /**
     * Folds the discovery scanner's devices into devicesByIp by IP. Discovered values are compared
     * with "Unknown", existing ones with "unknown". A known discovered name always replaces the
     * ping hostname; MAC and manufacturer are filled only where the existing record has "unknown".
     * IPs seen only by discovery are added as they are.
     */
    private void mergeDevices(List<DeviceInfo> deviceInfoList) {
        for (DeviceInfo snifferDevice : deviceInfoList) {
            String sniffedHost = snifferDevice.getIpAddress();
            String sniffedMac = snifferDevice.getMacAddress();
            String sniffedName = snifferDevice.getName();
            String sniffedManufacturer = snifferDevice.getManufacturer();

            if (devicesByIp.containsKey(sniffedHost)) {
                snifferDevice.getIpAddress();
                snifferDevice.getManufacturer();
                DeviceInfo existingDevice = devicesByIp.get(sniffedHost);
                if (!"Unknown".equals(sniffedMac) && "unknown".equals(existingDevice.getMacAddress())) {
                    existingDevice.setMacAddress(sniffedMac);
                }
                if (!"Unknown".equals(sniffedName)) {
                    existingDevice.getName();
                    existingDevice.setName(sniffedName);
                }
                if (!"Unknown".equals(sniffedManufacturer) && "unknown".equals(existingDevice.getManufacturer())) {
                    existingDevice.setManufacturer(sniffedManufacturer);
                }

                devicesByIp.put(sniffedHost, existingDevice);
            } else {
                devicesByIp.put(sniffedHost, snifferDevice);
            }
        }
    }

    /**
     * Turns devicesByIp into a list, filling the manufacturer in three steps of falling priority;
     * list order follows HashMap iteration, not address order.
     */
    private ArrayList<DeviceInfo> buildDeviceInfoList() {
        ArrayList<DeviceInfo> deviceInfoList = new ArrayList<>();

        for (Map.Entry<String, DeviceInfo> deviceEntry : devicesByIp.entrySet()) {
            DeviceInfo deviceInfo = deviceEntry.getValue();
            String ipAddress = deviceInfo.getIpAddress();
            String macAddress = deviceInfo.getMacAddress();
            String deviceName = deviceInfo.getName();
            String manufacturer = deviceInfo.getManufacturer();

            // Step one: OUI lookup from the MAC's first three octets, e.g. "aa:bb:cc:11:22:33"
            // gives key "AABBCC"; a miss gives "unknown".
            if(!"unknown".equals(macAddress) && "unknown".equals(manufacturer)) {
                macAddress = macAddress.replace(":", "");
                macAddress = macAddress.substring(0, 6).toUpperCase();
                try {
                    manufacturer = (String) ouiTable.get(macAddress);
                    if (manufacturer == null) manufacturer = "unknown";
                } catch (Exception e) {
                }
                // A record whose IP is not a dotted IPv4 address, or is this phone's own IP, takes
                // the phone's Build manufacturer and model instead.
                if (!Patterns.IP_ADDRESS.matcher(ipAddress).matches() || ipAddress.equals(localIp)) {
                    manufacturer = deviceManufacturer;
                    deviceName = deviceModel;
                    deviceInfo.setName(deviceName);
                }
                deviceInfo.setManufacturer(manufacturer);
            }

            // Step two: a name containing a space lends its first word, e.g. "Living Room TV"
            // gives "Living".
            if("unknown".equals(manufacturer) && !"unknown".equals(deviceName) && (deviceName.contains(" "))) {
                manufacturer = deviceName.split(" ")[0];
                deviceInfo.setManufacturer(manufacturer);
            }

            // Step three: a name containing any of the four substrings below, ignoring case, is
            // given the fixed manufacturer string; "mac" also matches inside longer words.
            if ("unknown".equals(manufacturer) && !"unknown".equals(deviceName)) {
                deviceName = deviceName.toLowerCase();
                if (deviceName.contains("apple") || deviceName.contains("mac") ||
                        deviceName.contains("iphone") || deviceName.contains("ipad")) {
                    deviceInfo.setManufacturer("Apple, Inc.");
                }
            }
            deviceInfoList.add(deviceInfo);
        }
        for (DeviceInfo device :deviceInfoList) {
            device.printDevice();
        }
        return deviceInfoList;
    }

    /**
     * Callable run on the ping pool for one address; returns "ip|hostname" when the host is
     * reachable and "" otherwise, including on any exception.
     */
    final class PingTask implements Callable
    {
        private final String ipAddress;

        public PingTask(String ipAddress) {
            this.ipAddress = ipAddress;
        }

        @Override
        public Object call() throws Exception {
            String result = "";
            try {
                // For an IP literal getByName only parses the text, so no DNS query is made here.
                InetAddress pingAddress = InetAddress.getByName(ipAddress);
                if (!Thread.currentThread().isInterrupted()) {
                    // The system ping's output is read to the end, which waits for the process;
                    // its lines are not used, and reachability is decided by isReachable below.
                    String pingCommand = "ping " + ipAddress + " -c 3 -t 500";
                    Process shellProcess = Runtime.getRuntime().exec(pingCommand);
                    BufferedReader cmdReader = new BufferedReader(new InputStreamReader(shellProcess.getInputStream()));

                    String pingOutputLine = null;
                    String timeOutToken = "time=";
                    int timeOutIndex = -1;
                    while ((pingOutputLine = cmdReader.readLine()) != null) {
                        if (pingOutputLine.length() > 0 && (timeOutIndex = pingOutputLine.indexOf(timeOutToken)) > 0) {
                        }
                    }

                    // Two-second limit. A reachable host gets the first label of its
                    // reverse-resolved name, e.g. "printer.lan" gives "printer", or "unknown" when
                    // the lookup only returns the IP.
                    if (pingAddress.isReachable(2000)) {
                        String canonicalHostName = InetAddress.getByName(ipAddress).getCanonicalHostName();
                        String hostname = "unknown";
                        if (canonicalHostName != null && !canonicalHostName.isEmpty() && !canonicalHostName.equals (ipAddress)) {
                            hostname = canonicalHostName.split("\\.")[0];
                        }
                        result = ipAddress + "|" + hostname;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                e.getMessage();
            }
            return result;
        }
    }

    /**
     * Each notify method runs on the main thread from handleMessage and does nothing when no
     * listener is set.
     */
    private void notifyScanStarted() {
        if (listener != null) {
            listener.onScanStarted();
        }
    }

    private void notifyScanReady(String ssid) {
        if (listener != null) {
            listener.onScanReady(ssid);
        }
    }

    /**
     * Clearing the listener marks the scan as over, so the next startWifiScan runs instead of
     * cancelling.
     */
    private void notifyScanFinished(WifiScanResult result) {
        if (listener != null) {
            listener.onScanFinished(result);
        }
        listener = null;
    }

    /**
     * Also reached for the early Wi-Fi and API key failures; clearing the listener lets a new scan
     * start.
     */
    private void notifyScanError(int errorCode) {
        if (listener != null) {
            listener.onScanError(errorCode);
        }
        listener = null;
    }

    // next WifiItem is done
    private void notifyScanProgress(int progress, int total, WifiItem wifiItem) {
        if (listener != null) {
            listener.onScanProgress(progress, total, wifiItem);
        }
    }

    /**
     * Fires only when the cancelled flag is set and a listener is present, then clears it; a
     * second cancel message from the same run finds no listener and does nothing.
     */
    private void notifyCanceled() {
        if (cancelled) {
            if (listener != null) {
                listener.onScanCanceled();
                listener = null;
            }
        }
    }
}
