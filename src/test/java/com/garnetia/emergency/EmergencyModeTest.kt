/*
 * Drives the app's emergency mode through each of its triggers under Robolectric: the quick
 * settings tile, screen on/off toggles seen by the receivers service, the panic notification's
 * actions, and the settings and home switches that post that notification. Afterwards each test
 * checks the stored flags, the SMS captured by the recording SmsManager shadow and the service the
 * app started or stopped. Every test starts from the base class's reset state plus two contacts
 * and the panic button on. Work that runs on other threads is awaited with waitFor, which keeps
 * idling the main looper between polls.
 */
package com.garnetia.emergency

import android.Manifest
import android.hardware.Camera
import org.robolectric.shadows.ShadowCamera
import java.io.File
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.media.MediaRecorder
import android.service.quicksettings.Tile
import android.widget.TextView
import com.garnetia.Main.EmergencyModeOn
import com.garnetia.Main.MainActivity
import com.garnetia.Main.MainFragment
import com.garnetia.R
import com.garnetia.Services.EmergencyModeService1
import com.garnetia.Services.EnableReceivers
import com.garnetia.Settings.PanicButtonSettings
import com.garnetia.Settings.SimSelection
import com.garnetia.db.DBUtil
import com.google.android.material.switchmaterial.SwitchMaterial
import com.garnetia.Tiles.Sos
import com.garnetia.Utils.emergencyOn
import com.garnetia.Utils.panicButtonNotification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** Emergency mode and the ways the panic button raises it. */
@RunWith(RobolectricTestRunner::class)
class EmergencyModeTest : EmergencyTestBase() {

    /**
     * JUnit runs the base class's freshState before this, so the contacts and the flag are added
     * to an already cleared state.
     */
    @Before
    fun twoContactsAndPanicButtonOn() {
        addContacts(ann, bob)
        prefs.setPanicButton(true)
    }

    /**
     * The shared check for a raised emergency: the flag, the trigger code passed in, one SMS per
     * contact in contact order, and EmergencyModeService1 as the next service started.
     */
    private fun assertEmergencyRaised(trigger: String) {
        assertTrue(prefs.isEmergencyModeOn())
        assertEquals(trigger, prefs.getTriggeredBy())
        // Each contact's code is joined to its number with spaces dropped: "+1" and "5550100" give
        // "+15550100", and "+44" and "7700 900123" give "+447700900123".
        assertEquals(listOf("+15550100", "+447700900123"), smsTo())
        // nextStartedService takes the entry off the shadow's queue, so each call looks at the
        // next start.
        assertEquals(EmergencyModeService1::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun intruderSelfieSavesAFrontCameraPicture() {
        grant(Manifest.permission.CAMERA)
        // Back camera at id 0 and front at id 1, so an open of id 1 can only be the front camera.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        // The service gets the INTRUDER_SELFIE extra directly instead of through emergencyOn;
        // startCommand passes flags 0 and start id 1.
        Robolectric.buildService(EmergencyModeService1::class.java,
            Intent(app, EmergencyModeService1::class.java).putExtra(EmergencyModeService1.INTRUDER_SELFIE, true))
            .create().startCommand(0, 1)
        idle()
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
        // list() gives null when the directory is missing; orEmpty turns that into an empty array,
        // so the assertion fails instead of throwing.
        val saved = File(app.filesDir, "emergency").list().orEmpty()
        assertTrue(saved.joinToString(), saved.any { it.startsWith("intruder_") && it.endsWith(".jpg") })
    }

    @Test
    fun sosTileRaisesEmergencyAndASecondTapEndsIt() {
        prefs.setPanicButtonTile(true)
        val tile = Robolectric.buildService(Sos::class.java).create().get()

        // The first click raises emergency with trigger code "1" and marks the tile active.
        tile.onClick()
        assertEmergencyRaised("1")
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)

        // A second click on the same instance ends it, marks the tile inactive and shows the
        // not-in-emergency toast.
        tile.onClick()
        assertFalse(prefs.isEmergencyModeOn())
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        assertEquals(app.getString(R.string.i_am_not_in_emergency), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun fourScreenTogglesWithinTheWindowRaiseEmergency() {
        prefs.setPanicPowerButton(true)
        Robolectric.buildService(EnableReceivers::class.java).create()

        // Even i (0 and 2) sends SCREEN_OFF and odd i sends SCREEN_ON, 300 ms of looper time
        // apart, so all four fall within about 0.9 s.
        repeat(4) { i ->
            app.sendBroadcast(Intent(if (i % 2 == 0) Intent.ACTION_SCREEN_OFF else Intent.ACTION_SCREEN_ON))
            idle(300)
            Thread.sleep(50) // each toggle is counted on a thread of its own
        }
        // emergencyOn runs on the receiver's thread; the service start is its last step
        waitFor { shadowOf(app).peekNextStartedService() != null }

        assertEmergencyRaised("1")
    }

    @Test
    fun togglesSpreadBeyondTwoAndAHalfSecondsDoNot() {
        prefs.setPanicPowerButton(true)
        Robolectric.buildService(EnableReceivers::class.java).create()

        // Three toggles 100 ms apart count toward the window, but on their own they are one short.
        repeat(3) {
            app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
            idle(100)
            Thread.sleep(50)
        }
        // The condition is never true, so this just spends 500 ms of wall time idling while the
        // counting threads finish.
        waitFor(500) { false }
        // Moves the looper clock 2.6 s on, so the fourth toggle lands outside the window of the
        // first three.
        idle(2600)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        idle()
        waitFor(500) { false }

        // Four toggles spread that wide raise nothing: no flag and no SMS.
        assertFalse(prefs.isEmergencyModeOn())
        assertTrue(RecordingSmsManager.sent.isEmpty())
    }

    @Test
    fun eachCountedToggleEndsItsThread() {
        prefs.setPanicPowerButton(true)
        Robolectric.buildService(EnableReceivers::class.java).create()
        // Counts live threads named panic-button-handler, the name given to each toggle's thread.
        val counting = { Thread.getAllStackTraces().keys.count { it.name == "panic-button-handler" } }

        repeat(2) {
            app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
            idle()
        }
        // Waits up to the default 2 s; the assertion then fails if any counting thread is still
        // alive.
        waitFor { counting() == 0 }

        assertEquals(0, counting())
    }

    /** The panic notification (id 2) once PanicButtonWorker has posted it, with the titles of its actions. */
    private fun panicNotificationActions(): List<String>? {
        // Re-reads the shadow on each call, because the worker posts notification 2 later on its
        // own.
        val posted = { shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2) }
        // If nothing is posted within 5 s, posted() stays null and the caller's list comparison
        // fails.
        waitFor(5000) { posted() != null }
        // A posted notification without actions maps to an empty list, which is what the home
        // switch's off case expects.
        return posted()?.let { n -> n.actions.orEmpty().map { it.title.toString() } }
    }

    @Test
    fun turningThePanicButtonOnRunsTheWorkerThatPostsThePanicNotification() {
        // Starts WorkManager from the startup provider, because the base class clears
        // WorkManager's singletons before each test.
        startAppProcess()
        // The panic button starts off so the click turns it on; a logged-in user, the panic
        // permissions and accessibility are set before the screen opens.
        prefs.setPanicButton(false)
        DBUtil.setisUserLogged(true)
        grant(*PANIC_PERMISSIONS)
        enableAccessibility()
        Robolectric.buildService(EnableReceivers::class.java).create()
        val screen = Robolectric.buildActivity(PanicButtonSettings::class.java).setup().get()

        screen.findViewById<SwitchMaterial>(R.id.panicButtonSwitch).performClick()
        idle()
        assertTrue(prefs.getPanicButton())
        // Expected action titles in order: voice note, then emergency call.
        assertEquals(listOf(app.getString(R.string.voice_note), app.getString(R.string.emergency_call)), panicNotificationActions())
    }

    @Test
    fun theHomeTabsPanicSwitchChangesThePanicNotification() {
        startAppProcess()
        Robolectric.buildService(EnableReceivers::class.java).create()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            .supportFragmentManager.findFragmentById(R.id.fragment_container) as MainFragment
        val switch = home.rootView.findViewById<SwitchMaterial>(R.id.panicButtonSwitch)

        // Setting isChecked still notifies the switch's change listener, so this acts as a toggle
        // by the user.
        switch.isChecked = false
        // When off, notification 2 is still posted but carries no actions; a missing notification
        // would give null and fail.
        assertEquals(emptyList<String>(), panicNotificationActions())
        // Clears notification 2, so the next wait sees only the one posted after switching on.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        switch.isChecked = true
        assertEquals(2, panicNotificationActions()?.size)
    }

    @Test
    fun notificationButtonRaisesEmergencyAndRecordsAVoiceNote() {
        grant(Manifest.permission.RECORD_AUDIO)
        enableAccessibility()
        // The notification is built directly, without posting, so its PendingIntents can be fired
        // by hand.
        val notification = app.panicButtonNotification()
        assertEquals(app.getString(R.string.voice_note), notification.actions[0].title.toString())

        // Fires the voice-note action; after idling, the shadow holds the service intent it
        // started.
        notification.actions[0].actionIntent.send()
        idle()
        val service = shadowOf(app).nextStartedService
        assertTrue(service.getBooleanExtra("PANIC_AUDIO_EC", false))
        // The captured intent is replayed into a real service instance, so its create and start
        // code run.
        val running = Robolectric.buildService(EmergencyModeService1::class.java, service).create().startCommand(0, 1).get()

        // The notification route reports trigger code "2", unlike the tile's and the toggles' "1".
        assertEmergencyRaised("2")
        // Reads the service's private recorder field by reflection to check its shadow's state and
        // output path.
        val recorder = shadowOf(ReflectionHelpers.getField<MediaRecorder>(running, "recorder"))
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.state)
        assertTrue(recorder.outputPath.contains("/emergency/audio_"))
    }

    @Test
    fun turningEmergencyOffTellsTheContactsAndStopsTheService() {
        emergencyOn(app, "1")
        // Clears the SMS sent when raising, so only the turn-off messages are counted.
        RecordingSmsManager.sent.clear()
        val activity = Robolectric.buildActivity(EmergencyModeOn::class.java).setup().get()

        activity.findViewById<TextView>(R.id.turnOffEmergencyModeButtonFromKnowMore).performClick()

        assertFalse(prefs.isEmergencyModeOn())
        // Two messages with one distinct text: each of the two contacts gets the not-in-emergency
        // string.
        assertEquals(setOf(app.getString(R.string.i_am_not_in_emergency)), RecordingSmsManager.sent.map { it.text }.toSet())
        assertEquals(2, RecordingSmsManager.sent.size)
        assertEquals(EmergencyModeService1::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun emergencySmsCarriesTheLocationOnlyWhileContactsMaySeeIt() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        // A GPS location at latitude 51.5 and longitude -0.12 is set as the last known location.
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 51.5; longitude = -0.12; time = 1000 }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)

        emergencyOn(app, "1")
        // The link puts latitude before longitude: q=51.5,-0.12.
        assertTrue(RecordingSmsManager.sent[0].text.contains("https://maps.google.com/?q=51.5,-0.12"))

        RecordingSmsManager.sent.clear()
        // With location access for contacts off, the text is exactly emergency_sms_text, without a
        // link.
        prefs.setECLocationAccess(false)
        emergencyOn(app, "1")
        assertEquals(app.getString(R.string.emergency_sms_text), RecordingSmsManager.sent[0].text)
    }

    @Test
    fun smsGoesThroughTheSimChosenInSimSelection() {
        emergencyOn(app, "1")
        // Before any choice, every SMS goes through a manager whose subId is DEFAULT_SIM.
        assertEquals(setOf(RecordingSmsManager.DEFAULT_SIM), RecordingSmsManager.sent.map { it.subId }.toSet())

        val screen = Robolectric.buildActivity(SimSelection::class.java).setup().get()
        // Tapping the second SIM stores the choice and closes the screen.
        screen.findViewById<TextView>(R.id.sim2).performClick()
        assertTrue(screen.isFinishing)
        RecordingSmsManager.sent.clear()
        emergencyOn(app, "1")

        // Afterwards every SMS carries subId 2.
        assertEquals(setOf(2), RecordingSmsManager.sent.map { it.subId }.toSet())
    }

    @Test
    fun panicButtonNotificationShowsTheCustomisedLabelsAndDialsTheStoredNumber() {
        prefs.setNotificationButton2("Call mum")
        prefs.setEmergencyCallPhone("112")

        val notification = app.panicButtonNotification()

        // The second action, actions[1], shows the customised label.
        assertEquals("Call mum", notification.actions[1].title.toString())
        // savedIntent is the intent wrapped inside the action's PendingIntent.
        val dial = shadowOf(notification.actions[1].actionIntent).savedIntent
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The dial URI is "tel:" followed by the stored number.
        assertEquals("tel:112", dial.data.toString())
        assertNotNull(notification.contentIntent)
    }

    /**
     * Writes both the enabled-services list and the master flag, so a check of either value sees
     * the service as on.
     */
    private fun enableAccessibility() {
        android.provider.Settings.Secure.putString(
            app.contentResolver, android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ACCESSIBILITY_SERVICE
        )
        android.provider.Settings.Secure.putInt(app.contentResolver, android.provider.Settings.Secure.ACCESSIBILITY_ENABLED, 1)
    }

    companion object {
        /** The app's accessibility service as the system lists it (protect's class). */
        val PANIC_PERMISSIONS = arrayOf(
            Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA
        )
        /**
         * In flattened component form, package then "/" then the full class name.
         */
        const val ACCESSIBILITY_SERVICE = "com.garnetia/com.garnetia.Services.ProtectionAccessibilityService"
    }
}
