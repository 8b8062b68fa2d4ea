/*
 * Covers OtpOverlayService, OtpNotificationListener and MyFirebaseMessagingService. The overlay
 * service takes otp and title extras and adds a card through the WindowManager, which tests read
 * back from the window manager shadow. Copy and tap both stop it, and a second start replaces the
 * card and restarts its timer. The listener is fed hand-built notifications: a message like the
 * bank one starts the overlay, a plain chat message does not, and a new code updates a card
 * already showing. A push carrying a deeplink opens IntroLogo with it.
 */
package com.garnetia.reminders

import android.app.Notification
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.os.Process
import android.service.notification.StatusBarNotification
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.garnetia.Main.IntroLogo
import com.garnetia.Notifications.MyFirebaseMessagingService
import com.garnetia.R
import com.garnetia.Services.OtpNotificationListener
import com.garnetia.Services.OtpOverlayService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The OTP overlay and incoming push messages. */
@RunWith(RobolectricTestRunner::class)
class OtpAndPushTest : ReminderTestBase() {

    private fun startOverlay(): Pair<OtpOverlayService, View> {
        // The service is built with the intent, created and given one start command, and the last
        // added window view is taken as its card.
        val service = Robolectric.buildService(
            OtpOverlayService::class.java, Intent().putExtra("otp", "482913").putExtra("title", "Bank")
        ).create().startCommand(0, 1).get()
        val views = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views
        return service to views.last()
    }

    @Test
    fun copyPutsTheOtpOnTheClipboardAndStopsTheOverlay() {
        val (service, overlay) = startOverlay()
        assertEquals("Bank", overlay.findViewById<TextView>(R.id.tvOtpTitle).text.toString())

        overlay.findViewById<Button>(R.id.btnCopyOtpBtn).performClick()

        // Copy is expected to put the otp extra, as plain text, in the first clip item.
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("482913", clip.getItemAt(0).text.toString())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun tapOpensTheAppAndStopsTheOverlay() {
        val (service, overlay) = startOverlay()

        overlay.performClick()

        assertEquals(app.packageName, shadowOf(service).nextStartedActivity.component!!.packageName)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun aSecondStartReplacesTheCardShowingAndItsTimer() {
        val controller = Robolectric.buildService(
            OtpOverlayService::class.java, Intent().putExtra("otp", "482913").putExtra("title", "Bank")
        ).create().startCommand(0, 1)
        val windowManager = Shadow.extract<ShadowWindowManagerImpl>(controller.get().getSystemService(WindowManager::class.java))
        idle(3000)

        // withIntent swaps the intent for the next start, and startId 2 marks a second start of
        // the same instance.
        controller.withIntent(Intent().putExtra("otp", "9911").putExtra("title", "Shop")).startCommand(0, 2)
        assertEquals("9911", windowManager.views.single().findViewById<TextView>(R.id.tvOtp).text.toString())
        // As a worked timeline, the first start is followed by 3000 ms, then the restart, then
        // 3000 ms with the card still shown. That makes 6000 ms since the first start, so only a
        // restarted timer explains it. After 5100 ms since the restart the card is gone.
        idle(3000)
        assertEquals(1, windowManager.views.size)
        idle(2100)
        assertTrue(windowManager.views.isEmpty())
    }

    private fun post(listener: OtpNotificationListener, title: String, text: String) {
        // The notification is built on the sms channel and wrapped with the messaging package, id
        // 1, no tag and post time 0.
        val notification = Notification.Builder(app, "sms").setContentTitle(title).setContentText(text).build()
        listener.onNotificationPosted(StatusBarNotification("com.android.messaging", "com.android.messaging", 1, null,
            0, 0, 0, notification, Process.myUserHandle(), 0L))
    }

    @Test
    fun otpNotificationsShowTheOverlayOrUpdateTheOneShowing() {
        ShadowSettings.setCanDrawOverlays(true)
        val listener = Robolectric.buildService(OtpNotificationListener::class.java).create().get()

        post(listener, "Mom", "See you at 1930 tonight")
        // 1930 is four digits inside a chat message, yet no service starts, while the bank
        // message's 735210 does and the title is passed through unchanged.
        assertNull(shadowOf(app).nextStartedService)

        post(listener, "AX-BANK", "Your OTP is 735210. Do not share it.")
        val started = shadowOf(app).nextStartedService
        assertEquals(OtpOverlayService::class.java.name, started.component!!.className)
        assertEquals("735210", started.getStringExtra("otp"))
        assertEquals("AX-BANK", started.getStringExtra("title"))

        val (_, overlay) = startOverlay()
        post(listener, "Shop", "Verification code: 9911")
        idle()
        // While the card is showing, a new code is applied to it in place after idle, and no new
        // service start is requested.
        assertEquals("9911", overlay.findViewById<TextView>(R.id.tvOtp).text.toString())
        assertEquals("Shop", overlay.findViewById<TextView>(R.id.tvOtpTitle).text.toString())
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun pushWithADeepLinkOpensTheSplashWithIt() {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // The RemoteMessage is built from a Bundle whose deeplink entry is forwarded to IntroLogo
        // under DEEPLINK_DATA_KEY.
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("deeplink", "StartManualWifiScan") }))

        val next = shadowOf(app).nextStartedActivity
        assertEquals(IntroLogo::class.java.name, next.component!!.className)
        assertEquals("StartManualWifiScan", next.getStringExtra("DEEPLINK_DATA_KEY"))
    }
}
