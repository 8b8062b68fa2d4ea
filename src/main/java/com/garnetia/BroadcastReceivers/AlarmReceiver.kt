/*
 * Handles the app's alarm broadcasts, picking one branch by the first of several boolean extras
 * that is true: retention reminders, subscription warnings and expiry, a weekly ad reminder, a
 * low-battery SMS check, or an accessibility warning after a crash. It loads the stored retention
 * list into a mutable copy, and the 5-minute and Sunday branches may show a notification for its
 * first entry and then drop or reorder that entry. The copy is written back at the end, so an
 * early return leaves the stored list unchanged. Any exception is swallowed and also skips the
 * write-back.
 */
package com.garnetia.BroadcastReceivers

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import com.garnetia.Main.MainActivity
import com.garnetia.Notifications.RetentionNotifications
import com.garnetia.Permission.PermissionActivity
import com.garnetia.R
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.accessibilityDisabledNotifications
import com.garnetia.Utils.checkVersion
import com.garnetia.Utils.firebaseAnalytics
import com.garnetia.Utils.generalNotifications
import com.garnetia.Utils.getBatteryLevel
import com.garnetia.Utils.isAccessibilityEnabled
import com.garnetia.Utils.isUserRegistered
import com.garnetia.Utils.lowBatteryAlertOnSMS
import com.garnetia.Utils.subscriptionNotifications
import com.garnetia.Utils.unsubscribe
import com.garnetia.db.DBUtil

class AlarmReceiver : BroadcastReceiver() {
    /**
     * Assigned at the start of onReceive; pi and isAppOnForeground read it, so calling either
     * before that assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var mContext: Context

    override fun onReceive(context: Context?, intent: Intent?) {
        // With no context nothing is read or saved.
        if (context == null) return
        try {
            mContext = context
            val sharedPref = SharedPrefUtils(context)
            val notifications = ArrayList<RetentionNotifications>()
            // Copied into an ArrayList so the branches below can remove and insert entries before
            // the list is saved again.
            notifications.addAll(sharedPref.getRetentionNotifications())
            // 5 minutes after the app was closed
            if (intent != null && intent.getBooleanExtra(IS_5_MINUTES_AFTER_APP_CLOSED, false)) {
                // Returning here also skips the save, so the stored list stays as it was while the
                // app is in front.
                if (isAppOnForeground()) return
                // Only the head of the list is considered; an empty list gives null and falls to
                // the else branch, which shows nothing.
                when (notifications.firstOrNull()) {
                    RetentionNotifications.NOTIFICATION_REGISTER -> {
                        context.generalNotifications(pi("OPEN_SIGN_UP"))
                    }

                    // This entry, like REGISTER, is not removed, so it stays at the head of the
                    // saved list and is picked again on the next 5-minute firing.
                    RetentionNotifications.NOTIFICATION_ADDED_VALUE -> {
                        context.generalNotifications(pi())
                    }

                    RetentionNotifications.NOTIFICATION_PERMISSIONS_TUTORIAL -> {
                        context.generalNotifications(pi("OPEN_PERMISSIONS_VIDEO"))
                        // Moves the tutorial from first to second place, so the next firing shows
                        // what was second: [TUTORIAL, X, Y] becomes [X, TUTORIAL, Y].
                        notifications.remove(RetentionNotifications.NOTIFICATION_PERMISSIONS_TUTORIAL)
                        notifications.add(1, RetentionNotifications.NOTIFICATION_PERMISSIONS_TUTORIAL)
                    }

                    else -> null
                }
            } else if (intent != null && intent.getBooleanExtra(
                    IS_12_HOURS_BEFORE_SUBS_ENDS,
                    false
                )
            ) {
                // Both subscription branches act only while the stored status is exactly
                // "active_check"; any other value returns without saving.
                if (sharedPref.getSubscription() != "active_check") return

                // An unregistered user with no emergency on record gets the current time stored as
                // the subscription period instead of a warning; a registered user, or one with a
                // past emergency, gets the notification.
                if (!isUserRegistered(mContext) && !sharedPref.hasEmergencyBeenTriggered()) {
                    sharedPref.setSubscriptionPeriod(System.currentTimeMillis())
                } else {
                    val title = mContext.getString(R.string.ad_subscription_will_end)
                    // The message is formatted with the ad reward day count from shared
                    // preferences.
                    val msg = mContext.getString(
                        R.string.watch_ad_description,
                        sharedPref.getAdRewardDays()
                    )
                    context.subscriptionNotifications(title, msg)
                }
            } else if (intent != null && intent.getBooleanExtra(IS_SUBS_ENDED, false)) {
                if (sharedPref.getSubscription() != "active_check") return

                // Same split as the warning branch: store the current time for an unregistered
                // user with no emergency, otherwise unsubscribe.
                if (!isUserRegistered(mContext) && !sharedPref.hasEmergencyBeenTriggered()) {
                    sharedPref.setSubscriptionPeriod(System.currentTimeMillis())
                } else {
                    Log.d("BASIC_USER_STATUS", "ALARM RECEIVER ${DBUtil.getIsBasicUser()}")
                    context.unsubscribe()
                }
            } else if (intent != null && intent.getBooleanExtra(IS_FRIDAY_EVENING, false)
                && sharedPref.getSubscription() == "blocked"
            ) {
                // The "blocked" check is part of the branch condition, so a Friday intent with any
                // other status falls through to the later checks and, if none match, just saves
                // the list unchanged.
                val title = context.getString(R.string.ad_reminder_title)
                val msg = context.getString(R.string.ad_reminder_description)
                context.subscriptionNotifications(title, msg)
            } else if (intent != null && intent.getBooleanExtra(IS_SUNDAY_EVENING, false)) {
                // An empty list returns without saving.
                val firstNotification = notifications.firstOrNull() ?: return
                // Entries that are removed after showing appear once; REGISTER, FAKE_SHUTDOWN and
                // TEST_WEBSITE stay at the head and repeat on each Sunday firing.
                when (firstNotification) {
                    RetentionNotifications.NOTIFICATION_REGISTER -> {
                        context.generalNotifications(pi("OPEN_SIGN_UP"))
                    }

                    RetentionNotifications.NOTIFICATION_ENABLE_FAKE_AIRPLANE_MODE -> {
                        context.generalNotifications(pi())
                        notifications.remove(RetentionNotifications.NOTIFICATION_ENABLE_FAKE_AIRPLANE_MODE)
                    }

                    RetentionNotifications.NOTIFICATION_ENABLE_INTRUDER_SELFIE -> {
                        context.generalNotifications(pi())
                        notifications.remove(RetentionNotifications.NOTIFICATION_ENABLE_INTRUDER_SELFIE)
                    }

                    RetentionNotifications.NOTIFICATION_INVITE_FAMILY -> {
                        context.generalNotifications(pi("OPEN_INVITE_CODE"))
                        notifications.remove(RetentionNotifications.NOTIFICATION_INVITE_FAMILY)
                    }

                    RetentionNotifications.NOTIFICATION_ENABLE_FAKE_SHUTDOWN -> {
                        context.generalNotifications(pi())
                    }

                    RetentionNotifications.NOTIFICATION_TEST_WEBSITE -> {
                        context.generalNotifications(pi("OPEN_WEBSITE"))
                    }

                    RetentionNotifications.NOTIFICATION_ENABLE_PANIC_BUTTON -> {
                        context.generalNotifications(pi())
                        notifications.remove(RetentionNotifications.NOTIFICATION_ENABLE_PANIC_BUTTON)
                    }

                    RetentionNotifications.NOTIFICATION_PROMOTION -> {
                        context.generalNotifications(pi("OPEN_SUBSCRIPTION_WITH_PROMOTION"))
                        notifications.remove(RetentionNotifications.NOTIFICATION_PROMOTION)
                    }

                    RetentionNotifications.NOTIFICATION_LAST_PROMOTION -> {
                        context.generalNotifications(pi("OPEN_SUBSCRIPTION_WITH_PROMOTION"))
                        notifications.remove(RetentionNotifications.NOTIFICATION_LAST_PROMOTION)
                    }

                    else -> null
                }
            } else if (intent != null && intent.getBooleanExtra(CHECK_BATTERY, false)) {
                val batteryLevel = getBatteryLevel(mContext)
                // Fires at 6 or below and only with the SMS setting on: a level of 6 sends, 7 does
                // not, and a null level is skipped.
                if (batteryLevel != null && batteryLevel <= 6 && sharedPref.getLowBatterySms()) {
                    mContext.firebaseAnalytics("low_battery_sms_triggered")
                    lowBatteryAlertOnSMS(mContext, mContext.getString(R.string.low_battery_sms_text))

                    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                    val alarmIntent =
                        Intent(context, AlarmReceiver::class.java).apply {
                            putExtra(
                                CHECK_BATTERY,
                                true
                            )
                        }

                    // Built with the same target class and request code 406 as the repeating alarm
                    // set in BatteryLevelReceiver; extras are not part of PendingIntent matching,
                    // so cancel stops that alarm and the SMS goes out once per low-battery
                    // episode.
                    val pendingIntent = PendingIntent.getBroadcast(
                        context,
                        406 /* Request code */,
                        alarmIntent,
                        if (checkVersion(Build.VERSION_CODES.M)) PendingIntent.FLAG_IMMUTABLE else 0
                    )
                    alarmManager.cancel(pendingIntent)
                }
            } else if (intent != null && intent.getBooleanExtra(APP_CRASHED, false)) {
                // The notification opens PermissionActivity and is posted only when the
                // accessibility service is off.
                if (!isAccessibilityEnabled(mContext)) {
                    val contentIntent = Intent(mContext, PermissionActivity::class.java)
                    accessibilityDisabledNotifications(
                        mContext,
                        contentIntent,
                        mContext.getString(R.string.fake_shutdown_interrupted),
                        mContext.getString(R.string.re_enable_accessibility_service)
                    )
                }
            } else if (intent != null && intent.getBooleanExtra(
                    NOT_WATCHED_ADS_POST_INSTALL,
                    false
                )
            ) {
                // Returns before the save, so the stored retention list is left untouched.
                return
            }

            // Reached by every branch that does not return early, including an intent with no
            // known extra, which rewrites the list unchanged.
            sharedPref.addRetentionNotifications(notifications)
        } catch (_: Exception) {
        }
    }

    /**
     * Opens MainActivity with NOTIFICATION_CLICKED plus the optional flag named by intentExtras.
     * The request code is always 400 and FLAG_UPDATE_CURRENT is set, so every call reuses one
     * PendingIntent and replaces its extras with the latest ones: after pi("OPEN_SIGN_UP") and
     * then pi(), that shared PendingIntent carries no OPEN_SIGN_UP flag.
     */
    private fun pi(intentExtras: String? = null): PendingIntent {
        val contentIntent = Intent(mContext, MainActivity::class.java)
        if (intentExtras != null) {
            contentIntent.putExtra(intentExtras, true)
        }
        contentIntent.putExtra("NOTIFICATION_CLICKED", true)
        return PendingIntent.getActivity(
            mContext, 400, contentIntent,
            if (checkVersion(Build.VERSION_CODES.M)) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            else PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private fun isAppOnForeground(): Boolean {
        val activityManager =
            mContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null process list counts as not in the foreground.
        val runningAppProcesses = activityManager.runningAppProcesses ?: return false
        for (appProcess in runningAppProcesses) {
            // Only the process named exactly "com.garnetia" is checked, so a foreground
            // process with a suffixed name does not count.
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                && appProcess.processName == "com.garnetia"
            ) {
                return true
            }
        }
        return false
    }

    /**
     * These are extra keys that the sender sets to true; the string value, not the constant's
     * name, is what the intent carries, so senders must use these constants.
     */
    companion object {
        const val IS_5_MINUTES_AFTER_APP_CLOSED = "IS_5_MINUTES"
        const val IS_12_HOURS_BEFORE_SUBS_ENDS = "IS_12_HOURS_BEFOR_SUBS_ENDS"
        const val IS_SUBS_ENDED = "IS_SUBS_ENDED"
        const val IS_FRIDAY_EVENING = "IS_FRIDAY_EVENING"
        const val IS_SUNDAY_EVENING = "IS_SUNDAY_EVENING"
        const val CHECK_BATTERY = "CHECK_BATTERY"
        const val NOT_WATCHED_ADS_POST_INSTALL = "NOT_WATCHED_ADS_POST_INSTALL"
        const val APP_CRASHED = "APP_CRASHED"
    }
}
