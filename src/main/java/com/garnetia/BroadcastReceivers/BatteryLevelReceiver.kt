/*
 * Turns the system low and okay battery broadcasts into a repeating CHECK_BATTERY alarm for
 * AlarmReceiver: a low broadcast starts it and an okay broadcast cancels it. Nothing happens while
 * the low-battery SMS setting is off, and in that case an okay broadcast does not cancel an alarm
 * that is already scheduled.
 */
package com.garnetia.BroadcastReceivers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.checkVersion

class BatteryLevelReceiver : BroadcastReceiver() {
    private lateinit var sharedPref: SharedPrefUtils
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) return
        sharedPref = SharedPrefUtils(context)
        if (!sharedPref.getLowBatterySms()) return
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val alarmIntent =
            Intent(context, AlarmReceiver::class.java).apply { putExtra(AlarmReceiver.CHECK_BATTERY, true) }

        // Request code 406 and the AlarmReceiver target match what AlarmReceiver rebuilds, so
        // either class can cancel this alarm.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            406 /* Request code */,
            alarmIntent,
            if (checkVersion(Build.VERSION_CODES.M)) PendingIntent.FLAG_IMMUTABLE else 0
        )

        when (intent?.action) {
            Intent.ACTION_BATTERY_LOW, "android.intent.action.ACTION_BATTERY_LOW" -> {
                val delay = 15 * 60 * 1000L // Delay of 15 minutes
                val repeatTime = 5 * 60 * 1000L // 5 minutes
                // RTC does not wake the device, and setRepeating is inexact on current Android.
                // For a low broadcast at time t, the first check is due near t+900000 ms and then
                // about every 300000 ms.
                alarmManager.setRepeating(
                    AlarmManager.RTC,
                    System.currentTimeMillis() + delay,
                    repeatTime,
                    pendingIntent
                )            }

            Intent.ACTION_BATTERY_OKAY, "android.intent.action.ACTION_BATTERY_OKAY" -> {
                alarmManager.cancel(pendingIntent)
            }
        }
    }
}
