/*
 * Covers PermissionActivity's per-permission rows and the ActivePermissionsActivity pager that
 * walks through the protection permissions. The first test reads each row's state text and taps
 * Grant. It then feeds the result back through onRequestPermissionsResult, because Robolectric
 * only records a permission request and never answers it. The pager test seeds the Room repository
 * with a GetStartedEntity and waits for its activateProtection flag to turn true once every
 * required grant is present. The last test follows a page to its WhatsApp help link and to the
 * steps slider.
 */
package com.garnetia.protect

import android.Manifest
import android.content.Intent
import android.provider.Settings
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.garnetia.Dialogs.PermissionDialog
import com.garnetia.Permission.PermissionActivity
import com.garnetia.R
import com.garnetia.activeprotection.ActivePermissionStepsActivity
import com.garnetia.activeprotection.ActivePermissionsActivity
import com.garnetia.db.DBUtil
import com.garnetia.repositories.RoomRepository
import com.garnetia.room.entity.GetStartedEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.get
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** The permissions screen and the active-protection pager. */
@RunWith(RobolectricTestRunner::class)
class PermissionsTest : ProtectTestBase() {

    /**
     * Finds the row whose permissionName equals title. first throws NoSuchElementException if no
     * row matches, so a renamed title fails the test.
     */
    private fun rowOf(screen: PermissionActivity, title: String) =
        (0 until screen.findViewById<LinearLayout>(R.id.permissionList).childCount)
            .map { screen.findViewById<LinearLayout>(R.id.permissionList).getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.permissionName).text == title }

    @Test
    fun permissionScreenShowsEachStateAndAsksForTheMissingOne() {
        // Camera is granted before launch, so its row reads Granted while Send SMS reads Not
        // granted.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val screen = Robolectric.buildActivity(PermissionActivity::class.java).setup().get()
        val camera = rowOf(screen, "Camera")
        assertEquals("Granted", camera.findViewById<TextView>(R.id.permissionState).text)
        val sms = rowOf(screen, "Send SMS")
        assertEquals("Not granted", sms.findViewById<TextView>(R.id.permissionState).text)
        sms.findViewById<Button>(R.id.permissionGrant).performClick()
        val request = shadowOf(screen).lastRequestedPermission
        assertTrue(Manifest.permission.SEND_SMS in request.requestedPermissions)
        // Clears what the SMS tap started, so the next call holds only the accessibility tap's
        // intents.
        startedBy(screen)

        rowOf(screen, "Accessibility service").findViewById<Button>(R.id.permissionGrant).performClick()
        val started = startedBy(screen)
        // The accessibility Grant starts two intents: the system accessibility settings first,
        // then one carrying IS_ACCESSIBILITY.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started[0].action)
        assertTrue(started[1].getBooleanExtra(PermissionDialog.IS_ACCESSIBILITY, false))

        enableAccessibility()
        shadowOf(screen).grantPermissions(Manifest.permission.SEND_SMS)
        // intArrayOf(0) is PERMISSION_GRANTED. After this callback both rows must read Granted,
        // including the accessibility row enabled above.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        assertEquals("Granted", rowOf(screen, "Send SMS").findViewById<TextView>(R.id.permissionState).text)
        assertEquals("Granted", rowOf(screen, "Accessibility service").findViewById<TextView>(R.id.permissionState).text)
    }

    @Test
    fun pagerMarksActivateProtectionDoneOnceEveryRequiredPermissionIsGranted() {
        val repository = get<RoomRepository>(RoomRepository::class.java)
        // Room refuses database work on the main thread by default. So the seed row, with every
        // flag false, is inserted on a worker thread and joined before the activity opens.
        Thread { repository.insertDetails(GetStartedEntity(1, false, false, false, false, false)) }.apply { start(); join() }
        val controller = Robolectric.buildActivity(ActivePermissionsActivity::class.java).setup()
        val pager = controller.get().findViewById<ViewPager>(R.id.permissionsViewPager)
        // Nine pages; the first button asks for accessibility.
        assertEquals(9, pager.adapter!!.count)
        assertEquals("Enable Accessibility", controller.get().findViewById<Button>(R.id.btnGrant).text.toString())

        // Four groups are granted, then pause/resume makes the activity check again.
        // activateProtection must still be false, because location, notification access and exact
        // alarms are still missing, and the button has moved on to Grant Access.
        enableAccessibility(); allowOverlay(); grantDeviceAdmin(); grantEmergencyPermissions()
        controller.pause().resume()
        idle(500)
        assertFalse(runBlocking { repository.getStartedDetails().first() }.single().activateProtection)
        assertEquals("Grant Access", controller.get().findViewById<Button>(R.id.btnGrant).text.toString())

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Enables the app's notification listener through the secure setting that lists enabled
        // listeners.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "com.garnetia/com.garnetia.Services.OtpNotificationListener")
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        controller.pause().resume()
        // waitUntil polls with real sleeps, since the flag may be written off the main thread;
        // each poll reads the latest row.
        assertTrue(waitUntil { runBlocking { repository.getStartedDetails().first() }.single().activateProtection })
        // Once the flag is set, the activity finishes on its own.
        assertTrue(waitUntil { controller.get().isFinishing })
    }

    @Test
    fun pagerPageOpensItsStepsAndAsksSupportOnWhatsApp() {
        // A number with a plus and spaces; the link path must keep only its digits.
        DBUtil.setWhatsAppSupportNumber("+1 555 0100")
        val screen = Robolectric.buildActivity(ActivePermissionsActivity::class.java).setup().get()
        // Page 0 is the accessibility page, so the help text must name the Accessibility Service.
        val page = screen.findViewById<ViewPager>(R.id.permissionsViewPager).getChildAt(0)

        page.findViewById<android.view.View>(R.id.rlHavingTrouble).performClick()
        val chat = startedBy(screen).single()
        assertEquals(Intent.ACTION_VIEW, chat.action)
        // Help opens a wa.me link with the number's digits as path and a text query naming the
        // permission.
        assertEquals("wa.me", chat.data!!.host)
        assertEquals("/15550100", chat.data!!.path)
        assertTrue(chat.data!!.getQueryParameter("text")!!.contains("Accessibility Service"))

        page.findViewById<android.view.View>(R.id.rlsteps).performClick()
        val steps = startedBy(screen).single()
        assertEquals(ActivePermissionStepsActivity::class.java.name, steps.component?.className)
        // The image list passed in the intent must decide the slider's page count, one page per
        // image.
        val images = steps.getStringArrayListExtra("stepsImages")!!
        val slider = Robolectric.buildActivity(ActivePermissionStepsActivity::class.java, steps).setup().get()
        assertEquals(images.size, slider.findViewById<ViewPager>(R.id.stepsslideViewPager).adapter!!.count)
    }
}
