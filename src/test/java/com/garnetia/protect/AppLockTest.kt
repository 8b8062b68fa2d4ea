/*
 * Tests app lock end to end under Robolectric. It covers the AppLockMenu switch and its chain of
 * prerequisites, the AppList consent, PIN setup in SetPin, and the LockScreen pad with emergency
 * PIN, intruder selfie and fingerprint. It also covers how ProtectionAccessibilityService reacts
 * to windows. The pieces share state only through prefs: the list writes lockedApps, the lock
 * screen writes unlockedApps, and the service reads these plus lockInProgress to decide whether to
 * start LockScreen. Helpers from ProtectTestBase grant what each step needs. startedBy and
 * startedFromApp return the intents started since the previous check.
 */
package com.garnetia.protect

import android.app.KeyguardManager
import android.content.Intent
import android.hardware.fingerprint.FingerprintManager
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garnetia.AppLock.AppList
import com.garnetia.AppLock.AppLockMenu
import com.garnetia.AppLock.LockScreen
import com.garnetia.AppLock.SetPin
import com.garnetia.ChildInEmergency.FakeShutdown
import com.garnetia.Dialogs.ProvisionalEmailDialog
import com.garnetia.Main.MainActivity
import com.garnetia.R
import com.garnetia.Services.EmergencyModeService1
import com.garnetia.Services.ProtectionAccessibilityService
import com.garnetia.activeprotection.ActiveProtectionActivity
import com.garnetia.start.hostHasApp
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowFingerprintManager

/** App lock (menu, app list, PINs, lock screen) and the accessibility service behind it. */
@RunWith(RobolectricTestRunner::class)
class AppLockTest : ProtectTestBase() {
    /**
     * Package the tests lock. Only the app-list test registers it as installed, through
     * hostHasApp.
     */
    private val bank = "com.example.bank"

    /**
     * Builds a fresh menu on each call, so the switch acts on the current prefs. It returns the
     * menu plus the class names of whatever checking the switch started.
     */
    private fun lockSwitchOn(): Pair<AppLockMenu, List<String?>> {
        val menu = Robolectric.buildActivity(AppLockMenu::class.java).setup().get()
        val switch = menu.findViewById<SwitchMaterial>(R.id.appLockSwitch)
        switch.isChecked = true
        return menu to startedBy(menu).classes()
    }

    @Test
    fun lockSwitchChecksPossibleThenContactsThenPinThenApps() {
        // The gates run in order. With nothing granted the switch opens ActiveProtectionActivity.
        // With accessibility and overlay but no contact it opens MainActivity and finishes. Then
        // it opens SetPin until PINs exist, then AppList until an app is locked.
        assertEquals(listOf(ActiveProtectionActivity::class.java.name), lockSwitchOn().second)
        enableAccessibility(); allowOverlay()
        val (noContacts, started) = lockSwitchOn()
        assertEquals(listOf(MainActivity::class.java.name), started)
        assertTrue(noContacts.isFinishing)
        addContact()
        assertEquals(listOf(SetPin::class.java.name), lockSwitchOn().second)
        setPins()
        assertEquals(listOf(AppList::class.java.name), lockSwitchOn().second)
        // Reaching the app list does not turn the lock on: appLock stays false until lockedApps is
        // non-empty.
        assertFalse(prefs.appLock)
        prefs.lockedApps = setOf(bank)
        // With every gate passed, the switch starts nothing and stays checked.
        val (menu, none) = lockSwitchOn()
        assertTrue(none.isEmpty())
        assertTrue(prefs.appLock && menu.findViewById<SwitchMaterial>(R.id.appLockSwitch).isChecked)

        // Switching off also empties lockedApps, so switching on again would stop at AppList.
        menu.findViewById<SwitchMaterial>(R.id.appLockSwitch).isChecked = false
        assertFalse(prefs.appLock)
        assertTrue(prefs.lockedApps.isEmpty())
    }

    @Test
    fun appListAsksConsentThenLocksTheTappedApp() {
        // Registers the app as installed, so the list shows exactly one row.
        hostHasApp(app, bank, "Bank")

        val list = Robolectric.buildActivity(AppList::class.java).setup().visible().get()
        // The consent dialog is up as soon as the list is visible; its yes button sets
        // isQueryPackagesConsentGiven.
        val consent = ShadowDialog.getLatestDialog()
        consent.findViewById<TextView>(R.id.text_view_yes_disclosure).performClick()
        assertTrue(prefs.isQueryPackagesConsentGiven)
        val recycler = list.findViewById<RecyclerView>(R.id.list)
        // Measure and layout, so the RecyclerView creates the holder for row 0.
        recycler.measure(0, 0); recycler.layout(0, 0, 600, 1000)
        assertEquals(1, recycler.adapter!!.itemCount)
        // The click target is the row's R.id.main child, not the item view itself.
        recycler.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.main).performClick()
        assertEquals(setOf(bank), prefs.lockedApps)
    }

    /**
     * There is no submit tap: each setText on the PIN field alone counts as one entered PIN.
     */
    private fun type(setPin: SetPin, vararg entries: String) =
        entries.forEach { setPin.findViewById<EditText>(R.id.pinEditText).setText(it) }

    @Test
    fun setPinStoresPinAndADifferentEmergencyPin() {
        prefs.setEmailUser("kim@example.com")
        val setPin = Robolectric.buildActivity(SetPin::class.java).setup().get()
        // After three entries of the same PIN, the title moves on to the emergency PIN step.
        type(setPin, "1234", "1234", "1234")
        assertEquals("Choose an emergency PIN", setPin.findViewById<TextView>(R.id.titleTextView).text.toString())
        // A mismatched confirmation saves no emergency PIN.
        type(setPin, "5678", "5679")
        assertEquals("", prefs.emergencyPin)
        // A matching pair saves both PINs and starts AppLockMenu, then AppList, in that order.
        type(setPin, "5678", "5678")
        assertEquals("1234", prefs.pin)
        assertEquals("5678", prefs.emergencyPin)
        assertEquals(listOf(AppLockMenu::class.java.name, AppList::class.java.name), startedBy(setPin).classes())
    }

    @Test
    fun setPinWithoutEmailAsksForOneBeforeSaving() {
        val setPin = Robolectric.buildActivity(SetPin::class.java).setup().get()
        // With no e-mail in prefs, the same entries show ProvisionalEmailDialog and leave the PIN
        // unsaved. idle() lets the dialog fragment attach.
        type(setPin, "1234", "1234", "5678", "5678")
        idle()
        assertNotNull(setPin.supportFragmentManager.findFragmentByTag("provisionalEmailDialog") as? ProvisionalEmailDialog)
        assertEquals("", prefs.pin)
    }

    private fun lockScreen(): LockScreen {
        // Reset before every launch, so each lock-screen test starts with this flag false.
        prefs.unlockedFirstTime = false
        return Robolectric.buildActivity(LockScreen::class.java,
            Intent(app, LockScreen::class.java).putExtra("PACKAGE_NAME", bank)).setup().get()
    }

    @Test
    fun rightPinUnlocksTheApp() {
        setPins()
        val screen = lockScreen()
        "1234".forEach { screen.pinpadClicked(it.toString()) }
        assertTrue(bank in prefs.unlockedApps)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun emergencyPinUnlocksAndRaisesEmergencyMode() {
        setPins()
        val screen = lockScreen()
        "9999".forEach { screen.pinpadClicked(it.toString()) }
        // These tests treat 9999 as the emergency PIN. It turns emergency mode on, stores trigger
        // "4", and still adds the app to unlockedApps.
        assertTrue(prefs.isEmergencyModeOn())
        assertEquals("4", prefs.getTriggeredBy())
        assertTrue(bank in prefs.unlockedApps)
    }

    @Test
    fun wrongPinsCountToTheSelfieThresholdThenStartOver() {
        setPins()
        prefs.intruderSelfie = true
        // attemptsSettings is the count of wrong PINs that sets off the selfie, here 3.
        prefs.attemptsSettings = 3
        val screen = lockScreen()
        repeat(2) {
            "0000".forEach { screen.pinpadClicked(it.toString()) }
            // Lets the looper run between wrong tries.
            idle(200)
        }
        // After two wrong PINs the counter reads 2 and no service has started yet.
        assertEquals(2, prefs.attemptsIntruderSelfieAppLock)
        assertNull(shadowOf(app).nextStartedService)
        "0000".forEach { screen.pinpadClicked(it.toString()) }
        // The third wrong PIN reaches 3: EmergencyModeService1 starts with INTRUDER_SELFIE, the
        // counter goes back to 0, and the app stays locked.
        val selfie = shadowOf(app).nextStartedService
        assertEquals(EmergencyModeService1::class.java.name, selfie.component?.className)
        assertTrue(selfie.getBooleanExtra("INTRUDER_SELFIE", false))
        assertEquals(0, prefs.attemptsIntruderSelfieAppLock)
        assertFalse(bank in prefs.unlockedApps)
    }

    @Test
    fun selfieIsNotTakenWhenTheFeatureIsOff() {
        setPins()
        prefs.attemptsSettings = 1
        val screen = lockScreen()
        "0000".forEach { screen.pinpadClicked(it.toString()) }
        // With intruderSelfie left false, even a threshold of 1 starts no service and the counter
        // stays 0.
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(0, prefs.attemptsIntruderSelfieAppLock)
    }

    @Test
    fun fingerprintListeningEndsWithTheLockScreen() {
        setPins()
        prefs.appLockFingerprint = true
        // Simulates hardware with one enrolled fingerprint and a secure keyguard, so LockScreen
        // begins listening for a finger.
        val sensor = Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java))
        sensor.setIsHardwareDetected(true)
        sensor.setDefaultFingerprints(1)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsKeyguardSecure(true)
        prefs.unlockedFirstTime = false
        val controller = Robolectric.buildActivity(LockScreen::class.java,
            Intent(app, LockScreen::class.java).putExtra("PACKAGE_NAME", bank)).setup()

        "1234".forEach { controller.get().pinpadClicked(it.toString()) }
        // Unlocking by PIN and then destroying the activity must end the fingerprint session. The
        // shadow's authenticationSucceeds then throws IllegalStateException, because no
        // authentication is pending.
        controller.pause().stop().destroy()

        assertThrows(IllegalStateException::class.java) { sensor.authenticationSucceeds() }
    }

    /**
     * Builds the window-state event the service gets when a window comes to the front; className
     * defaults to packageName plus ".Main".
     */
    private fun windowEvent(packageName: String, className: String = "$packageName.Main") =
        AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            this.packageName = packageName
            this.className = className
        }

    @Test
    fun serviceLocksALockedAppOnceUntilItIsLeft() {
        prefs.appLock = true
        prefs.lockedApps = setOf(bank)
        val service = Robolectric.buildService(ProtectionAccessibilityService::class.java).create().get()

        // An app missing from lockedApps starts nothing.
        service.onAccessibilityEvent(windowEvent("com.example.notes"))
        assertTrue(startedFromApp().isEmpty())
        service.onAccessibilityEvent(windowEvent(bank))
        val lock = startedFromApp().single()
        assertEquals(LockScreen::class.java.name, lock.component?.className)
        assertEquals(bank, lock.getStringExtra("PACKAGE_NAME"))
        // lockInProgress holds the package while its lock is shown, and a repeated event for it
        // must not start a second LockScreen.
        assertEquals(bank, prefs.lockInProgress)
        service.onAccessibilityEvent(windowEvent(bank))
        assertTrue(startedFromApp().isEmpty())

        // Unlocked: stays open until another app comes to the front.
        prefs.lockInProgress = ""
        // Once the app is unlocked and no lock is in progress, its own events start nothing.
        // Switching to another app and back locks it again.
        prefs.unlockedApps = setOf(bank)
        service.onAccessibilityEvent(windowEvent(bank))
        assertTrue(startedFromApp().isEmpty())
        service.onAccessibilityEvent(windowEvent("com.example.notes"))
        service.onAccessibilityEvent(windowEvent(bank))
        assertEquals(listOf(LockScreen::class.java.name), startedFromApp().classes())
    }

    @Test
    fun powerMenuShowsTheFakeShutdownWhenItIsOn() {
        val service = Robolectric.buildService(ProtectionAccessibilityService::class.java).create().get()
        // The system UI power menu window. Only with fakeShutdownEnabled does the service answer
        // it with FakeShutdown, carrying START_FAKE_SHUTDOWN.
        val powerMenu = windowEvent("com.android.systemui", "com.android.systemui.globalactions.GlobalActionsDialogLite")
        service.onAccessibilityEvent(powerMenu)
        assertTrue(startedFromApp().isEmpty())
        prefs.fakeShutdownEnabled = true
        service.onAccessibilityEvent(powerMenu)
        val fake = startedFromApp().single()
        assertEquals(FakeShutdown::class.java.name, fake.component?.className)
        assertTrue(fake.getBooleanExtra(FakeShutdown.START_FAKE_SHUTDOWN, false))
    }

    /**
     * Depth-first: true if root or any TextView under it shows exactly this text.
     */
    private fun shows(root: View, text: String): Boolean =
        (root is TextView && root.text.toString() == text) ||
            (root is ViewGroup && (0 until root.childCount).any { shows(root.getChildAt(it), text) })

    @Test
    fun forgottenPinsWithoutAnAccountDoNotClaimALinkWasSent() {
        // Only a provisional e-mail and no backend account. The forgot-PINs row must show the
        // try-again message, never the reset-link one.
        prefs.setProvisionalEmailUser("kim@example.com")
        setPins()
        val menu = Robolectric.buildActivity(AppLockMenu::class.java).setup().get()

        menu.findViewById<View>(R.id.forgotPins).performClick()
        idle()

        assertFalse(shows(menu.window.decorView, app.getString(R.string.password_reset_link)))
        assertTrue(shows(menu.window.decorView, app.getString(R.string._please_try_again)))
    }

    @Test
    fun menuRowsChangeThePinMailForgottenPinsAndSetTheSwitches() {
        // Registers the e-mail with BackendAccount, whose field() later shows what forgot PINs
        // wrote for it.
        com.garnetia.reminders.BackendAccount.create(app, "kim@example.com")
        setPins()
        val menu = Robolectric.buildActivity(AppLockMenu::class.java).setup().get()

        menu.findViewById<android.view.View>(R.id.changePin).performClick()
        assertEquals(listOf(SetPin::class.java.name), startedBy(menu).classes())
        menu.findViewById<android.view.View>(R.id.forgotPins).performClick()
        idle()
        // A non-empty forgotPinRequestedAt shows the request reached the record for this e-mail.
        assertTrue(com.garnetia.reminders.BackendAccount.field(app, "kim@example.com", "forgotPinRequestedAt").isNotEmpty())

        // Each switch writes its pref as soon as it is checked, with no save step.
        menu.findViewById<SwitchMaterial>(R.id.fpOnLockScreenSwitch).isChecked = true
        menu.findViewById<SwitchMaterial>(R.id.appCrashSwitch).isChecked = true
        assertTrue(prefs.appLockFingerprint && prefs.crashingEnabled)
    }
}

