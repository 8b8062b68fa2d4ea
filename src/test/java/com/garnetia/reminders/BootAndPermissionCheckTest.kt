/*
 * Covers BootReceiver and CheckPermissionService. The first test seeds the unlocked and
 * fake-shutdown flags, a subscription period and a stored reminder time, and cancels every
 * scheduled alarm. It then sends ACTION_BOOT_COMPLETED and checks that the flags are reset and
 * that each alarm is rebuilt from the stored values. The locked-boot test checks receiver
 * registration at runtime. The permission-check tests start the service and read the single
 * notification it posts, chosen by the get-started flag.
 */
package com.garnetia.reminders

import android.app.AlarmManager
import android.content.Intent
import com.garnetia.BroadcastReceivers.AlarmReceiver
import com.garnetia.BroadcastReceivers.BatteryLevelReceiver
import com.garnetia.BroadcastReceivers.BootReceiver
import com.garnetia.BroadcastReceivers.PowerReceiver
import com.garnetia.BroadcastReceivers.ScreenReceiver
import com.garnetia.Main.IntroLogo
import com.garnetia.R
import com.garnetia.db.DBUtil
import com.garnetia.permissionchecker.CheckPermissionService
import com.garnetia.reminder.FullScreenReminderService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Boot resets and re-arms the alarms; the daily permission check posts its notices. */
@RunWith(RobolectricTestRunner::class)
class BootAndPermissionCheckTest : ReminderTestBase() {

    /**
     * Finds a scheduled alarm whose intent has the given boolean extra set to true.
     */
    private fun alarmFor(key: String) = alarm { it.getBooleanExtra(key, false) }

    @Test
    fun bootResetsTheStateAndSchedulesTheAlarms() {
        prefs.setIsUnlocked(true)
        prefs.setFakeShutdownState(true)
        prefs.setSubscriptionPeriod(System.currentTimeMillis() + 3 * AlarmManager.INTERVAL_DAY)
        DBUtil.setReminderAlarmFinallySet(true)
        // The stored time is one day minus a minute in the past, so now − 1 day + 60 s is expected
        // to roll forward to about now + 60 s, which the window at the end asserts.
        DBUtil.settimeToAlarm(System.currentTimeMillis() - AlarmManager.INTERVAL_DAY + 60_000L)
        // Cancelling all alarms first means every alarm found afterwards was scheduled by the boot
        // receiver.
        shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.forEach {
            app.getSystemService(AlarmManager::class.java).cancel(it.operation)
        }

        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))

        assertFalse(prefs.getIsUnlocked())
        assertFalse(prefs.getFakeShutdownState())
        val period = prefs.getSubscriptionPeriod()
        // The subscription alarms come from the stored period: the warning is half a day before it
        // and the end is at it. Friday and Sunday repeat every seven days.
        assertEquals(period - AlarmManager.INTERVAL_HALF_DAY, alarmFor(AlarmReceiver.IS_12_HOURS_BEFORE_SUBS_ENDS)!!.triggerAtTime)
        assertEquals(period, alarmFor(AlarmReceiver.IS_SUBS_ENDED)!!.triggerAtTime)
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarmFor(AlarmReceiver.IS_FRIDAY_EVENING)!!.interval)
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarmFor(AlarmReceiver.IS_SUNDAY_EVENING)!!.interval)
        assertNotNull(alarm { it.component?.className == CheckPermissionService::class.java.name })
        val reminder = alarm { it.component?.className == FullScreenReminderService::class.java.name }!!
        assertTrue(reminder.triggerAtTime in System.currentTimeMillis()..System.currentTimeMillis() + 60_000L)
    }

    @Test
    fun lockedBootRegistersTheScreenBatteryAndPowerReceivers() {
        // The locked-boot action is given as a raw string. The receivers are expected to be
        // registered at runtime on the application context, which the shadow lists.
        BootReceiver().onReceive(app, Intent("android.intent.action.LOCKED_BOOT_COMPLETED"))

        val registered = shadowOf(app).registeredReceivers.map { it.broadcastReceiver.javaClass }
        assertTrue(registered.containsAll(listOf(ScreenReceiver::class.java, BatteryLevelReceiver::class.java, PowerReceiver::class.java)))
    }

    @Test
    fun permissionCheckAsksToFinishGettingStarted() {
        DBUtil.setshowGetStartedFlag(1)
        // With the flag at 1, the service posts the get-started notice, which opens IntroLogo.
        // With 2, as in the next test, it reports missing permissions.
        Robolectric.buildService(CheckPermissionService::class.java).create().startCommand(0, 1)

        val shown = notifications().single()
        assertEquals(app.getString(R.string.notifgetstartedtilte), shown.title())
        assertEquals(IntroLogo::class.java.name, shown.tapIntent().component!!.className)
    }

    @Test
    fun permissionCheckReportsMissingPermissions() {
        DBUtil.setshowGetStartedFlag(2)
        Robolectric.buildService(CheckPermissionService::class.java).create().startCommand(0, 1)

        assertEquals(app.getString(R.string.missingp), notifications().single().title())
    }
}
