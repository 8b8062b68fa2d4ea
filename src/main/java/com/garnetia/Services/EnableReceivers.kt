/*
 * Keeps a set of system broadcast receivers registered for as long as this started service lives,
 * and lets in-process code request the panic notification. onCreate registers a local listener,
 * then receivers for screen on/off, battery low/okay, power connected and Wi-Fi supplicant
 * connection changes, and onDestroy unregisters them all. Registration and unregistration errors
 * are swallowed, so one failed receiver does not stop the others. A local broadcast with action
 * RECEIVERS_RECEIVER and START_NOTIFICATION set to true either queues PanicButtonWorker or
 * promotes the service to the foreground.
 */
package com.garnetia.Services

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.garnetia.BroadcastReceivers.BatteryLevelReceiver
import com.garnetia.BroadcastReceivers.PowerReceiver
import com.garnetia.BroadcastReceivers.ScreenReceiver
import com.garnetia.BroadcastReceivers.WifiSwitchTrackerReceiver
import com.garnetia.Utils.checkVersion
import com.garnetia.Utils.panicButtonNotification
import com.garnetia.Utils.PANIC_NOTIFICATION_ID

public class EnableReceivers : Service() {

    private var listener : BroadcastReceiver? = null
    /**
     * Receiver instances are created once per service instance, so onDestroy unregisters the same
     * objects that were registered.
     */
    private val screenReceiver = ScreenReceiver()
    private val batteryLevelReceiver = BatteryLevelReceiver()
    private val powerReceiver = PowerReceiver()
    private val wifiSwitchTrackerReceiver = WifiSwitchTrackerReceiver()

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {

        registerLocalBroadcastReceiver()
        enableReceivers()
        super.onCreate()
    }

    private fun enableReceivers(){

        //screen receiver
        val screenFilter = IntentFilter(Intent.ACTION_SCREEN_ON).apply { addAction(Intent.ACTION_SCREEN_OFF) }
        // Failures are ignored so the remaining receivers still get registered; a failed one is
        // simply not active.
        try {
            // The three-argument overload passes RECEIVER_EXPORTED so the receiver can get
            // broadcasts from outside this app.
            if (checkVersion(Build.VERSION_CODES.O)) {registerReceiver(screenReceiver, screenFilter, Context.RECEIVER_EXPORTED)}
            else {registerReceiver(screenReceiver, screenFilter)}
        } catch (e: Exception){}

        //battery low reciever
        val batteryFilter = IntentFilter(Intent.ACTION_BATTERY_LOW).apply { addAction(Intent.ACTION_BATTERY_OKAY)
            addAction("android.intent.action.ACTION_BATTERY_LOW")
            addAction("android.intent.action.ACTION_BATTERY_OKAY")}

        try {
            if (checkVersion(Build.VERSION_CODES.TIRAMISU)) {registerReceiver(batteryLevelReceiver, batteryFilter, Context.RECEIVER_EXPORTED)}
            else {registerReceiver(batteryLevelReceiver, batteryFilter)}
        } catch (e: Exception){}

        //power receiver
        val powerFilter = IntentFilter(Intent.ACTION_POWER_CONNECTED)
        try {
            if (checkVersion(Build.VERSION_CODES.TIRAMISU)) {registerReceiver(powerReceiver, powerFilter, Context.RECEIVER_EXPORTED)}
            else {registerReceiver(powerReceiver, powerFilter)}
        } catch (e: Exception){}

        //Wifi state receiver
        @Suppress("DEPRECATION")
        val wifiFilter = IntentFilter(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)
        try {
            if (checkVersion(Build.VERSION_CODES.TIRAMISU)) {registerReceiver(wifiSwitchTrackerReceiver, wifiFilter, Context.RECEIVER_EXPORTED)}
            else {registerReceiver(wifiSwitchTrackerReceiver, wifiFilter)}
        } catch (e : Throwable){}
    }

    @Suppress("DEPRECATION")
    private fun registerLocalBroadcastReceiver(){
        val mgr = LocalBroadcastManager.getInstance(applicationContext)
        // Kept in a field so onDestroy can unregister this exact instance.
        listener = object : BroadcastReceiver() {

            override fun onReceive(context: Context, intent: Intent?) {

                // A null intent is ignored.
                intent ?: return

                // A missing extra defaults to false, so senders must put START_NOTIFICATION = true
                // explicitly.
                if (intent.getBooleanExtra(START_NOTIFICATION, false)){
                    if (checkVersion(Build.VERSION_CODES.TIRAMISU)){
                        val fetchRequest = OneTimeWorkRequest.Builder(PanicButtonWorker::class.java).build()
                        WorkManager.getInstance(context).enqueue(fetchRequest)
                    }else { startForeground(PANIC_NOTIFICATION_ID, panicButtonNotification(this@EnableReceivers)) }
                }
            }
        }
        // Registered with LocalBroadcastManager, so it only gets broadcasts sent through that
        // manager inside this process with action RECEIVERS_RECEIVER.
        mgr.registerReceiver(
            listener as BroadcastReceiver,
            IntentFilter(RECEIVERS_RECEIVER)
        )
    }

    override fun onDestroy() {
        // Unregistering a receiver that was never registered throws, and since registration may
        // have failed silently, each call is guarded on its own.
        try { unregisterReceiver(screenReceiver) } catch (e: Throwable){}
        try { unregisterReceiver(batteryLevelReceiver) } catch (e: Throwable){}
        try { unregisterReceiver(powerReceiver) } catch (e: Throwable){}
        try { unregisterReceiver(wifiSwitchTrackerReceiver) } catch (e: Throwable){}
        listener?.let { LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(it) }
        super.onDestroy()
    }

    companion object {
        /**
         * Extra key read by the local listener; its value must be true to trigger the notification
         * path.
         */
        public const val START_NOTIFICATION = "START_NOTIFICATION"
        /**
         * Action that the local listener is filtered on.
         */
        public const val RECEIVERS_RECEIVER = "RECEIVERS_RECEIVER"
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Nothing is read from the intent, and receivers are set up only once in onCreate, so
        // repeated start commands do not register them again.
        return START_STICKY
    }
}
