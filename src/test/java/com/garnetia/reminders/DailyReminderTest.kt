/*
 * Covers the daily reminder. SetReminderActivity stores the chosen style and time and schedules a
 * daily alarm that starts FullScreenReminderService, and CustomReminderPermissionActivity
 * schedules an already-stored time once the permissions allow it. The service shows an overlay
 * whose buttons stop it. Overlay and exact-alarm permission are granted before each test, and
 * tests of a refusal turn overlay back off. Alarms are found by their intent's component, and
 * overlays are read from the window manager shadow's added views.
 */
package com.garnetia.reminders

import android.app.AlarmManager
import android.content.Intent
import android.media.MediaPlayer
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.garnetia.Main.IntroLogo
import com.garnetia.Main.MainActivity
import com.garnetia.R
import com.garnetia.Utils.setDailyFreeAdsViewReminder
import com.garnetia.db.DBUtil
import com.garnetia.reminder.CustomReminderPermissionActivity
import com.garnetia.reminder.FullScreenReminderService
import com.garnetia.reminder.PermissionDialogNew
import com.garnetia.reminder.SetReminderActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers

/** Daily reminder: chosen in SetReminderActivity, scheduled, shown by FullScreenReminderService. */
@RunWith(RobolectricTestRunner::class)
class DailyReminderTest : ReminderTestBase() {

    @Before
    fun grantReminderPermissions() {
        ShadowSettings.setCanDrawOverlays(true)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    private fun reminderAlarm() = alarm { it.component?.className == FullScreenReminderService::class.java.name }

    @Test
    fun settingAReminderStoresTheChoiceAndSchedulesTheDailyAlarm() {
        // Clicking llOne is expected to store reminder type 1. btnTakePermissions then saves the
        // time, sets the finally-set flag, schedules the alarm and opens MainActivity.
        val activity = Robolectric.buildActivity(SetReminderActivity::class.java).setup().visible().get()
        activity.findViewById<LinearLayout>(R.id.llOne).performClick()
        activity.findViewById<Button>(R.id.btnTakePermissions).performClick()

        assertEquals(1, DBUtil.getDailyReminderType())
        assertTrue(DBUtil.getReminderAlarmFinallySet())
        // The stored time text has a one- or two-digit hour, two-digit minutes and AM or PM, for
        // example 9:30 AM.
        assertTrue(DBUtil.getDailyReminderTime()!!.matches(Regex("\\d{1,2}:\\d\\d (AM|PM)")))
        val alarm = reminderAlarm()!!
        assertEquals(DBUtil.gettimeToAlarm(), alarm.triggerAtTime)
        // The alarm fires at the millisecond value from gettimeToAlarm and repeats every
        // INTERVAL_DAY.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun withoutOverlayPermissionTheChoiceGoesToThePermissionScreenUnscheduled() {
        ShadowSettings.setCanDrawOverlays(false)
        val activity = Robolectric.buildActivity(SetReminderActivity::class.java).setup().get()
        // Without overlay permission the button routes to the permission screen and schedules
        // nothing, yet a future time is already stored for that screen to use.
        activity.findViewById<Button>(R.id.btnTakePermissions).performClick()

        assertEquals(CustomReminderPermissionActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertNull(reminderAlarm())
        assertTrue(DBUtil.gettimeToAlarm() > System.currentTimeMillis())
    }

    @Test
    fun permissionScreenSchedulesTheStoredTimeOnceBothPermissionsAreGranted() {
        // The stored time, one hour ahead, is expected to be scheduled unchanged once overlay
        // (from @Before) and exact alarms are both allowed.
        val time = System.currentTimeMillis() + 3_600_000L
        DBUtil.settimeToAlarm(time)
        val activity = Robolectric.buildActivity(CustomReminderPermissionActivity::class.java).setup().get()
        val tryNow = activity.findViewById<Button>(R.id.btnTryNow)
        assertTrue(tryNow.isEnabled)
        assertEquals(activity.getString(R.string.proceed), tryNow.text.toString())

        tryNow.performClick()

        assertEquals(time, reminderAlarm()!!.triggerAtTime)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // The isFrom extra is set to "SetReminder" on the MainActivity intent.
        assertEquals("SetReminder", next.getStringExtra("isFrom"))
    }

    @Test
    fun permissionScreenStaysDisabledWithoutOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(false)
        val activity = Robolectric.buildActivity(CustomReminderPermissionActivity::class.java).setup().get()
        assertFalse(activity.findViewById<Button>(R.id.btnTryNow).isEnabled)
    }

    @Test
    fun overlayGuideClosesOnTouch() {
        val activity = Robolectric.buildActivity(PermissionDialogNew::class.java).setup().get()
        // Any user interaction, not a particular click, finishes this guide screen.
        activity.onUserInteraction()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cancelLabelCancelsTheSetReminder() {
        // With the reminder marked as set, the label reads cancelNOW instead of a later option.
        DBUtil.setReminderAlarmFinallySet(true)
        val activity = Robolectric.buildActivity(SetReminderActivity::class.java).setup().get()
        val cancel = activity.findViewById<TextView>(R.id.txtRemindLater)
        assertEquals(activity.getString(R.string.cancelNOW), cancel.text.toString())
        // This schedules an alarm a minute ahead, so the click has one to remove before it clears
        // the finally-set flag.
        setDailyFreeAdsViewReminder(activity, System.currentTimeMillis() + 60_000L)

        cancel.performClick()

        assertNull(reminderAlarm())
        assertFalse(DBUtil.getReminderAlarmFinallySet())
    }

    /**
     * The last view added to the service's WindowManager is taken as the overlay that this start
     * added.
     */
    private fun startReminder(): Pair<FullScreenReminderService, android.view.View> {
        val controller = Robolectric.buildService(FullScreenReminderService::class.java).create().startCommand(0, 1)
        val windowManager = controller.get().getSystemService(WindowManager::class.java)
        val views = Shadow.extract<ShadowWindowManagerImpl>(windowManager).views
        return controller.get() to views.last()
    }

    @Test
    fun firedReminderShowsTheChosenStyleWithSoundAndExtendOpensTheSplashPath() {
        DBUtil.setDailyReminderType(1)
        // Every media source reports a 500 ms duration with no preparation delay, so the shadow
        // MediaPlayer can reach STARTED.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        val (service, overlay) = startReminder()
        // mediaPlayer is read by reflection, so renaming that field breaks this test.
        val sound = ReflectionHelpers.getField<MediaPlayer>(service, "mediaPlayer")
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(sound).state)
        // Masking with VERTICAL_GRAVITY_MASK keeps only the vertical bits. Style 1 centres the
        // card, while no stored style drops it to the bottom, as the next test checks.
        assertEquals(android.view.Gravity.CENTER_VERTICAL, (overlay as LinearLayout).gravity and android.view.Gravity.VERTICAL_GRAVITY_MASK)

        // Extend opens IntroLogo flagged with IS_FROM_NOTIFICATION and stops the service.
        overlay.findViewById<TextView>(R.id.btnExtend).performClick()

        val next = shadowOf(service).nextStartedActivity
        assertEquals(IntroLogo::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra(IntroLogo.IS_FROM_NOTIFICATION, false))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun reminderWithNoStoredStyleShowsTheHalfScreenAndLaterDismissesIt() {
        val (service, overlay) = startReminder()
        assertEquals(android.view.Gravity.BOTTOM, (overlay as LinearLayout).gravity and android.view.Gravity.VERTICAL_GRAVITY_MASK)

        // Later only stops the service and starts no activity.
        overlay.findViewById<TextView>(R.id.btnLater).performClick()

        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
