/*
 * Puts the app into the states that the protection features check before they act: a signed-in
 * user, stored PINs, one emergency contact, an enabled accessibility service, overlay and
 * device-admin grants, and the SMS, location, audio and camera permissions. Each helper writes
 * straight to prefs, DBUtil, a secure setting or a shadow, so a test calls only the ones its case
 * needs, before the action under test. The remaining helpers poll for asynchronous results and
 * drain the intents of started activities.
 */
package com.garnetia.protect

import android.Manifest
import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.garnetia.AppTestBase
import com.garnetia.EmergencyContacts.EmergencyContactItem
import com.garnetia.Utils.deviceAdminComponent
import com.garnetia.db.DBUtil
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** Shared set-up of the protection tests: signed-in user, PINs, contacts, granted permissions. */
abstract class ProtectTestBase : AppTestBase() {
    fun signIn() {
        prefs.setEmailUser("kim@example.com")
        DBUtil.setisUserLogged(true)
    }

    fun setPins(pin: String = "1234", emergencyPin: String = "9999") {
        prefs.pin = pin
        prefs.emergencyPin = emergencyPin
    }

    fun addContact() = prefs.addEmergencyContacts(arrayListOf(EmergencyContactItem("Ann", "+1", "5550100", false)))

    fun enableAccessibility() = Settings.Secure.putString(
        app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        "com.garnetia/com.garnetia.Services.ProtectionAccessibilityService"
    )

    fun allowOverlay() = ShadowSettings.setCanDrawOverlays(true)

    fun grantDeviceAdmin() = shadowOf(app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager)
        .setActiveAdmin(deviceAdminComponent(app))

    fun grantEmergencyPermissions() = shadowOf(app).grantPermissions(
        Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA
    )

    /**
     * Polls done for up to five seconds of wall time, advancing the looper 100 ms and sleeping 20
     * ms each round. It returns one last check, so a timeout gives false rather than throwing.
     */
    fun waitUntil(done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 5_000
        while (!done() && System.currentTimeMillis() < deadline) {
            idle(100)
            Thread.sleep(20)
        }
        return done()
    }

    /** Every activity [activity] started since the last call, oldest first. */
    fun startedBy(activity: Activity): List<Intent> = generateSequence { shadowOf(activity).nextStartedActivity }.toList().reversed()

    /**
     * nextStartedActivity consumes the most recent start until it returns null, so reversing gives
     * launch order and leaves the queue empty for the next call.
     */
    fun startedFromApp(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList().reversed()

    fun List<Intent>.classes() = map { it.component?.className }
}
