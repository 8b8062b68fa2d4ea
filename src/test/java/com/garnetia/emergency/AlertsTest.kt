/*
 * Drives the low-battery SMS alarm and the car-collision watch through their receivers, services
 * and settings screens under Robolectric. Two contacts are added before every test. Low-battery
 * tests arm the check by creating EnableReceivers and sending ACTION_BATTERY_LOW. They then take
 * the single scheduled alarm's intent and hand it to AlarmReceiver themselves after setting a
 * sticky battery level. Crash-watch tests start AccelerometerService with chosen location
 * providers, feed it accelerometer events and simulated locations, and check which activity or
 * service was started or stopped. Sent texts are read from RecordingSmsManager.
 */
package com.garnetia.emergency

import android.Manifest
import android.app.AlarmManager
import android.content.ComponentName
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garnetia.BroadcastReceivers.ActivityRecognitionReceiver
import com.garnetia.BroadcastReceivers.AlarmReceiver
import com.garnetia.BroadcastReceivers.BatteryLevelReceiver
import com.garnetia.BroadcastReceivers.PowerReceiver
import com.garnetia.BroadcastReceivers.ScreenReceiver
import com.garnetia.BroadcastReceivers.WifiSwitchTrackerReceiver
import com.garnetia.ChildInEmergency.AccidentDetectedBuffer
import com.garnetia.R
import com.garnetia.Services.AccelerometerService
import com.garnetia.Services.EnableReceivers
import com.garnetia.Settings.CarCollisionDetectorSettings
import com.garnetia.db.DBUtil
import com.garnetia.start.hostHasAccelerometer
import com.garnetia.start.vehicleTransition
import com.google.android.gms.location.ActivityTransition
import com.google.android.material.switchmaterial.SwitchMaterial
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
import org.robolectric.shadows.SensorEventBuilder

/** Low-battery SMS and the car-collision watch. */
@RunWith(RobolectricTestRunner::class)
class AlertsTest : EmergencyTestBase() {

    /**
     * A getter, so every access reads the shadow's current alarm list.
     */
    private val alarmManager get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Before
    fun twoContacts() {
        addContacts(ann, bob)
    }

    /**
     * Sticky, so a later read of the battery state sees this level. With a scale of 100 the level
     * is the percentage itself, e.g. 5 of 100 = 5 %.
     */
    private fun batteryAt(percent: Int) = app.sendStickyBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100)
    )

    /** Low battery arms the repeating check; returns the intent the alarm would deliver. */
    private fun armLowBatteryCheck(): Intent {
        // Low-battery SMS must be enabled, or the alarm is not expected at all.
        prefs.setLowBatterySms(true)
        Robolectric.buildService(EnableReceivers::class.java).create()
        app.sendBroadcast(Intent(Intent.ACTION_BATTERY_LOW))
        idle()
        // single() fails on zero or several alarms, so arming must schedule exactly one.
        val alarm = alarmManager.scheduledAlarms.single()
        return shadowOf(alarm.operation).savedIntent
    }

    @Test
    fun lowBatteryAtFivePercentTextsBothContactsOnceArmed() {
        val check = armLowBatteryCheck()
        assertTrue(check.getBooleanExtra(AlarmReceiver.CHECK_BATTERY, false))

        batteryAt(5)
        AlarmReceiver().onReceive(app, check)

        // At 5 % both contacts are texted, in stored order. Afterwards no alarm remains, so the
        // check does not repeat.
        assertEquals(listOf("+15550100", "+447700900123"), smsTo())
        assertEquals(app.getString(R.string.low_battery_sms_text), RecordingSmsManager.sent[0].text)
        assertTrue(alarmManager.scheduledAlarms.isEmpty())
    }

    @Test
    fun batteryAboveTheThresholdSendsNothing() {
        val check = armLowBatteryCheck()

        batteryAt(7)
        AlarmReceiver().onReceive(app, check)

        assertTrue(RecordingSmsManager.sent.isEmpty())
        // At 7 % nothing is sent and the one alarm stays scheduled for the next check.
        assertEquals(1, alarmManager.scheduledAlarms.size)
    }

    @Test
    fun pluggingInTheChargerCancelsTheCheck() {
        armLowBatteryCheck()

        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        idle()

        // Connecting power removes the armed alarm.
        assertTrue(alarmManager.scheduledAlarms.isEmpty())
    }

    @Test
    fun aStoppedReceiverServiceLeavesNoReceiverBehind() {
        Robolectric.buildService(EnableReceivers::class.java).create().destroy()

        val left = shadowOf(app).registeredReceivers.map { it.broadcastReceiver.javaClass }
        // None of the four receiver classes may stay registered on the application after the
        // service is destroyed.
        assertTrue(left.none { it in listOf(ScreenReceiver::class.java, BatteryLevelReceiver::class.java, PowerReceiver::class.java, WifiSwitchTrackerReceiver::class.java) })
        // LocalBroadcastManager.sendBroadcast returns false when no receiver matches, so the local
        // receiver is gone too.
        assertFalse(LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(EnableReceivers.RECEIVERS_RECEIVER)))
    }

    @Test
    fun enteringAVehicleStartsTheCrashWatchAndLeavingStopsIt() {
        prefs.setCollisionDetector(true)

        ActivityRecognitionReceiver().onReceive(app, vehicleTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER))
        // A vehicle entry with the detector on starts AccelerometerService; the matching exit
        // stops it.
        assertEquals(AccelerometerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        ActivityRecognitionReceiver().onReceive(app, vehicleTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT))
        assertEquals(AccelerometerService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun noCrashWatchWhileTheDetectorIsOff() {
        ActivityRecognitionReceiver().onReceive(app, vehicleTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER))

        // The detector is off by default, so entering a vehicle starts no service.
        assertNull(shadowOf(app).nextStartedService)
    }

    private val locationManager get() = app.getSystemService(LocationManager::class.java)
    /**
     * Set by startCrashWatch; jolt() must only run after it.
     */
    private lateinit var accelerometer: Sensor

    /** The crash watch running with GPS on, and network location on unless [network] is false. */
    private fun startCrashWatch(network: Boolean = true): AccelerometerService {
        // The app process is started before the service is created. startCommand(0, 1) passes no
        // flags and start id 1.
        startAppProcess()
        accelerometer = hostHasAccelerometer(app)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network)
        return Robolectric.buildService(AccelerometerService::class.java).create().startCommand(0, 1).get()
    }

    /** A resting phone, then a jolt of about 5 g on one axis. */
    private fun jolt() {
        val sensorManager = app.getSystemService(SensorManager::class.java)
        // At rest the reading is gravity only: 9.8 m/s² on z.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0f, 0f, 9.8f)).build())
        // 50 m/s² on x with gravity on z gives √(50² + 9.8²) ≈ 50.95 m/s², about 5.2 g.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(50f, 0f, 9.8f)).build())
    }

    /** Two fixes at the same place; the second from [second], by default the other provider the service listens to. */
    private fun standStill(second: String = LocationManager.NETWORK_PROVIDER) {
        // The first location is at t = 1000 ms. idle(2100) moves the clock past the interval
        // before the next one.
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.0; longitude = 11.0; time = 1000 }
        shadowOf(locationManager).simulateLocation(fix)
        idle(2100)
        // The second location is 0.00001° of latitude (about 1.1 m) away, 60 s later, so the speed
        // is near 0.02 m/s and the phone counts as stopped.
        shadowOf(locationManager).simulateLocation(Location(second).apply {
            latitude = 48.00001; longitude = 11.0; time = 61_000; elapsedRealtimeNanos = 60_000_000_000L
        })
        idle()
    }

    @Test
    fun aJoltWhileStandingStillOpensTheAccidentCountdown() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        val service = startCrashWatch()

        jolt()
        standStill()

        val next = shadowOf(service.application).nextStartedActivity
        assertEquals(AccidentDetectedBuffer::class.java.name, next.component!!.className)
    }

    @Test
    fun aJoltWithNetworkLocationOffStillOpensTheAccidentCountdownFromGps() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        val service = startCrashWatch(network = false)

        jolt()
        // With network location off, both readings come from GPS.
        standStill(LocationManager.GPS_PROVIDER)

        assertEquals(AccidentDetectedBuffer::class.java.name, shadowOf(service.application).nextStartedActivity?.component?.className)
    }

    @Test
    fun aJoltBeforeLocationIsAllowedLeavesTheWatchReadyForTheNext() {
        val service = startCrashWatch()
        // This jolt comes before location permission is granted. The later jolt must still open
        // the countdown, so the first one cannot leave the watch stuck.
        jolt()
        grant(Manifest.permission.ACCESS_FINE_LOCATION)

        jolt()
        standStill()

        assertEquals(AccidentDetectedBuffer::class.java.name, shadowOf(service.application).nextStartedActivity.component!!.className)
    }

    @Test
    fun locationSwitchedOffMidRunEndsThatRunAndTheNextJoltStartsAFreshOne() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        val service = startCrashWatch()
        jolt()
        // A location in another place starts a run that is then cut off when both providers turn
        // off.
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 40.0; longitude = 3.0 })
        idle(2100)

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        // idle() lets the service react to the providers turning off before they come back on.
        idle()
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        jolt()
        standStill()

        // After the providers return, a fresh jolt and standstill still open the countdown.
        assertEquals(AccidentDetectedBuffer::class.java.name, shadowOf(service.application).nextStartedActivity.component!!.className)
    }

    @Test
    fun accidentCountdownRaisesEmergencyUnlessCancelled() {
        val cancelled = Robolectric.buildActivity(AccidentDetectedBuffer::class.java).setup().get()
        // Cancel is tapped before the countdown ends. Waiting a further second past COUNTDOWN_MS
        // shows that emergency mode stays off.
        cancelled.findViewById<TextView>(R.id.accidentCancel).performClick()
        idle(AccidentDetectedBuffer.COUNTDOWN_MS + 1000)
        assertFalse(prefs.isEmergencyModeOn())

        val screen = Robolectric.buildActivity(AccidentDetectedBuffer::class.java).setup().get()
        // Left alone past the countdown, the screen turns emergency mode on, records the trigger,
        // texts both contacts and finishes.
        idle(AccidentDetectedBuffer.COUNTDOWN_MS + 1000)

        assertTrue(prefs.isEmergencyModeOn())
        assertEquals("3", prefs.getTriggeredBy())
        assertEquals(listOf("+15550100", "+447700900123"), smsTo())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun openingTheScreenWithTheDetectorOnOpensNothingElse() {
        DBUtil.setisUserLogged(true)
        prefs.setCollisionDetector(true)
        // All three permissions are granted, so opening the screen has no permission request to
        // make.
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.SEND_SMS)
        // a phone with a vendor power manager, for which turning the detector on opens the permission screen
        shadowOf(app.packageManager).addActivityIfNotPresent(
            ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"))

        val screen = Robolectric.buildActivity(CarCollisionDetectorSettings::class.java).setup().get()

        assertTrue(screen.findViewById<SwitchMaterial>(R.id.collisionDetectorSwitch).isChecked)
        // The switch shows the stored state, and opening the screen starts nothing.
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun turningTheDetectorOffStopsTheCrashWatch() {
        DBUtil.setisUserLogged(true)
        prefs.setCollisionDetector(true)
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.SEND_SMS)
        val screen = Robolectric.buildActivity(CarCollisionDetectorSettings::class.java).setup().get()
        // Empties the queue of services stopped while the screen was set up. The next read then
        // sees only the stop caused by the click.
        while (shadowOf(app).nextStoppedService != null) Unit

        screen.findViewById<SwitchMaterial>(R.id.collisionDetectorSwitch).performClick()

        assertFalse(prefs.getCollisionDetector())
        // Switching off clears the preference and stops AccelerometerService.
        assertEquals(AccelerometerService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
