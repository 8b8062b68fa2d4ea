/*
 * Watches the accelerometer for a sudden jolt, then uses two location fixes to judge whether the
 * phone stayed put, and if so opens the accident screen. A spike in processData calls
 * thresholdMet, which starts location updates, holds a partial wake lock and schedules screen
 * wakes. The first fix is stored in getLocation, and two seconds later a walking watch begins in
 * processData. The next fix goes to locationDifference, which resets the shared flags and
 * coordinates so a new spike can start another run. While a run is active, new spikes are ignored.
 */
package com.garnetia.Services

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.garnetia.ChildInEmergency.AccidentDetectedBuffer
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.checkVersion
import com.garnetia.Utils.isGPSEnabled
import com.garnetia.Utils.isPermission
import com.garnetia.Utils.panicButtonNotification
import com.garnetia.Utils.PANIC_NOTIFICATION_ID
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Runs as a started service with no binding; all callbacks come on the main looper, so the shared
 * fields below are only touched from one thread.
 */
public class AccelerometerService : Service(), SensorEventListener {

    private lateinit var mContext : Context
    private lateinit var sharedPref: SharedPrefUtils
    private lateinit var wakeLock: PowerManager.WakeLock

    private val gravity = 9.807f
    private val gravitiesThreshold = 4.0f
    /**
     * 4.0 × 9.807 gives 39.228 m/s² of change between two readings on any one axis.
     */
    private val accidentThreshold = gravitiesThreshold * gravity
    /**
     * 0.1 × 9.807 gives about 0.98 m/s², far below the accident threshold, so ordinary handling of
     * the phone counts as walking.
     */
    private val walkingThreshold = 0.1f * gravity

    private lateinit var locationManager : LocationManager

    private var sensorManager: SensorManager? = null
    private var accelerometer: Sensor? = null

    private var timestamp1: Long = 0
    private var timestamp2: Long = 0
    private var lastX = 0.0f
    private var lastY = 0.0f
    private var lastZ = 0.0f
    private var deltaX = 0.0f
    private var deltaY = 0.0f
    private var deltaZ = 0.0f
    /**
     * Set only during the second location phase and cleared after each evaluation, so movement
     * before that phase does not block a detection.
     */
    private var isUserWalking : Boolean = false

    private var lat1 : Double = 0.0
    private var lon1 : Double = 0.0
    private var lat2 : Double = 0.0
    private var lon2 : Double = 0.0
    val r : Int = 6371 //  radius of the Earth: 6371km

    /**
     * isLocationRunning marks a whole detection run and blocks new spikes; isLocationRunning2
     * marks the walking-watch phase; shouldLocation2Run lets only one fix be taken as the second
     * location.
     */
    var isLocationRunning2 : Boolean = false
    var isLocationRunning : Boolean = false
    var shouldLocation2Run : Boolean = false

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        mContext = this
        sharedPref = SharedPrefUtils(mContext)
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // Without an accelerometer no listener is registered and no foreground notification or
        // worker is started, but the service still returns START_STICKY.
        if (sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {

            accelerometer = sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            sensorManager!!.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL)

            // When checkVersion passes for TIRAMISU, a PanicButtonWorker is queued instead of
            // promoting this service to the foreground with the panic notification.
            if (checkVersion(Build.VERSION_CODES.TIRAMISU)){
                val fetchRequest = OneTimeWorkRequest.Builder(PanicButtonWorker::class.java).build()
                WorkManager.getInstance(applicationContext).enqueue(fetchRequest)
            }else { startForeground(PANIC_NOTIFICATION_ID, panicButtonNotification(this)) }
        }
        // START_STICKY has the system recreate the service after it is killed, calling this again
        // with a null intent, which is ignored.
        return START_STICKY
    }

    override fun onDestroy() {
        sensorManager?.unregisterListener(this, accelerometer)
        super.onDestroy()
    }

    override fun onSensorChanged(sensorEvent: SensorEvent) {
        processData(sensorEvent)
  
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) { }

    private fun processData(sensorEvent: SensorEvent) {

        // These are changes between consecutive readings, so steady gravity cancels out; on the
        // first event the last values are 0, so a phone lying still reads about 9.8 on one axis,
        // well under 39.228, and does not trigger.
        deltaX = abs(lastX - sensorEvent.values[0])
        deltaY = abs(lastY - sensorEvent.values[1])
        deltaZ = abs(lastZ - sensorEvent.values[2])

        // During a run the accident check is skipped entirely, and walking is only recorded once
        // the two-second delay has set isLocationRunning2.
        if (isLocationRunning2 || isLocationRunning) {
            if (isLocationRunning2 && (abs(deltaX) >= walkingThreshold || abs(deltaY) >= walkingThreshold || abs(deltaZ) >= walkingThreshold)) {
                isUserWalking = true
            }
        }else {
            if (abs(deltaX) >= accidentThreshold || abs(deltaY) >= accidentThreshold || abs(deltaZ) >= accidentThreshold) {
                // log the acceleration ratios

                sharedPref.setAccuracyData(sharedPref.getAccuracyData() + " Timestamp1: ${System.currentTimeMillis()} " + "Accelerometer: X=${deltaX / gravity} Y=${deltaY / gravity} Z=${deltaZ / gravity}")
                timestamp1 = System.currentTimeMillis()
                thresholdMet()
            }
        }

        // Updated after every event in both branches, so each delta always compares against the
        // immediately previous reading.
        lastX = sensorEvent.values[0]
        lastY = sensorEvent.values[1]
        lastZ = sensorEvent.values[2]
    }

    private fun thresholdMet() {

        // A new run starts only if none is active and emergency mode is off; with GPS disabled the
        // spike is dropped.
        if (!isLocationRunning && !sharedPref.isEmergencyModeOn()) {

            if (isGPSEnabled(locationManager)) {

                //set location1 to run
                isLocationRunning = true

                //run location services
                getLocation()

                val powerManager  = getSystemService(Context.POWER_SERVICE) as PowerManager
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Hammer::PartialWakeLock")
                // The three-minute timeout keeps the CPU awake through the first 40-second
                // location updates even if the release below never happens.
                wakeLock.acquire(3*60*1000L /*3 minutes*/)

                // Screen wakes at 1, 5 and 10 seconds after the spike.
                turnScreenOn(1*1000L)
                turnScreenOn(5*1000L)
                turnScreenOn(10*1000L)
                //turn screen on so the user can easily interact in case of a motion event

            }
        }
    }

    private fun getLocation(){

        val locationListener : LocationListener = object : LocationListener {

            override fun onLocationChanged(location: Location) {

                // Coordinates of 0.0, 0.0 mean no first fix has been taken yet in this run;
                // locationDifference and onProviderDisabled put them back to that state.
                if (lat1 == 0.0 && lon1 == 0.0) { //run location 1

                    lat1 = location.latitude
                    lon1 = location.longitude

                    // log the first location

                    sharedPref.setAccuracyData(sharedPref.getAccuracyData() + " Timestamp2: ${System.currentTimeMillis()} " + "Location1: $lat1, $lon1")

                    // The two-second gap gives time for the walking watch before the next fix
                    // arrives; with a 40-second update interval that fix usually comes tens of
                    // seconds later.
                    Handler(Looper.getMainLooper()).postDelayed({

                        //start location2 to run
                        isLocationRunning2 = true
                        shouldLocation2Run = true

                    }, 2*1000L) // 2 seconds

                    Handler(Looper.getMainLooper()).postDelayed({
                        turnScreenOn(0*1000L)
                        // The isHeld check avoids releasing a lock that its three-minute timeout
                        // has already freed.
                        if (wakeLock.isHeld) { wakeLock.release() }

                    }, 15 * 60 * 1000L) // 15 minutes

                    turnScreenOn(45*1000L)
                    turnScreenOn(70*1000L)

                } else { // run location2
                    // With the flag clear, fixes that arrive during the two-second delay are
                    // ignored.
                    if (shouldLocation2Run) {

                        shouldLocation2Run = false
                        timestamp2 = System.currentTimeMillis()
                        lat2 = location.latitude
                        lon2 = location.longitude

                        // log the second location

                        sharedPref.setAccuracyData(sharedPref.getAccuracyData() + " Timestamp3: ${System.currentTimeMillis()} " + "Location2: $lat2, $lon2")

                        locationDifference()
                        // The same listener was registered for both providers, so this one call
                        // stops updates from both.
                        locationManager.removeUpdates(this)
                    }
                }
            }

            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

            override fun onProviderDisabled(provider: String) {

                // once neither provider is on, end this run (its updates, first fix and walking
                // flag) and allow a new detection run; while the other is on, it goes on
                if (isGPSEnabled(locationManager)) return
                locationManager.removeUpdates(this)
                lat1 = 0.0
                lon1 = 0.0
                isLocationRunning2 = false
                shouldLocation2Run = false
                isUserWalking = false
                isLocationRunning = false

            }

            override fun onProviderEnabled(provider: String) {}
        }

        // Without fine location permission the run is cancelled at once, so the next spike can try
        // again.
        if (!isPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) { isLocationRunning = false; return }
        else if (isGPSEnabled(locationManager)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 40*1000L, 0.0f, locationListener, Looper.getMainLooper())
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 40*1000L, 0.0f , locationListener, Looper.getMainLooper())
        }
    }

    private fun locationDifference() {

        val deltaLat = Math.toRadians(lat2 - lat1)
        val deltaLon = Math.toRadians(lon2 - lon1)
        // Haversine formula. For example, a 0.0001° latitude shift is 1.745e-6 rad, and times
        // 6,371,000 m that is about 11.1 m, which is inside the 12 m limit.
        val a = sin(deltaLat / 2) * sin(deltaLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(deltaLon / 2) * sin(deltaLon / 2)
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        // r is in kilometres, so the factor 1000 gives metres.
        val distance : Double = r * c * 1000
        lat1 = 0.0
        lon1 = 0.0
        lat2 = 0.0
        lon2 = 0.0
        isLocationRunning = false
        isLocationRunning2 = false

        // The time from the spike (timestamp1) to the second fix (timestamp2) must be under 90
        // seconds; a late second fix cancels the alert.
        val timeDifference = timestamp2 - timestamp1
        timestamp1 = 0
        timestamp2 = 0

        // An alert needs all three: a move of at most 12 m, no walking seen, and a second fix
        // within 90 s.
        if ( distance <= 12 && !isUserWalking && timeDifference < 90 *1000L) {

            sharedPref.setAccuracyData(sharedPref.getAccuracyData() + " Distance: $distance")

            // open the accident detection screen
            val intent = Intent(this@AccelerometerService, AccidentDetectedBuffer::class.java)
            // NEW_TASK is needed because the activity is started from a service and not from an
            // activity.
            intent.flags = Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
        isUserWalking = false
    }

    /**
     * Posts a delayed task that wakes the screen with ACQUIRE_CAUSES_WAKEUP, using a new lock each
     * time, and releases that lock straight after acquiring it.
     */
    private fun turnScreenOn(time: Long){

        Handler(Looper.getMainLooper()).postDelayed({
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager

            @Suppress("DEPRECATION") val wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "Hammer::CarCollisionWake"
            )

            wakeLock.acquire(5 * 60 * 1000L /*5 minutes*/)
            wakeLock.release()

        }, time)
    }
}
