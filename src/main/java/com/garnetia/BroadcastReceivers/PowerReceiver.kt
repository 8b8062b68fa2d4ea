package com.garnetia.BroadcastReceivers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.garnetia.Utils.checkVersion

/**
 * Charger plugged in: the battery is no longer running out, so the repeating low-battery check
 * that BatteryLevelReceiver armed (AlarmReceiver CHECK_BATTERY, request code 406) is cancelled.
 */
class PowerReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent?.action != Intent.ACTION_POWER_CONNECTED) return
        val alarmIntent =
            Intent(context, AlarmReceiver::class.java).apply { putExtra(AlarmReceiver.CHECK_BATTERY, true) }
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            406,
            alarmIntent,
            if (checkVersion(Build.VERSION_CODES.M)) PendingIntent.FLAG_IMMUTABLE else 0
        )
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pendingIntent)
    }
}
