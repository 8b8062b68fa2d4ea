/*
 * Handles activity transition broadcasts from Play services. On entering a vehicle it starts
 * AccelerometerService, but only while the collision detector preference is on. On leaving a
 * vehicle it stops the service. Event codes are turned into names through two lookup maps, and
 * events for every other activity are skipped.
 */
package com.garnetia.BroadcastReceivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import com.garnetia.Services.AccelerometerService
import com.garnetia.Utils.SharedPrefUtils

class ActivityRecognitionReceiver : BroadcastReceiver() {

    private val activityTypeNames: HashMap<Int, String> = HashMap()
    private val transitionTypeNames: HashMap<Int, String> = HashMap()
    private var sharedPref: SharedPrefUtils? = null

    companion object {
        /**
         * Shared by all receiver instances and records the last start or stop this receiver
         * requested.
         */
        var isAccelServiceRegistered = false;
    }


    /**
     * Re-puts the same entries on each call, then looks up; a code not in the table returns null
     * and so fails the IN_VEHICLE check.
     */
    private fun mapActivityType(activityTypeNumber: Int): String? {
        activityTypeNames[DetectedActivity.IN_VEHICLE] = "IN_VEHICLE"
        activityTypeNames[DetectedActivity.ON_BICYCLE] = "ON_BICYCLE"
        activityTypeNames[DetectedActivity.RUNNING] = "RUNNING"
        activityTypeNames[DetectedActivity.STILL] = "STILL"
        activityTypeNames[DetectedActivity.WALKING] = "WALKING"
        activityTypeNames[100] = "UNKNOWN"
        return activityTypeNames[activityTypeNumber]
    }

    private fun mapTransitionType(transitionTypeNumber: Int): String? {
        transitionTypeNames[ActivityTransition.ACTIVITY_TRANSITION_ENTER] = "ACTIVITY_TRANSITION_ENTER"
        transitionTypeNames[ActivityTransition.ACTIVITY_TRANSITION_EXIT] = "ACTIVITY_TRANSITION_EXIT"
        transitionTypeNames[100] = "UNKNOWN"
        return transitionTypeNames[transitionTypeNumber]
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Entering a vehicle starts the crash watch while the collision detector is on; leaving
        // it stops the watch.
        val result = ActivityTransitionResult.extractResult(intent) ?: return
        // Built afresh from the receiving context on each broadcast, which is why the `!!` below
        // cannot see null.
        sharedPref = SharedPrefUtils(context)
        for (event in result.transitionEvents) {
            if (mapActivityType(event.activityType) != "IN_VEHICLE") continue
            // An unmapped transition type yields null, matches neither branch and is ignored.
            when (mapTransitionType(event.transitionType)) {
                "ACTIVITY_TRANSITION_ENTER" -> if (sharedPref!!.getCollisionDetector()) {
                    context.startService(Intent(context, AccelerometerService::class.java))
                    isAccelServiceRegistered = true
                }
                "ACTIVITY_TRANSITION_EXIT" -> {
                    // The stop request is sent regardless of the collision detector setting.
                    context.stopService(Intent(context, AccelerometerService::class.java))
                    isAccelServiceRegistered = false
                }
            }
        }
    }
}
