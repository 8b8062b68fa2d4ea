package com.garnetia.reminders

import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.garnetia.Main.IntroLogo
import com.garnetia.Notifications.MyFirebaseMessagingService
import com.garnetia.R
import com.garnetia.Services.OtpOverlayService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The OTP overlay and incoming push messages. */
@RunWith(RobolectricTestRunner::class)
class OtpAndPushTest : ReminderTestBase() {

    private fun startOverlay(): Pair<OtpOverlayService, View> {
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
    fun pushWithADeepLinkOpensTheSplashWithIt() {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("deeplink", "StartManualWifiScan") }))

        val next = shadowOf(app).nextStartedActivity
        assertEquals(IntroLogo::class.java.name, next.component!!.className)
        assertEquals("StartManualWifiScan", next.getStringExtra("DEEPLINK_DATA_KEY"))
    }
}
