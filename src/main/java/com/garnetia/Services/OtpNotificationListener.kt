package com.garnetia.Services

import android.app.Notification
import android.content.Intent
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garnetia.Utils.canDrawOverlays

/**
 * The OTP detector behind "Read Notifications" in active protection: when another app posts a
 * notification that carries a one-time code, the code and its sender are shown over other apps by
 * OtpOverlayService. A card already on screen gets the new code through its `UPDATE_OTP` receiver.
 */
class OtpNotificationListener : NotificationListenerService() {

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (sbn.packageName == packageName || !canDrawOverlays(this)) return
        val extras = sbn.notification.extras
        val text = (extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
            ?: extras.getCharSequence(Notification.EXTRA_TEXT))?.toString() ?: return
        val otp = findOtp(text) ?: return
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
            ?: packageManager.getApplicationLabel(packageManager.getApplicationInfo(sbn.packageName, 0)).toString()
        val update = Intent("UPDATE_OTP").putExtra("otp", otp).putExtra("title", title)
        // sendBroadcast is false when no card is showing, so a new one is started.
        if (!LocalBroadcastManager.getInstance(this).sendBroadcast(update)) {
            startService(Intent(this, OtpOverlayService::class.java).putExtras(update))
        }
    }

    companion object {
        private val OTP_WORDS = Regex("\\b(otp|code|verification|passcode|password|pin)\\b", RegexOption.IGNORE_CASE)
        private val OTP_DIGITS = Regex("\\b\\d{4,8}\\b")

        /** The code in a message that speaks of one, or null. */
        fun findOtp(text: String): String? =
            if (OTP_WORDS.containsMatchIn(text)) OTP_DIGITS.find(text)?.value else null
    }
}
