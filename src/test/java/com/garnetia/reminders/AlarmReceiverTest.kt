/*
 * Runs AlarmReceiver.onReceive for the extras it handles and checks the notifications posted,
 * their tap intents and the prefs left behind. Before each test the ActivityManager shadow reports
 * no running processes, so any foreground check finds none. Most tests call fire, which builds the
 * intent directly. The first test instead delivers the intent saved in the PendingIntent
 * registered by scheduleAlarm, covering the schedule and the delivery together. queue seeds the
 * retention list, and activeCheck sets up a timed subscription that has not yet ended.
 */
package com.garnetia.reminders

import android.app.ActivityManager
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import com.garnetia.BroadcastReceivers.AlarmReceiver
import com.garnetia.Main.IntroLogo
import com.garnetia.Main.MainActivity
import com.garnetia.Notifications.RetentionNotifications
import com.garnetia.Notifications.RetentionNotifications.NOTIFICATION_ADDED_VALUE
import com.garnetia.Notifications.RetentionNotifications.NOTIFICATION_INVITE_FAMILY
import com.garnetia.Notifications.RetentionNotifications.NOTIFICATION_PERMISSIONS_TUTORIAL
import com.garnetia.Notifications.RetentionNotifications.NOTIFICATION_REGISTER
import com.garnetia.Permission.PermissionActivity
import com.garnetia.R
import com.garnetia.Utils.scheduleAlarm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Every branch of AlarmReceiver, fired as scheduleAlarm schedules it. */
@RunWith(RobolectricTestRunner::class)
class AlarmReceiverTest : ReminderTestBase() {

    @Before
    fun appInBackground() {
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setProcesses(emptyList())
    }

    /**
     * Calls onReceive synchronously with one boolean extra set to true, bypassing AlarmManager.
     * The extra's key alone selects the branch.
     */
    private fun fire(key: String) = AlarmReceiver().onReceive(app, Intent(app, AlarmReceiver::class.java).putExtra(key, true))

    private fun queue(vararg items: RetentionNotifications) = prefs.addRetentionNotifications(arrayListOf(*items))

    /**
     * Sets active_check with a period ending one day ahead and clears the emergency-triggered
     * flag. It stores an email only when registered is true, and that email is what separates the
     * blocking branch from the reset branch tested below.
     */
    private fun activeCheck(registered: Boolean) {
        prefs.setSubscription("active_check")
        prefs.setEmergencyBeenTriggered(false)
        if (registered) prefs.setEmailUser("ann@example.com")
        prefs.setSubscriptionPeriod(System.currentTimeMillis() + AlarmManager.INTERVAL_DAY)
    }

    @Test
    fun fiveMinutesAfterCloseShowsTheRetentionHeadAndKeepsTheQueue() {
        queue(NOTIFICATION_REGISTER, NOTIFICATION_ADDED_VALUE)
        scheduleAlarm(app, AlarmReceiver.IS_5_MINUTES_AFTER_APP_CLOSED)
        val alarm = alarm { it.getBooleanExtra(AlarmReceiver.IS_5_MINUTES_AFTER_APP_CLOSED, false) }!!
        // The 4–5 minute window allows for the time that passes between scheduling and this check.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 4 * 60_000L..5 * 60_000L)

        // savedIntent is the intent wrapped in the alarm's PendingIntent, so the receiver gets
        // what AlarmManager would deliver.
        AlarmReceiver().onReceive(app, shadowOf(alarm.operation).savedIntent)

        val shown = notifications().single()
        assertEquals(app.getString(R.string.ret_not_register_title), shown.title())
        val tap = shown.tapIntent()
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertTrue(tap.getBooleanExtra(MainActivity.OPEN_SIGN_UP, false))
        assertTrue(tap.getBooleanExtra(MainActivity.NOTIFICATION_CLICKED, false))
        // The five-minute branch shows the head entry but leaves the queue unchanged.
        assertEquals(listOf(NOTIFICATION_REGISTER, NOTIFICATION_ADDED_VALUE), prefs.getRetentionNotifications())
    }

    @Test
    fun permissionsTutorialMovesBehindTheNextEntry() {
        queue(NOTIFICATION_PERMISSIONS_TUTORIAL, NOTIFICATION_ADDED_VALUE, NOTIFICATION_REGISTER)
        fire(AlarmReceiver.IS_5_MINUTES_AFTER_APP_CLOSED)

        assertTrue(notifications().single().tapIntent().getBooleanExtra(MainActivity.OPEN_PERMISSIONS_VIDEO, false))
        // The tutorial at the head is shown and then swapped with the entry behind it: [TUTORIAL,
        // ADDED_VALUE, REGISTER] becomes [ADDED_VALUE, TUTORIAL, REGISTER].
        assertEquals(
            listOf(NOTIFICATION_ADDED_VALUE, NOTIFICATION_PERMISSIONS_TUTORIAL, NOTIFICATION_REGISTER),
            prefs.getRetentionNotifications()
        )
    }

    @Test
    fun sundayShowsTheHeadAndDropsAOneShotEntry() {
        queue(NOTIFICATION_INVITE_FAMILY, NOTIFICATION_REGISTER)
        fire(AlarmReceiver.IS_SUNDAY_EVENING)

        assertTrue(notifications().single().tapIntent().getBooleanExtra(MainActivity.OPEN_INVITE_CODE, false))
        // Unlike the five-minute branch, Sunday removes the head it showed, leaving only REGISTER.
        assertEquals(listOf(NOTIFICATION_REGISTER), prefs.getRetentionNotifications())
    }

    @Test
    fun twelveHoursBeforeTheEndRegisteredUsersAreToldToWatchAnAd() {
        activeCheck(registered = true)
        fire(AlarmReceiver.IS_12_HOURS_BEFORE_SUBS_ENDS)

        val shown = notifications().single()
        assertEquals(app.getString(R.string.ad_subscription_will_end), shown.title())
        // The text is watch_ad_description formatted with the current getAdRewardDays value.
        assertEquals(app.getString(R.string.watch_ad_description, prefs.getAdRewardDays()), shown.text())
        assertTrue(shown.tapIntent().getBooleanExtra(IntroLogo.IS_FROM_NOTIFICATION, false))
    }

    @Test
    fun subscriptionEndBlocksRegisteredUsers() {
        activeCheck(registered = true)
        fire(AlarmReceiver.IS_SUBS_ENDED)
        assertEquals("blocked", prefs.getSubscription())
    }

    @Test
    fun subscriptionEndResetsThePeriodOfNewUnregisteredUsers() {
        activeCheck(registered = false)
        val before = System.currentTimeMillis()
        fire(AlarmReceiver.IS_SUBS_ENDED)

        // Without an email, the subscription stays active_check, its period is restarted to the
        // current time and nothing is posted. This contrasts with the registered case above, which
        // becomes blocked.
        assertEquals("active_check", prefs.getSubscription())
        assertTrue(prefs.getSubscriptionPeriod() in before..System.currentTimeMillis())
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun subscriptionAlarmsDoNothingOutsideATimedPeriod() {
        prefs.setSubscription("active")
        prefs.setEmailUser("ann@example.com")
        // With active rather than active_check, neither subscription extra changes the state or
        // posts anything.
        fire(AlarmReceiver.IS_12_HOURS_BEFORE_SUBS_ENDS)
        fire(AlarmReceiver.IS_SUBS_ENDED)

        assertEquals("active", prefs.getSubscription())
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun fridayReminderOnlyWhileBlocked() {
        fire(AlarmReceiver.IS_FRIDAY_EVENING)
        // Friday posts the ad reminder only after the subscription is blocked.
        assertTrue(notifications().isEmpty())

        prefs.setSubscription("blocked")
        fire(AlarmReceiver.IS_FRIDAY_EVENING)
        assertEquals(app.getString(R.string.ad_reminder_title), notifications().single().title())
    }

    @Test
    fun crashWithAccessibilityOffAsksToReEnableIt() {
        // No accessibility service is enabled here, so the crash branch posts the interrupted
        // notice, which opens PermissionActivity.
        fire(AlarmReceiver.APP_CRASHED)

        val shown = notifications().single()
        assertEquals(app.getString(R.string.fake_shutdown_interrupted), shown.title())
        assertEquals(PermissionActivity::class.java.name, shown.tapIntent().component!!.className)
    }

    @Test
    fun notWatchedAdsPostInstallShowsNothing() {
        queue(NOTIFICATION_REGISTER)
        // This extra posts nothing, even with an entry in the queue.
        fire(AlarmReceiver.NOT_WATCHED_ADS_POST_INSTALL)
        assertTrue(notifications().isEmpty())
    }
}
