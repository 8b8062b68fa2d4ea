package com.garnetia.reminders

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.garnetia.Utils.SharedPrefUtils
import org.junit.After
import org.koin.core.context.stopKoin
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.time.Duration

/** Shared helpers of the reminder, alarm, boot and Wi-Fi tests. */
abstract class ReminderTestBase {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val prefs: SharedPrefUtils get() = SharedPrefUtils(app)

    @After
    fun stopDi() {
        stopKoin()
    }

    fun idle(ms: Long = 0) {
        if (ms > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun alarms(): List<ShadowAlarmManager.ScheduledAlarm> =
        shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms

    /** The scheduled alarm whose PendingIntent carries `intentMatches`. */
    fun alarm(intentMatches: (Intent) -> Boolean): ShadowAlarmManager.ScheduledAlarm? =
        alarms().firstOrNull { intentMatches(shadowOf(it.operation).savedIntent) }

    fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    fun notification(id: Int): Notification? =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(id)

    fun Notification.title(): String? = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
    fun Notification.text(): String? = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    fun Notification.tapIntent(): Intent = shadowOf(contentIntent).savedIntent
}
