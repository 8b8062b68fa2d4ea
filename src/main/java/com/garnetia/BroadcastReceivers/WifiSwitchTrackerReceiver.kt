/*
 * Reacts when a Wi-Fi network with internet becomes available. onReceive requests such a network
 * and passes networkCallback, and networkRegistered guards that request. When onAvailable fires,
 * subscribed users with auto-enable on get a delayed scan through WifiScanClient, plus a
 * WifiReceiver registration. The finished result is serialized to JSON and offered through an
 * autoscan notification that opens AutoWifiScanResultActivity. All other users get a manual-scan
 * notification instead. Every branch acts only when getshowGetStartedFlag() returns 2, and
 * isScanning stops a second scan from starting while one is pending or running.
 */
package com.garnetia.BroadcastReceivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import com.google.gson.Gson
import com.garnetia.HammerApp
import com.garnetia.R
import com.garnetia.Utils.autoscanwifiNotifications
import com.garnetia.Utils.checkVersion
import com.garnetia.Utils.isSubscribed
import com.garnetia.Utils.manualscanwifiNotifications
import com.garnetia.autowifiscanresults.AutoWifiScanResultActivity
import com.garnetia.db.DBUtil
import com.lorlebex.wifisdk.wifiscan.WifiItem
import com.lorlebex.wifisdk.wifiscan.WifiScanClient
import com.lorlebex.wifisdk.wifiscan.WifiScanListener
import com.lorlebex.wifisdk.wifiscan.WifiScanResult

class WifiSwitchTrackerReceiver : BroadcastReceiver() {

    /**
     * Set true in onAvailable and never set back to false; while it is still false, each onReceive
     * calls requestNetwork again.
     */
    private var networkRegistered: Boolean = false

    lateinit var connec: ConnectivityManager
    /**
     * True from the moment a scan is scheduled until the listener reports an error, cancel,
     * interrupt or finish; repeated onAvailable calls are ignored in the meantime.
     */
    var isScanning = false

    /**
     * Every context here comes from HammerApp.applicationContext(), since the callback is not
     * handed the receiver's context.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        // network is available for use
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            networkRegistered = true
            if (HammerApp.applicationContext().isSubscribed()) {
                val isEnabledFromSettings = DBUtil.getIsAutoEnableActive()
                if (isEnabledFromSettings) {
                    // Any value other than 2 makes this network event do nothing.
                    if (DBUtil.getshowGetStartedFlag() == 2) {
                        // isScanning is set before the 7000 ms delay, so a second onAvailable
                        // within those seven seconds also starts nothing.
                        if (!isScanning) {
                            isScanning = true
                            // Posting to the main looper runs the delayed block on the main
                            // thread, 7000 ms after onAvailable.
                            Handler(Looper.getMainLooper()).postDelayed(
                                {
                                    // Building the client starts a Wi-Fi scan; WifiReceiver reports its results.
                                    registerWifiReceiver(HammerApp.applicationContext())
                                    WifiScanClient.Builder(HammerApp.applicationContext())
                                        .build().startWifiScan(object : WifiScanListener() {
                                            // Start, ready and progress events are ignored; only
                                            // the terminal events below change state.
                                            override fun onScanStarted() {
                                            }

                                            // Error, cancel and interrupt only clear isScanning so
                                            // that the next onAvailable can scan again; no
                                            // notification is shown.
                                            override fun onScanError(errCode: Int) {
                                                isScanning = false
                                            }

                                            override fun onScanCanceled() {
                                                isScanning = false
                                            }

                                            override fun onScanReady(curSsid: String) {

                                            }

                                            override fun onScanProgress(
                                                curr: Int,
                                                total: Int,
                                                wifiItem: WifiItem
                                            ) {
                                            }

                                            override fun onScanInterrupt() {
                                                isScanning = false
                                            }

                                            // Clears isScanning first, then serializes the whole
                                            // WifiScanResult with Gson so that it travels as a
                                            // String extra under the "wifiScanResult" key.
                                            override fun onScanFinished(wifiScanResult: WifiScanResult) {
                                                isScanning = false
                                                val mContext: Context = HammerApp.applicationContext()
                                                val intent = Intent(
                                                    HammerApp.applicationContext(),
                                                    AutoWifiScanResultActivity::class.java
                                                )
                                                val wifiScanResultString =
                                                    Gson().toJson(wifiScanResult)
                                                intent.putExtra(
                                                    "wifiScanResult",
                                                    wifiScanResultString
                                                )

                                                val title: String =
                                                    HammerApp.applicationContext()
                                                        .getString(R.string.new_network_detected)


                                                val message: String =
                                                    HammerApp.applicationContext()
                                                        .getString(R.string.hammer_is_scanning_for_potential_risks_tap_to_view_results)

                                                val actionText: String =
                                                    HammerApp.applicationContext().getString(R.string.view_now)


                                                // Hands over the result intent together with the
                                                // title, the message and the view-now action text.
                                                mContext.autoscanwifiNotifications(
                                                    intent,
                                                    title,
                                                    message,
                                                    actionText
                                                )


                                            }
                                        })
                                },
                                7000
                            )
                        }
                    }
                } else {
                    // Subscribed but auto-enable is off: instead of scanning, the user is prompted
                    // to run a manual scan.
                    if (DBUtil.getshowGetStartedFlag() == 2) {

                        val mContext: Context = HammerApp.applicationContext()

                        val title: String =
                            HammerApp.applicationContext()
                                .getString(R.string.mnaualscannotificationtitle)

                        val message: String =
                            HammerApp.applicationContext()
                                .getString(R.string.manualscannotificationdetails)

                        mContext.manualscanwifiNotifications(
                            title,
                            message
                        )
                    }

                }
            } else if (DBUtil.getshowGetStartedFlag() == 2) {

                // Unsubscribed users land here and get the same manual-scan prompt as the
                // auto-enable-off case.
                val mContext: Context = HammerApp.applicationContext()

                val title: String =
                    HammerApp.applicationContext().getString(R.string.mnaualscannotificationtitle)

                val message: String =
                    HammerApp.applicationContext()
                        .getString(R.string.manualscannotificationdetails)

                mContext.manualscanwifiNotifications(
                    title,
                    message
                )
            }
        }

        // Only forwards to the superclass; capability changes trigger no work.
        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            super.onCapabilitiesChanged(network, networkCapabilities)
        }
    }

    /**
     * Each call registers a fresh WifiReceiver, which unregisters itself after one scan-results
     * broadcast. When checkVersion(TIRAMISU) passes, the RECEIVER_NOT_EXPORTED flag keeps other
     * apps' broadcasts out; otherwise the overload without flags is used.
     */
    private fun registerWifiReceiver(context: Context) {
        val filter = IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        if (checkVersion(Build.VERSION_CODES.TIRAMISU)) {
            context.registerReceiver(WifiReceiver(), filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(WifiReceiver(), filter)
        }
    }

    /**
     * Each broadcast builds a request for a Wi-Fi network with internet capability and registers
     * networkCallback for it; the callback, not this method, does the scanning and notifying.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        val networkRequest = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build()
        val connectivityManager = context?.getSystemService(ConnectivityManager::class.java) as ConnectivityManager
        // Any exception from requestNetwork is caught and dropped; networkRegistered then stays
        // false, so the next broadcast requests again.
        try {
            // request the network only while the callback is not registered yet
            if (!networkRegistered) {
                connectivityManager.requestNetwork(networkRequest, networkCallback)
            }

        } catch (e: Exception) {

        }
    }

}
