package com.garnetia.Utils

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.garnetia.AppLock.AppInfoModel
import com.garnetia.BroadcastReceivers.NotificationReceiver
import com.garnetia.EmergencyContacts.EmergencyContactItem
import com.garnetia.Main.IntroLogo
import com.garnetia.R
import com.garnetia.Services.EmergencyModeService1
import java.util.Locale

/** Id of the ongoing panic-button notification (the foreground notification of the services). */
const val PANIC_NOTIFICATION_ID = 2
/** Channel of the ongoing notification, as IntroLogo's notification settings link names it. */
private const val FOREGROUND_CHANNEL_ID = "hammer_foreground_service"

/**
 * Turns emergency mode on: stores the state and who raised it ("1" panic button / tile,
 * "2" panic notification, "3" car collision, "4" app-lock emergency PIN, "7" fake airplane mode),
 * texts every emergency contact with the last known location, and starts EmergencyModeService1.
 */
fun emergencyOn(context: Context, triggerType: String) {
    val sharedPref = SharedPrefUtils(context)
    sharedPref.setTriggeredBy(triggerType)
    sharedPref.setIsEmergencyModeOn(true)
    sharedPref.setEmergencyBeenTriggered(true)
    sendSMS(context, withLocation(context, context.getString(R.string.emergency_sms_text)))
    try {
        ContextCompat.startForegroundService(context, Intent(context, EmergencyModeService1::class.java))
    } catch (e: Exception) {
    }
}

/** Turns emergency mode off and puts the panic notification back in its normal state. */
fun emergencyOff(context: Context) {
    val sharedPref = SharedPrefUtils(context)
    sharedPref.setIsEmergencyModeOn(false)
    context.stopService(Intent(context, EmergencyModeService1::class.java))
    try {
        if (sharedPref.getPanicButton()) {
            NotificationManagerCompat.from(context).notify(PANIC_NOTIFICATION_ID, context.panicButtonNotification())
        } else {
            NotificationManagerCompat.from(context).cancel(PANIC_NOTIFICATION_ID)
        }
    } catch (e: SecurityException) {
    }
}

/**
 * The SmsManager of the SIM chosen in SimSelection (the device default, or the stored
 * subscription id); with `chosenSim` false always the default one. From API 31 through the
 * context's SmsManager service.
 */
@Suppress("DEPRECATION")
private fun smsManager(context: Context, chosenSim: Boolean = true): SmsManager {
    val sharedPref = SharedPrefUtils(context)
    val useDefault = !chosenSim || sharedPref.getIsDefaultSim()
    val service = if (checkVersion(Build.VERSION_CODES.S)) context.getSystemService(SmsManager::class.java) else null
    return when {
        service != null -> if (useDefault) service else service.createForSubscriptionId(sharedPref.getSimId())
        useDefault -> SmsManager.getDefault()
        else -> SmsManager.getSmsManagerForSubscriptionId(sharedPref.getSimId())
    }
}

/** Full number as stored: country code and number, spaces removed ("+1" "555 0100" → "+15550100"). */
private fun fullNumber(contact: EmergencyContactItem) =
    "${contact.countryCode}${contact.phoneNumber}".replace(" ", "")

/** Texts `message` to every stored emergency contact. */
fun sendSMS(context: Context, message: String) {
    val manager = smsManager(context)
    for (contact in SharedPrefUtils(context).getEmergencyContacts()) {
        try {
            manager.sendTextMessage(fullNumber(contact), null, message, null, null)
        } catch (e: Exception) {
        }
    }
}

/** Low-battery alert to every emergency contact, with the last known location when shared. */
fun lowBatteryAlertOnSMS(context: Context, message: String) {
    sendSMS(context, withLocation(context, message))
}

/**
 * Appends a map link of the last known location when contacts may see the location
 * (EmergencyContactsAccess) and the permission is granted.
 */
@SuppressLint("MissingPermission")
private fun withLocation(context: Context, message: String): String {
    if (!SharedPrefUtils(context).getECLocationAccess() ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED
    ) return message
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    var best: Location? = null
    for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
        val location = try { locationManager.getLastKnownLocation(provider) } catch (e: Exception) { null }
        if (location != null && (best == null || location.time > best.time)) best = location
    }
    return if (best == null) message
    else message + " " + context.getString(R.string.emergency_sms_location, best.latitude.toString(), best.longitude.toString())
}

/**
 * Texts one contact. With `useChosenSim` the SIM from SimSelection sends it, else the default
 * one; with `markNotified` the matching stored contact gets notifyStatus = true.
 */
fun Context.notifyEmergencyContactOnSMS(
    number: String,
    message: String,
    @Suppress("UNUSED_PARAMETER") requestCode: Int,
    useChosenSim: Boolean,
    markNotified: Boolean
) {
    val manager = smsManager(this, useChosenSim)
    try {
        manager.sendTextMessage(number, null, message, null, null)
    } catch (e: Exception) {
        return
    }
    if (markNotified) {
        val sharedPref = SharedPrefUtils(this)
        val contacts = ArrayList(sharedPref.getEmergencyContacts().map {
            if (fullNumber(it) == number) EmergencyContactItem(it.name, it.countryCode, it.phoneNumber, true) else it
        })
        sharedPref.addEmergencyContacts(contacts)
    }
}

fun hasEmergencyContacts(context: Context): Boolean =
    SharedPrefUtils(context).getEmergencyContacts().isNotEmpty()

/** Do-not-disturb on (nothing interrupts) or off, when the app has notification-policy access. */
fun dnd(context: Context, value: Boolean) {
    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (notificationManager.isNotificationPolicyAccessGranted) {
        notificationManager.setInterruptionFilter(
            if (value) NotificationManager.INTERRUPTION_FILTER_NONE else NotificationManager.INTERRUPTION_FILTER_ALL
        )
    }
}

fun vibrate(context: Context, ms: Long) {
    val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
    if (checkVersion(Build.VERSION_CODES.O)) {
        vibrator.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
    } else {
        @Suppress("DEPRECATION")
        vibrator.vibrate(ms)
    }
}

/** Leaves to the home screen. */
fun exitApp(context: Context) {
    context.startActivity(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}

/** Battery charge in percent from the sticky battery broadcast, null when unknown. */
fun getBatteryLevel(context: Context): Int? {
    val batteryStatus = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return null
    val level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
    val scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
    return if (level < 0 || scale <= 0) null else level * 100 / scale
}

@SuppressLint("HardwareIds")
fun getAndroidDeviceId(context: Context): String =
    Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

/** Country of the network or SIM, else of the device locale, as a display name. */
fun getCountryName(context: Context): String {
    val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
    val iso = listOfNotNull(telephonyManager?.networkCountryIso, telephonyManager?.simCountryIso)
        .firstOrNull { it.isNotEmpty() }
    return if (iso != null) Locale("", iso.uppercase(Locale.ENGLISH)).getDisplayCountry(Locale.ENGLISH)
    else Locale.getDefault().getDisplayCountry(Locale.ENGLISH)
}

/** Launchable apps other than this one, sorted by name. */
fun getInstalledApplications(context: Context): List<AppInfoModel> {
    val packageManager = context.packageManager
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    return packageManager.queryIntentActivities(launcher, 0)
        .map { it.activityInfo.applicationInfo }
        .distinctBy { it.packageName }
        .filter { it.packageName != context.packageName }
        .map { AppInfoModel(packageManager.getApplicationLabel(it).toString(), it.packageName, packageManager.getApplicationIcon(it)) }
        .sortedBy { it.appName.lowercase(Locale.getDefault()) }
}

/**
 * The ongoing notification (id 2) of the running services. With the panic button on it carries
 * the panic actions: button 1 ("voice note") raises the panic through NotificationReceiver,
 * button 2 ("emergency call") dials the stored emergency number. With `emergencyOn` it shows
 * the emergency state and is posted at once.
 */
fun Context.panicButtonNotification(emergencyOn: Boolean = false): Notification {
    val sharedPref = SharedPrefUtils(this)
    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (checkVersion(Build.VERSION_CODES.O) && notificationManager.getNotificationChannel(FOREGROUND_CHANNEL_ID) == null) {
        notificationManager.createNotificationChannel(
            NotificationChannel(FOREGROUND_CHANNEL_ID, getString(R.string.panic_button), NotificationManager.IMPORTANCE_LOW)
        )
    }
    val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    val builder = NotificationCompat.Builder(this, FOREGROUND_CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_panic_notification)
        .setOngoing(true)
        .setContentIntent(PendingIntent.getActivity(this, 20, Intent(this, IntroLogo::class.java), flags))
    if (sharedPref.getPanicButton()) {
        val title = sharedPref.getNotificationTitle()
        val button1 = sharedPref.getNotificationButton1()
        val button2 = sharedPref.getNotificationButton2()
        builder.setContentTitle(if (title.isNullOrEmpty()) getString(R.string.panic_button) else title)
            .addAction(
                0, if (button1.isEmpty()) getString(R.string.voice_note) else button1,
                PendingIntent.getBroadcast(this, 21, Intent(this, NotificationReceiver::class.java), flags)
            )
            .addAction(
                0, if (button2.isEmpty()) getString(R.string.emergency_call) else button2,
                PendingIntent.getActivity(
                    this, 22, Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + sharedPref.getEmergencyCallPhone())), flags
                )
            )
    } else {
        builder.setContentTitle(getString(R.string.app_name))
    }
    if (emergencyOn) builder.setContentText(getString(R.string.emergency_mode_running))
    val notification = builder.build()
    if (emergencyOn) {
        try {
            NotificationManagerCompat.from(this).notify(PANIC_NOTIFICATION_ID, notification)
        } catch (e: SecurityException) {
        }
    }
    return notification
}

fun panicButtonNotification(context: Context): Notification = context.panicButtonNotification()
