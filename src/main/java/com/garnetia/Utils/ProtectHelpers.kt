package com.garnetia.Utils

import android.Manifest
import android.app.AlarmManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.garnetia.BroadcastReceivers.AdminReceiver
import com.garnetia.Services.ProtectionAccessibilityService

/*
 * Feature readiness and permission checks. The *Possible checks are tri-state where the
 * callers compare with null: false = a permission the feature needs is missing (the caller opens
 * PermissionActivity), null = usable, but a vendor autostart / MIUI step is still open (the caller
 * enables the feature and opens PermissionActivity as well), true = ready.
 */

fun checkVersion(api: Int): Boolean = Build.VERSION.SDK_INT >= api

fun isPermission(context: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

/** Whether the app's own accessibility service is switched on in the system settings. */
fun isAccessibilityEnabled(context: Context): Boolean {
    val enabled = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
    val own = ComponentName(context, ProtectionAccessibilityService::class.java)
    return enabled.split(':').any { ComponentName.unflattenFromString(it) == own }
}

fun deviceAdminComponent(context: Context): ComponentName = ComponentName(context, AdminReceiver::class.java)

fun isDeviceAdminGranted(context: Context): Boolean {
    val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    return dpm.isAdminActive(deviceAdminComponent(context))
}

fun removeDeviceAdmin(context: Context) {
    val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    if (dpm.isAdminActive(deviceAdminComponent(context))) {
        dpm.removeActiveAdmin(deviceAdminComponent(context))
    }
}

/** Draw-over-other-apps, needed to show the lock and fake-shutdown screens from the background. */
fun canDrawOverlays(context: Context): Boolean = !checkVersion(Build.VERSION_CODES.M) || Settings.canDrawOverlays(context)

fun isScheduledAlarmPermissionGranted(context: Context): Boolean {
    if (!checkVersion(Build.VERSION_CODES.S)) return true
    return (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms()
}

fun isGPSEnabled(locationManager: LocationManager): Boolean =
    locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

fun isConnected(context: Context?): Boolean {
    val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
    val capabilities = cm.getNetworkCapabilities(cm.activeNetwork ?: return false) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}

fun isMIUI(): Boolean = Build.MANUFACTURER.equals("xiaomi", ignoreCase = true)

fun isHuawei(): Boolean = Build.MANUFACTURER.equals("huawei", ignoreCase = true)

/** The vendor's autostart / battery screens, tried in this order; the first that resolves. */
private val POWER_MANAGER_COMPONENTS = listOf(
    ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
    ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"),
    ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
    ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
    ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
    ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
    ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
    ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
    ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"),
    ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity")
)

fun powerManagerIntents(context: Context): Intent? =
    POWER_MANAGER_COMPONENTS.map { Intent().setComponent(it) }
        .firstOrNull { context.packageManager.resolveActivity(it, PackageManager.MATCH_DEFAULT_ONLY) != null }

/** A vendor step (MIUI permissions, autostart) that PermissionActivity offers and the user has not opened yet. */
private fun vendorStepOpen(context: Context): Boolean {
    val sharedPref = SharedPrefUtils(context)
    return (isMIUI() && !sharedPref.getMiui1ButtonClicked()) ||
            (powerManagerIntents(context) != null && !sharedPref.getAutostartButtonClicked())
}

private fun triState(context: Context, granted: Boolean): Boolean? = when {
    !granted -> false
    vendorStepOpen(context) -> null
    else -> true
}

private fun allGranted(context: Context, vararg permissions: String) = permissions.all { isPermission(context, it) }

fun hasPin(context: Context): Boolean {
    val sharedPref = SharedPrefUtils(context)
    return sharedPref.getPin() != "" && sharedPref.getEmergencyPin() != ""
}

/** App lock: the accessibility service sees the app in front, the overlay right starts LockScreen over it. */
fun appLockPossible(context: Context): Boolean? =
    triState(context, isAccessibilityEnabled(context) && canDrawOverlays(context))

/** Panic button / emergency mode: SMS and location to the contacts, voice note and selfie. */
fun panicButtonPossible(context: Context): Boolean? = triState(
    context, allGranted(context, Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
)

/** Fake shutdown: the accessibility service sees the power menu, the overlay shows the black screen, device admin locks. */
fun fakeShutdownPossible(context: Context): Boolean? =
    triState(context, isAccessibilityEnabled(context) && canDrawOverlays(context) && isDeviceAdminGranted(context))

fun carCollisionPossible(context: Context): Boolean {
    val recognition = !checkVersion(Build.VERSION_CODES.Q) || isPermission(context, Manifest.permission.ACTIVITY_RECOGNITION)
    return recognition && allGranted(context, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.SEND_SMS)
}

fun lowBatteryPossible(context: Context): Boolean =
    allGranted(context, Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION)
