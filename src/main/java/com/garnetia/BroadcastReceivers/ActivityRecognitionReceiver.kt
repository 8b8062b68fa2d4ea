package com.garnetia.BroadcastReceivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import com.garnetia.Services.AccelerometerService
import com.garnetia.Utils.SharedPrefUtils

class ActivityRecognitionReceiver : BroadcastReceiver() {

    private val map1: HashMap<Int, String> = HashMap()
    private val map2: HashMap<Int, String> = HashMap()
    private var sharedPref: SharedPrefUtils? = null

    companion object {
        /**
         * Companion field: one flag shared by all instances in the process.
         */
        var isAccelServiceRegistered = false;
    }


    /**
     * Entries are rewritten on every call; any type not listed here yields null.
     */
    private fun mapActivityType(activityTypeNumber: Int): String? {
        map1[DetectedActivity.IN_VEHICLE] = "IN_VEHICLE"
        map1[DetectedActivity.ON_BICYCLE] = "ON_BICYCLE"
        map1[DetectedActivity.RUNNING] = "RUNNING"
        map1[DetectedActivity.STILL] = "STILL"
        map1[DetectedActivity.WALKING] = "WALKING"
        map1[100] = "UNKNOWN"
        return map1[activityTypeNumber]
    }

    /**
     * Only 0, 1 and 100 have names; any other value yields null.
     */
    private fun mapTransitionType(transitionTypeNumber: Int): String? {
        map2[0] = "ACTIVITY_TRANSITION_ENTER"
        map2[1] = "ACTIVITY_TRANSITION_EXIT"
        map2[100] = "UNKNOWN"
        return map2[transitionTypeNumber]
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Entering a vehicle starts the crash watch while the collision detector is on; leaving
        // it stops the watch.
        val result = ActivityTransitionResult.extractResult(intent) ?: return
        sharedPref = SharedPrefUtils(context)
        for (event in result.transitionEvents) {
            if (mapActivityType(event.activityType) != "IN_VEHICLE") continue
            when (mapTransitionType(event.transitionType)) {
                "ACTIVITY_TRANSITION_ENTER" -> if (sharedPref!!.getCollisionDetector()) {
                    context.startService(Intent(context, AccelerometerService::class.java))
                    isAccelServiceRegistered = true
                }
                "ACTIVITY_TRANSITION_EXIT" -> {
                    context.stopService(Intent(context, AccelerometerService::class.java))
                    isAccelServiceRegistered = false
                }
            }
        }
    }
}
