/*
 * Joins the SSIDs from a finished Wi-Fi scan into one comma-separated string and sends it, with
 * the user's email, to the "nearWifi" Firebase callable function. It then unregisters itself, so
 * each registration reports only one scan.
 */
package com.garnetia.BroadcastReceivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager

import com.google.firebase.functions.FirebaseFunctions
import com.garnetia.Utils.getEmail

class WifiReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if(context != null && intent != null && intent.action == WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            var wifi = ""
            @Suppress("DEPRECATION")
            wifiManager.scanResults.forEach {
                @Suppress("DEPRECATION")
                wifi = addWifi(wifi, it.SSID)
            }
            val data = hashMapOf(
                "email" to context.getEmail(),
                "nearWifi" to wifi
            )
            FirebaseFunctions.getInstance().getHttpsCallable("nearWifi").call(data)
            context.unregisterReceiver(this)
        }
    }

    /**
     * Adds ", " only after the first name: addWifi("", "A") gives "A", then addWifi("A", "B")
     * gives "A, B".
     */
    private fun addWifi(addedWifi: String, wifiToAdd: String): String {
        return if(addedWifi != "") "$addedWifi, $wifiToAdd" else wifiToAdd
    }
}
