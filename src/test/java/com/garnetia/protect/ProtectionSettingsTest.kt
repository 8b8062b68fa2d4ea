/*
 * Drives the protection screens through their real views and checks the stored prefs, the started
 * activities and the component states that result. Most tests build a screen, toggle a switch or
 * click a view, then assert on prefs or on intents drained with startedBy. The ProtectTestBase
 * helpers are called first to meet the sign-in, permission and PIN conditions a switch requires,
 * and tests of a refusal call fewer of them. hub opens the settings tab inside MainActivity, and
 * press turns calculator characters into button clicks.
 */
package com.garnetia.protect

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.service.quicksettings.Tile
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garnetia.ChildInEmergency.FakeShutdown
import com.garnetia.Dialogs.ProvisionalEmailDialog
import com.garnetia.GetStarted.GetStartedActivity
import com.garnetia.Main.Calculator
import com.garnetia.Main.MainActivity
import com.garnetia.Permission.PermissionActivity
import com.garnetia.R
import com.garnetia.Settings.CalculatorSettings
import com.garnetia.Settings.FakeAirplaneModeSettings
import com.garnetia.Settings.FakeShutdownSettings
import com.garnetia.Settings.IntruderSelfieSettings
import com.garnetia.Settings.SettingsFragment
import com.garnetia.Tiles.AirplaneMode
import com.garnetia.db.DBUtil
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The settings hub rows, fake shutdown, fake airplane mode, camouflage and intruder selfie. */
@RunWith(RobolectricTestRunner::class)
class ProtectionSettingsTest : ProtectTestBase() {

    /**
     * Selects the settings tab, then idles so the fragment transaction commits before the fragment
     * is looked up. It then drains whatever MainActivity started during setup, so a later
     * startedBy sees only intents caused by the test's own clicks.
     */
    private fun hub(): Pair<MainActivity, View> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.nav_settings
        idle()
        startedBy(activity)
        val tab = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as SettingsFragment
        return activity to tab.requireView()
    }

    @Test
    fun hubFeatureRowsOpenTheirScreenOrGetStartedForABasicUser() {
        signIn()
        val (activity, view) = hub()
        view.findViewById<View>(R.id.fakeShutDown).performClick()
        view.findViewById<View>(R.id.hideHammer).performClick()
        assertEquals(listOf(FakeShutdownSettings::class.java.name, CalculatorSettings::class.java.name), startedBy(activity).classes())

        // With the basic-user value and the get-started flag both set to 1, the fake airplane row
        // is expected to open GetStartedActivity instead of its settings screen.
        DBUtil.setIsBasicUser(1)
        DBUtil.setshowGetStartedFlag(1)
        view.findViewById<View>(R.id.fakeAirplane).performClick()
        assertEquals(listOf(GetStartedActivity::class.java.name), startedBy(activity).classes())
    }

    @Test
    fun fakeShutdownSwitchNeedsSignInPermissionsAndPins() {
        val screen = Robolectric.buildActivity(FakeShutdownSettings::class.java).setup().get()
        val switch = screen.findViewById<SwitchMaterial>(R.id.fakeShutdownSwitch)
        // There are three stages. Signed out, the switch snaps back and a dialog shows. Signed in
        // but missing grants, it opens PermissionActivity and leaves the pref off. It sticks only
        // after accessibility, overlay, device admin and PINs are all in place.
        switch.isChecked = true
        assertFalse(switch.isChecked)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        signIn()
        switch.isChecked = true
        assertEquals(listOf(PermissionActivity::class.java.name), startedBy(screen).classes())
        assertFalse(prefs.fakeShutdownEnabled)

        enableAccessibility(); allowOverlay(); grantDeviceAdmin(); setPins()
        switch.isChecked = true
        assertTrue(prefs.fakeShutdownEnabled)
        // Unchecking setting1Switch is expected to clear the value read by
        // getFakeShutdownAlwaysOn.
        screen.findViewById<SwitchMaterial>(R.id.setting1Switch).isChecked = false
        assertFalse(prefs.getFakeShutdownAlwaysOn())
    }

    @Test
    fun fakeShutdownScreenIsLeftWithThePinFromItsPinPad() {
        setPins()
        // The START_FAKE_SHUTDOWN extra makes the screen start in its active state, which the test
        // confirms through fakeShutdownState before it taps.
        val controller = Robolectric.buildActivity(FakeShutdown::class.java,
            Intent(app, FakeShutdown::class.java).putExtra(FakeShutdown.START_FAKE_SHUTDOWN, true)).setup().visible()
        val screen = controller.get()
        assertTrue(prefs.fakeShutdownState)
        screen.findViewById<View>(R.id.fakeShutdownRoot).performClick()
        // The PIN layout is checked only after idle(3000), so the test expects its reveal to come
        // from delayed work after the tap, not from the tap itself.
        idle(3000)
        assertEquals(View.VISIBLE, screen.findViewById<LinearLayout>(R.id.pinLayout).visibility)
        val pad = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // Measuring and laying out the RecyclerView lets it bind view holders. Without this,
        // findViewHolderForAdapterPosition returns null and the loop below throws.
        pad.measure(0, 0); pad.layout(0, 0, 600, 1000)
        // Keys: position 0..8 = "1".."9", 10 = "0", 11 = delete.
        for (position in listOf(0, 1, 4, 11, 2, 3)) {
            // Using the key map above, the positions enter 1, 2 and 5, delete the 5, then enter 3
            // and 4, leaving 1234, the PIN from setPins. This also checks that delete removes the
            // last digit.
            pad.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(
                if (position == 11) R.id.deleteView else R.id.numberView).performClick()
        }
        assertTrue(screen.isFinishing)
        assertFalse(prefs.fakeShutdownState)
        assertTrue(prefs.isFakeShutdownUnlocked)
    }

    @Test
    fun emergencyPinOnFakeShutdownRaisesEmergencyMode() {
        setPins()
        val screen = Robolectric.buildActivity(FakeShutdown::class.java,
            Intent(app, FakeShutdown::class.java).putExtra(FakeShutdown.START_FAKE_SHUTDOWN, true)).setup().get()
        "1239".forEach { screen.pinpadClicked(it.toString()) }
        // 1239 matches neither PIN, so the screen stays and emergency mode stays off. The test
        // expects that wrong four-digit entry to be discarded, so the following 9999 is read on
        // its own as the emergency PIN.
        assertFalse(screen.isFinishing)
        assertFalse(prefs.isEmergencyModeOn())
        "9999".forEach { screen.pinpadClicked(it.toString()) }
        assertTrue(prefs.isEmergencyModeOn())
        // This path is expected to record "5" as the trigger.
        assertEquals("5", prefs.getTriggeredBy())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun fakeAirplaneTileRaisesEmergencyAfterTheTimeBuffer() {
        // Every condition is met before toggling: an active subscription, sign-in, a contact, the
        // permissions and accessibility. The emergency switch refuses without them, as the next
        // test shows.
        prefs.setSubscription("active")
        signIn(); addContact(); grantEmergencyPermissions(); enableAccessibility()
        val settings = Robolectric.buildActivity(FakeAirplaneModeSettings::class.java).setup().get()
        settings.findViewById<SwitchMaterial>(R.id.fakeAirplanemodeSwitch).isChecked = true
        settings.findViewById<SwitchMaterial>(R.id.emSwitch).isChecked = true
        settings.findViewById<SwitchMaterial>(R.id.bufferSwitch).isChecked = true
        assertTrue(prefs.fakeAirplaneMode && prefs.emergencyOnFakeAirplane && prefs.fakeAirplaneTimeBuffer)

        // The tile service is created and clicked directly. It turns active at once, while
        // emergency mode waits out the time buffer that idle(5000) lets pass, and then records "7"
        // as the trigger.
        val tile = Robolectric.buildService(AirplaneMode::class.java).create().get()
        tile.onClick()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        assertFalse(prefs.isEmergencyModeOn())
        idle(5000)
        assertTrue(prefs.isEmergencyModeOn())
        assertEquals("7", prefs.getTriggeredBy())
    }

    @Test
    fun emergencyOnAirplaneWithoutPermissionsOpensThePermissionScreen() {
        signIn(); addContact()
        val settings = Robolectric.buildActivity(FakeAirplaneModeSettings::class.java).setup().get()
        // Signed in with a contact but without runtime permissions, this switch reverts, the pref
        // stays off, the buffer row stays hidden and PermissionActivity opens.
        settings.findViewById<SwitchMaterial>(R.id.emSwitch).isChecked = true
        assertFalse(prefs.emergencyOnFakeAirplane)
        assertFalse(settings.findViewById<SwitchMaterial>(R.id.emSwitch).isChecked)
        assertEquals(View.GONE, settings.findViewById<View>(R.id.bufferLayout).visibility)
        assertEquals(listOf(PermissionActivity::class.java.name), startedBy(settings).classes())
    }

    @Test
    fun camouflageSwapsTheLauncherAliases() {
        signIn(); setPins()
        val settings = Robolectric.buildActivity(CalculatorSettings::class.java).setup().get()
        // On CalculatorSettings the switch id is fakeShutdownSwitch. With PINs set, turning it on
        // enables the Alias_2 component and disables Alias_0 through the PackageManager.
        settings.findViewById<SwitchMaterial>(R.id.fakeShutdownSwitch).isChecked = true
        val pm = app.packageManager
        assertTrue(prefs.calculatorEnabled)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(ComponentName(app, "com.garnetia.Alias_2")))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(ComponentName(app, "com.garnetia.Alias_0")))
    }

    @Test
    fun camouflageWithoutPinsAsksForThem() {
        signIn()
        val settings = Robolectric.buildActivity(CalculatorSettings::class.java).setup().get()
        settings.findViewById<SwitchMaterial>(R.id.fakeShutdownSwitch).isChecked = true
        assertFalse(prefs.calculatorEnabled)
        // Without PINs the switch leaves calculatorEnabled off and starts exactly one activity,
        // whose intent carries COMES_FROM_FAKE_SHUTDOWN set to true.
        val setPin = startedBy(settings).single()
        assertTrue(setPin.getBooleanExtra("COMES_FROM_FAKE_SHUTDOWN", false))
    }

    /**
     * Digits index the btn0..btn9 list by key - '0', so '7' gives index 7. Operators, '=' and '.'
     * are matched first. Any other character falls outside the list and throws.
     */
    private fun press(calculator: Calculator, keys: String) = keys.forEach { key ->
        val id = when (key) {
            '+' -> R.id.btnPlus; '-' -> R.id.btnMinus; '×' -> R.id.btnMultiply; '÷' -> R.id.btnDivide
            '=' -> R.id.btnEquals; '.' -> R.id.btnDot
            else -> listOf(R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9)[key - '0']
        }
        calculator.findViewById<Button>(id).performClick()
    }

    @Test
    fun calculatorOpensTheAppOnlyWithThePin() {
        setPins()
        val calculator = Robolectric.buildActivity(Calculator::class.java).setup().get()
        // 1235= shows 1235 and starts nothing, because it is not the PIN. After clearing, 1234=
        // matches the PIN, opens MainActivity and finishes the calculator.
        press(calculator, "1235=")
        assertEquals("1235", calculator.findViewById<TextView>(R.id.expression).text.toString())
        assertTrue(startedBy(calculator).isEmpty())
        calculator.findViewById<Button>(R.id.btnClear).performClick()
        press(calculator, "1234=")
        assertEquals(listOf(MainActivity::class.java.name), startedBy(calculator).classes())
        assertTrue(calculator.isFinishing)
    }

    @Test
    fun calculatorCalculates() {
        setPins()
        val calculator = Robolectric.buildActivity(Calculator::class.java).setup().get()
        // Multiplication and division come first: 12 + 12 - 0.25 gives 23.75. Strict left-to-right
        // evaluation would give 14.75.
        press(calculator, "12+3×4-1÷4=")
        assertEquals("23.75", calculator.findViewById<TextView>(R.id.expression).text.toString())
        // evaluate returns the result as a string, with no trailing .0 on whole results, as -2
        // shows. It returns null for division by zero and for a trailing operator, and accepts a
        // leading minus.
        assertEquals("3.5", Calculator.evaluate("7÷2"))
        assertNull(Calculator.evaluate("1÷0"))
        assertNull(Calculator.evaluate("5+"))
        assertEquals("-2", Calculator.evaluate("-5+3"))
    }

    @Test
    fun intruderSelfieNeedsCameraAndAnEmail() {
        // The user is logged in with the camera granted but has no stored email. The switch leaves
        // intruderSelfie off and shows ProvisionalEmailDialog, and idle lets that dialog's
        // fragment commit before the lookup by tag. Once an email is stored, the same toggle
        // sticks.
        DBUtil.setisUserLogged(true)
        grantEmergencyPermissions()
        val settings = Robolectric.buildActivity(IntruderSelfieSettings::class.java).setup().get()
        val switch = settings.findViewById<SwitchMaterial>(R.id.intruderSelfieSwitch)
        switch.isChecked = true
        idle()
        assertFalse(prefs.intruderSelfie)
        assertNotNull(settings.supportFragmentManager.findFragmentByTag("provisionalEmailDialog") as? ProvisionalEmailDialog)

        prefs.setEmailUser("kim@example.com")
        switch.isChecked = true
        assertTrue(prefs.intruderSelfie)
    }
}
