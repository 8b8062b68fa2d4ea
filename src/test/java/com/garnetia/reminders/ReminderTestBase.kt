/*
 * Gives the reminder, alarm, boot and Wi-Fi tests one way to read what the app scheduled or
 * posted, through Robolectric's shadows of the shared app's AlarmManager and NotificationManager.
 * Alarms are matched by the Intent saved in their PendingIntent. Notifications are read by id, by
 * their title and text extras, or by the Intent behind their content tap.
 */
package com.garnetia.reminders

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.garnetia.AppTestBase
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** Shared helpers of the reminder, alarm, boot and Wi-Fi tests. */
abstract class ReminderTestBase : AppTestBase() {
    fun alarms(): List<ShadowAlarmManager.ScheduledAlarm> =
        shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms

    /** The scheduled alarm whose PendingIntent carries `intentMatches`. */
    fun alarm(intentMatches: (Intent) -> Boolean): ShadowAlarmManager.ScheduledAlarm? =
        alarms().firstOrNull { intentMatches(shadowOf(it.operation).savedIntent) }

    fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /**
     * Returns null when no notification with this id is currently posted.
     */
    fun notification(id: Int): Notification? =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(id)

    /**
     * Null when the extra is absent; styled text is flattened to a plain String.
     */
    fun Notification.title(): String? = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
    fun Notification.text(): String? = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    /**
     * Reads the Intent saved in the content PendingIntent, so the notification must have set one.
     */
    fun Notification.tapIntent(): Intent = shadowOf(contentIntent).savedIntent
}
