/*
 * Reacts to the two boot broadcasts, since scheduled alarms and runtime-registered receivers do
 * not survive a reboot. The locked-boot branch calls dnd(context, false), registers the screen,
 * battery and power receivers and clears the fake-shutdown-unlocked flag. The full boot branch
 * resets stored state flags to false and schedules the alarms again.
 */
package com.garnetia.BroadcastReceivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.checkVersion
import com.garnetia.Utils.dnd
import com.garnetia.Utils.scheduleAlarm
import com.garnetia.Utils.setDailyCheckPermissionsReminder
import com.garnetia.Utils.setDailyFreeAdsViewReminder
import com.garnetia.db.DBUtil

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) return

        val action = intent?.action

        // The locked-boot broadcast arrives before the user unlocks the device; the preference
        // write is wrapped so a failure does not stop the receiver, and the full boot branch
        // clears the same flag again.
        if (intent != null && action != null && action == ("android.intent.action.LOCKED_BOOT_COMPLETED")) {
            dnd(context, false)
            enableReceivers(context)
            try {
                SharedPrefUtils(context).setIsFakeShutdownUnlocked(false)
            } catch (_: Throwable) {
            }
        } else if (intent != null && action != null && action == (Intent.ACTION_BOOT_COMPLETED)) {
            // Reset so states stored before the reboot, such as a recording or the fake shutdown,
            // do not carry over.
            val sharedPref = SharedPrefUtils(context)
            sharedPref.setFakeShutdownState(false)
            sharedPref.setIsVideoRecording(false)
            sharedPref.setIsRearPic(false)
            sharedPref.setIs5Minutes(false)
            sharedPref.setIsUnlocked(false)
            sharedPref.setIsFakeShutdownUnlocked(false)
            setAlarms(context)
        }
    }

    private fun enableReceivers(receiverContext: Context) {
        // A manifest receiver's own context may not register receivers; the application context may.
        val context = receiverContext.applicationContext
        val screenFilter = IntentFilter(Intent.ACTION_SCREEN_ON)
        // Each registration has its own try, so a failure in one still lets the other two
        // register.
        try {
            // From Android 13, a runtime receiver must declare an export flag; NOT_EXPORTED still
            // receives system broadcasts.
            if (checkVersion(Build.VERSION_CODES.TIRAMISU)) {
                context.registerReceiver(
                    ScreenReceiver(),
                    screenFilter, Context.RECEIVER_NOT_EXPORTED
                )
            } else {
                context.registerReceiver(ScreenReceiver(), screenFilter)
            }
        } catch (_: Throwable) {
        }

        // All four action names are registered because BatteryLevelReceiver accepts both spellings
        // of each.
        val batteryFilter = IntentFilter(Intent.ACTION_BATTERY_LOW)
        batteryFilter.addAction(Intent.ACTION_BATTERY_OKAY)
        batteryFilter.addAction("android.intent.action.ACTION_BATTERY_LOW")
        batteryFilter.addAction("android.intent.action.ACTION_BATTERY_OKAY")
        try {
            if (checkVersion(Build.VERSION_CODES.TIRAMISU)) {
                context.registerReceiver(
                    BatteryLevelReceiver(),
                    batteryFilter, Context.RECEIVER_NOT_EXPORTED
                )
            } else {
                context.registerReceiver(BatteryLevelReceiver(), batteryFilter)
            }
        } catch (_: Throwable) {
        }

        val powerFilter = IntentFilter(Intent.ACTION_POWER_CONNECTED)
        try {
            if (checkVersion(Build.VERSION_CODES.TIRAMISU)) {
                context.registerReceiver(
                    PowerReceiver(),
                    powerFilter, Context.RECEIVER_NOT_EXPORTED
                )
            } else {
                context.registerReceiver(PowerReceiver(), powerFilter)
            }
        } catch (_: Throwable) {

        }
    }

    /**
     * Reschedules the four AlarmReceiver keys and the daily permissions reminder; the free-ads
     * reminder is set only when the database flag says it was set before, using its stored time.
     */
    private fun setAlarms(context: Context){
        scheduleAlarm(context, AlarmReceiver.IS_12_HOURS_BEFORE_SUBS_ENDS)
        scheduleAlarm(context, AlarmReceiver.IS_SUBS_ENDED)
        scheduleAlarm(context, AlarmReceiver.IS_FRIDAY_EVENING)
        scheduleAlarm(context, AlarmReceiver.IS_SUNDAY_EVENING)
        setDailyCheckPermissionsReminder(context)
        if (DBUtil.getReminderAlarmFinallySet()) setDailyFreeAdsViewReminder(context, DBUtil.gettimeToAlarm())
    }
}
