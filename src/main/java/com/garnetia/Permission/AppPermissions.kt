/*
 * Maps each permission tag to a display title, a granted check and a way to request it, so screens
 * can work from tags alone. runtimePermissions splits the tags in two. Tags backed by manifest
 * permissions go through ActivityCompat.requestPermissions, and the rest open a system settings
 * screen. isGranted follows the same split: special tags have their own checks, and every other
 * tag counts as granted when all of its runtime permissions are. tags() decides which tags appear,
 * leaving out the ones whose API level the device has not reached.
 */
package com.garnetia.Permission

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import com.garnetia.Dialogs.PermissionDialog
import com.garnetia.R
import com.garnetia.Utils.canDrawOverlays
import com.garnetia.Utils.checkVersion
import com.garnetia.Utils.deviceAdminComponent
import com.garnetia.Utils.isAccessibilityEnabled
import com.garnetia.Utils.isDeviceAdminGranted
import com.garnetia.Utils.isPermission
import com.garnetia.Utils.isScheduledAlarmPermissionGranted

/**
 * The permissions the features need, by the tags of the active-protection list ("Accessibility",
 * "Location", …): whether each is granted, and how to ask for it (runtime request, or the system
 * screen with PermissionDialog explaining it). Used by PermissionActivity and ActivePermissionsActivity.
 */
object AppPermissions {

    /**
     * Every when below matches on these values. For a string outside this set, title returns the
     * string itself. isGranted returns true for it, because all() over the empty array from
     * runtimePermissions is true, and request does nothing.
     */
    const val ACCESSIBILITY = "Accessibility"
    const val LOCATION = "Location"
    const val CAMERA = "Camera"
    const val MICROPHONE = "Microphone"
    const val DEVICE_ADMIN = "Device Admin"
    const val READ_NOTIFICATIONS = "Read Notifications"
    const val SEND_SMS = "SendSMS"
    const val EXACT_ALARM = "Schedule Exact Alarm"
    const val OVERLAY = "Screen Overlay"
    const val NOTIFICATIONS = "Notifications"
    const val ACTIVITY_RECOGNITION = "Activity Recognition"
    const val DO_NOT_DISTURB = "Do Not Disturb"

    /**
     * PermissionActivity refreshes its list on any result code, so this value only labels the
     * request.
     */
    const val REQUEST_CODE = 4001

    /** Runtime permissions behind a tag; empty for the ones granted in a system screen. */
    private fun runtimePermissions(tag: String): Array<String> = when (tag) {
        // Fine and coarse location are requested together, and isGranted needs both. A user who
        // grants only approximate location therefore still sees Location as missing.
        LOCATION -> arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        CAMERA -> arrayOf(Manifest.permission.CAMERA)
        MICROPHONE -> arrayOf(Manifest.permission.RECORD_AUDIO)
        SEND_SMS -> arrayOf(Manifest.permission.SEND_SMS)
        // POST_NOTIFICATIONS exists from API 33 and ACTIVITY_RECOGNITION from API 29, which is why
        // tags() lists these two tags only from TIRAMISU and Q on.
        NOTIFICATIONS -> arrayOf(Manifest.permission.POST_NOTIFICATIONS)
        ACTIVITY_RECOGNITION -> arrayOf(Manifest.permission.ACTIVITY_RECOGNITION)
        else -> emptyArray()
    }

    /** The tags PermissionActivity lists on this phone (the last ones exist from some API level on). */
    fun tags(): List<String> = listOfNotNull(
        ACCESSIBILITY, LOCATION, CAMERA, MICROPHONE, SEND_SMS, DEVICE_ADMIN, OVERLAY, READ_NOTIFICATIONS, DO_NOT_DISTURB,
        if (checkVersion(Build.VERSION_CODES.S)) EXACT_ALARM else null,
        if (checkVersion(Build.VERSION_CODES.TIRAMISU)) NOTIFICATIONS else null,
        if (checkVersion(Build.VERSION_CODES.Q)) ACTIVITY_RECOGNITION else null
    )

    fun title(context: Context, tag: String): String = when (tag) {
        ACCESSIBILITY -> context.getString(R.string.permission_accessibility)
        LOCATION -> context.getString(R.string.permission_location)
        CAMERA -> context.getString(R.string.permission_camera)
        MICROPHONE -> context.getString(R.string.permission_microphone)
        DEVICE_ADMIN -> context.getString(R.string.permission_device_admin)
        READ_NOTIFICATIONS -> context.getString(R.string.permission_read_notifications)
        SEND_SMS -> context.getString(R.string.permission_sms)
        EXACT_ALARM -> context.getString(R.string.permission_exact_alarm)
        OVERLAY -> context.getString(R.string.permission_overlay)
        NOTIFICATIONS -> context.getString(R.string.permission_notifications)
        ACTIVITY_RECOGNITION -> context.getString(R.string.permission_activity_recognition)
        DO_NOT_DISTURB -> context.getString(R.string.permission_dnd)
        else -> tag
    }

    fun isGranted(context: Context, tag: String): Boolean = when (tag) {
        ACCESSIBILITY -> isAccessibilityEnabled(context)
        DEVICE_ADMIN -> isDeviceAdminGranted(context)
        // Notification access has no runtime permission. The tag counts as granted when this
        // package is among the enabled listener packages.
        READ_NOTIFICATIONS -> NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.packageName)
        EXACT_ALARM -> isScheduledAlarmPermissionGranted(context)
        OVERLAY -> canDrawOverlays(context)
        DO_NOT_DISTURB -> (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).isNotificationPolicyAccessGranted
        else -> runtimePermissions(tag).all { isPermission(context, it) }
    }

    /** Asks for the permission: the runtime dialog, or the system screen that grants it. */
    fun request(activity: Activity, tag: String) {
        val runtime = runtimePermissions(tag)
        // Runtime tags stop here. The answer arrives in the activity's onRequestPermissionsResult,
        // and no settings screen is opened.
        if (runtime.isNotEmpty()) {
            ActivityCompat.requestPermissions(activity, runtime, REQUEST_CODE)
            return
        }
        // The exact-alarm and overlay screens take this package URI so they open on this app's own
        // entry, and the fallback below uses it as well.
        val packageUri = Uri.parse("package:" + activity.packageName)
        // Any tag with no runtime permissions and no screen here returns from request at the else
        // branch, so nothing is started.
        val intent = when (tag) {
            ACCESSIBILITY -> Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
            DEVICE_ADMIN -> Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdminComponent(activity))
                .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, activity.getString(R.string.device_admin_explanation))
            READ_NOTIFICATIONS -> Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
            EXACT_ALARM -> Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, packageUri)
            OVERLAY -> Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri)
            DO_NOT_DISTURB -> Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
            else -> return
        }
        // If startActivity throws, for example because no activity handles the action, the app's
        // details page is opened instead.
        try {
            activity.startActivity(intent)
        } catch (_: Exception) {
            activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri))
        }
        // The accessibility screen is a long list: the dialog over it tells what to switch on.
        if (tag == ACCESSIBILITY) {
            // This is started after the settings screen, so the dialog opens on top of it.
            activity.startActivity(Intent(activity, PermissionDialog::class.java).putExtra(PermissionDialog.IS_ACCESSIBILITY, true))
        }
    }
}
