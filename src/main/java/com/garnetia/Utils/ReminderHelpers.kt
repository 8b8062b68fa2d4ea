package com.garnetia.Utils

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.garnetia.BroadcastReceivers.AlarmReceiver
import com.garnetia.HammerApp
import com.garnetia.Main.IntroLogo
import com.garnetia.R
import com.garnetia.db.DBUtil
import com.garnetia.permissionchecker.CheckPermissionService
import com.garnetia.reminder.FullScreenReminderService
import java.io.File
import java.util.Calendar

// Channels of the notifications posted here, one per kind.
private const val CHANNEL_GENERAL = "general_notifications"
private const val CHANNEL_SUBSCRIPTION = "subscription_notifications"
private const val CHANNEL_OTHER = "other_notifications"
private const val CHANNEL_WIFI_SCAN = "wifi_scan_notifications"

// Notification ids. MainActivity and IntroLogo cancel the manual-scan one, MainActivity the auto-scan one.
private const val ID_GENERAL = 400
private const val ID_SUBSCRIPTION = 401
private const val ID_OTHER = 402
private const val ID_ACCESSIBILITY = 403
private const val ID_PERMISSION_CHECK = 404
const val ID_AUTO_SCAN_WIFI = 544
const val ID_MANUAL_SCAN_WIFI = 515

// Request codes of the reminder alarms (AlarmReceiver's own alarms use one per key, CHECK_BATTERY 406).
private const val REQUEST_DAILY_REMINDER = 410
private const val REQUEST_CHECK_PERMISSIONS = 411

private const val LOG_FILE = "hammer_logs.txt"

private const val PI_FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

/**
 * Schedules the AlarmReceiver alarm of `key` (one of AlarmReceiver's keys): its boolean extra is
 * `key = true`. The time follows the key: 5 minutes after the app closed, 12 hours before and at
 * the end of the subscription period, next Friday and Sunday evening (then weekly), shortly after
 * a crash, one day after install for the not-watched-ads check. A time already past is not
 * scheduled (the previous alarm of that key is cancelled).
 */
fun scheduleAlarm(context: Context, key: String) {
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val intent = Intent(context, AlarmReceiver::class.java).putExtra(key, true)
    val pendingIntent = PendingIntent.getBroadcast(context, key.hashCode(), intent, PI_FLAGS)
    val now = System.currentTimeMillis()
    val period = SharedPrefUtils(context).getSubscriptionPeriod()
    val time = when (key) {
        AlarmReceiver.IS_5_MINUTES_AFTER_APP_CLOSED -> now + 5 * 60 * 1000L
        AlarmReceiver.IS_12_HOURS_BEFORE_SUBS_ENDS -> period - AlarmManager.INTERVAL_HALF_DAY
        AlarmReceiver.IS_SUBS_ENDED -> period
        AlarmReceiver.IS_FRIDAY_EVENING -> nextEvening(Calendar.FRIDAY)
        AlarmReceiver.IS_SUNDAY_EVENING -> nextEvening(Calendar.SUNDAY)
        AlarmReceiver.APP_CRASHED -> now + 5 * 1000L
        else -> now + AlarmManager.INTERVAL_DAY
    }
    alarmManager.cancel(pendingIntent)
    if (time <= now) return
    if (key == AlarmReceiver.IS_FRIDAY_EVENING || key == AlarmReceiver.IS_SUNDAY_EVENING) {
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, AlarmManager.INTERVAL_DAY * 7, pendingIntent)
    } else {
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent)
    }
}

/** The next given weekday at 7 PM, a week on if that moment has passed. */
private fun nextEvening(dayOfWeek: Int): Long {
    val calendar = Calendar.getInstance()
    val now = calendar.timeInMillis
    calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek)
    calendar.set(Calendar.HOUR_OF_DAY, 19)
    calendar.set(Calendar.MINUTE, 0)
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MILLISECOND, 0)
    while (calendar.timeInMillis <= now) calendar.add(Calendar.WEEK_OF_YEAR, 1)
    return calendar.timeInMillis
}

/**
 * Daily alarm at 10 AM that starts CheckPermissionService (get-started and missing-permission
 * notices). Setting it again replaces it at the same time of day.
 */
fun setDailyCheckPermissionsReminder(context: Context?) {
    if (context == null) return
    val intent = Intent(context, CheckPermissionService::class.java)
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    alarmManager.setRepeating(
        AlarmManager.RTC_WAKEUP, calculateTimeInMillis(10, 0, 0), AlarmManager.INTERVAL_DAY,
        PendingIntent.getService(context, REQUEST_CHECK_PERMISSIONS, intent, PI_FLAGS)
    )
}

private fun dailyReminderIntent(context: Context): PendingIntent =
    PendingIntent.getService(
        context, REQUEST_DAILY_REMINDER, Intent(context, FullScreenReminderService::class.java), PI_FLAGS
    )

/**
 * Daily alarm at `timeMillis` (then every day) that starts FullScreenReminderService, which shows
 * the reminder chosen in SetReminderActivity. Marks the reminder as set.
 */
fun setDailyFreeAdsViewReminder(context: Context, timeMillis: Long) {
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    // A stored time that has passed (rescheduling after a reboot) moves on by whole days.
    var time = timeMillis
    while (time <= System.currentTimeMillis()) time += AlarmManager.INTERVAL_DAY
    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, AlarmManager.INTERVAL_DAY, dailyReminderIntent(context))
    DBUtil.setReminderAlarmFinallySet(true)
}

/** Cancels the daily reminder and marks it as not set. */
fun cancelDailyFreeAdsViewReminder(context: Context) {
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    alarmManager.cancel(dailyReminderIntent(context))
    DBUtil.setReminderAlarmFinallySet(false)
}

/**
 * Epoch milliseconds of the next `hour12:minute` (hour 1-12, `amPm` 0 = AM, 1 = PM): today, or
 * tomorrow when that time has passed.
 */
fun calculateTimeInMillis(hour12: Int, minute: Int, amPm: Int): Long {
    val calendar = Calendar.getInstance()
    val now = calendar.timeInMillis
    calendar.set(Calendar.HOUR_OF_DAY, hour12 % 12 + 12 * amPm)
    calendar.set(Calendar.MINUTE, minute)
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MILLISECOND, 0)
    if (calendar.timeInMillis <= now) calendar.add(Calendar.DAY_OF_YEAR, 1)
    return calendar.timeInMillis
}

/** Posts a notification on `channelId` (created on first use) with `id`. */
private fun Context.postNotification(
    channelId: String, channelName: Int, id: Int, title: String, text: String,
    contentIntent: PendingIntent, action: NotificationCompat.Action? = null
) {
    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (checkVersion(Build.VERSION_CODES.O) && notificationManager.getNotificationChannel(channelId) == null) {
        notificationManager.createNotificationChannel(
            NotificationChannel(channelId, getString(channelName), NotificationManager.IMPORTANCE_HIGH)
        )
    }
    val builder = NotificationCompat.Builder(this, channelId)
        .setSmallIcon(R.drawable.ic_reminder_notification)
        .setContentTitle(title)
        .setContentText(text)
        .setStyle(NotificationCompat.BigTextStyle().bigText(text))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setAutoCancel(true)
        .setContentIntent(contentIntent)
    if (action != null) builder.addAction(action)
    try {
        notificationManager.notify(id, builder.build())
    } catch (e: SecurityException) {
    }
}

private fun Context.activityIntent(intent: Intent, requestCode: Int): PendingIntent =
    PendingIntent.getActivity(this, requestCode, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PI_FLAGS)

/** Notification with the given texts whose tap sends `contentIntent`. */
fun generalNotifications(context: Context, contentIntent: PendingIntent, title: String, text: String) {
    context.postNotification(CHANNEL_GENERAL, R.string.channel_general, ID_PERMISSION_CHECK, title, text, contentIntent)
}

/**
 * Retention notification: the title and text of the head of the stored retention queue
 * (AlarmReceiver picks the tap intent for that head). Nothing is posted when the queue is empty.
 */
fun Context.generalNotifications(contentIntent: PendingIntent) {
    val head = SharedPrefUtils(this).getRetentionNotifications().firstOrNull() ?: return
    postNotification(
        CHANNEL_GENERAL, R.string.channel_general, ID_GENERAL, getString(head.title), getString(head.description), contentIntent
    )
}

/** Subscription notice whose tap opens the app on its reward-ads path (IntroLogo IS_FROM_NOTIFICATION). */
fun Context.subscriptionNotifications(title: String, text: String) {
    val intent = Intent(this, IntroLogo::class.java).putExtra(IntroLogo.IS_FROM_NOTIFICATION, true)
    postNotification(CHANNEL_SUBSCRIPTION, R.string.channel_subscription, ID_SUBSCRIPTION, title, text, activityIntent(intent, ID_SUBSCRIPTION))
}

/** Notification whose tap starts `intent`. */
fun Context.otherNotifications(intent: Intent, title: String, text: String) {
    postNotification(CHANNEL_OTHER, R.string.channel_other, ID_OTHER, title, text, activityIntent(intent, ID_OTHER))
}

/** Notice that the accessibility service stopped; its tap starts `intent`. */
fun accessibilityDisabledNotifications(context: Context, intent: Intent, title: String, text: String) {
    context.postNotification(
        CHANNEL_OTHER, R.string.channel_other, ID_ACCESSIBILITY, title, text, context.activityIntent(intent, ID_ACCESSIBILITY)
    )
}

/** Result of the automatic Wi-Fi scan: the tap and the `actionText` button start `intent` (the results screen). */
fun Context.autoscanwifiNotifications(intent: Intent, title: String, text: String, actionText: String) {
    val pendingIntent = activityIntent(intent, ID_AUTO_SCAN_WIFI)
    postNotification(
        CHANNEL_WIFI_SCAN, R.string.channel_wifi_scan, ID_AUTO_SCAN_WIFI, title, text, pendingIntent,
        NotificationCompat.Action(0, actionText, pendingIntent)
    )
}

/** Suggests a manual Wi-Fi scan: the tap opens IntroLogo with the "StartManualWifiScan" deep link. */
fun Context.manualscanwifiNotifications(title: String, text: String) {
    val intent = Intent(this, IntroLogo::class.java).putExtra("DEEPLINK_DATA_KEY", "StartManualWifiScan")
    postNotification(CHANNEL_WIFI_SCAN, R.string.channel_wifi_scan, ID_MANUAL_SCAN_WIFI, title, text, activityIntent(intent, ID_MANUAL_SCAN_WIFI))
}

/** Appends a numbered line to the debug log while event logging is on. */
fun setLogs(context: Context, text: String) {
    val sharedPref = SharedPrefUtils(context)
    if (!sharedPref.getIsLoggingEvents()) return
    val index = sharedPref.getLogIndex() + 1
    sharedPref.setLogIndex(index)
    File(context.filesDir, LOG_FILE).appendText("$index ${System.currentTimeMillis()} $text\n")
}

/** Replaces the debug log with `text` ("" clears it and restarts the numbering). */
fun setLogsText(text: String) {
    val context = HammerApp.applicationContext()
    File(context.filesDir, LOG_FILE).writeText(text)
    if (text.isEmpty()) SharedPrefUtils(context).setLogIndex(0)
}
