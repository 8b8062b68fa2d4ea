/*
 * Counts screen broadcasts to trigger emergency mode, and clears the two unlock flags when the
 * screen turns on. Each broadcast that carries a context rebuilds SharedPrefUtils. When both panic
 * settings are on and emergency mode is off, it posts one counting step on a new HandlerThread.
 * The first step arms a 2500 ms reset on the main looper, and reaching four counts vibrates the
 * device and calls emergencyOn("1").
 */
package com.garnetia.BroadcastReceivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.emergencyOn
import com.garnetia.Utils.vibrate

class ScreenReceiver : BroadcastReceiver() {

    private lateinit var sharedPref: SharedPrefUtils
    private lateinit var context: Context
    /**
     * Toggles seen in the current window; it lives on the receiver instance and is zeroed only by
     * the delayed main-looper reset.
     */
    private var screenOnOffTimes = 0

    override fun onReceive(context: Context?, intent: Intent?) {
        context ?: return
        this.context = context
        sharedPref = SharedPrefUtils(context)
        initPanicModeListener()
        // The panic count runs before this check, so any delivered action is counted; only
        // ACTION_SCREEN_ON clears the unlock flags.
        if (intent?.action == Intent.ACTION_SCREEN_ON) {
            sharedPref.setIsUnlocked(false)
            sharedPref.setIsFakeShutdownUnlocked(false)
        }
    }

    private fun initPanicModeListener() {
        if (sharedPref.getPanicPowerButton()) {
            if (sharedPref.getPanicButton()) {
                if (!sharedPref.isEmergencyModeOn()) {
                    HandlerThread("panic-button-handler", 1).apply {
                        start()
                    }.run {
                        Handler(looper).post {
                            // counting window of 2.5 seconds starts with the first screen toggle
                            if (screenOnOffTimes == 0) {
                                Handler(Looper.getMainLooper()).postDelayed({
                                    screenOnOffTimes = 0
                                }, 2500)
                            }
                            screenOnOffTimes++
                            if (screenOnOffTimes >= 4) {
                                context.vibrate(1500)
                                context.emergencyOn("1")
                            }
                            // this broadcast is counted, so its thread ends
                            quitSafely()
                        }
                    }
                }
            }
        }
    }
}
