/*
 * Collects two permissions before a daily reminder is set: exact-alarm scheduling and drawing over
 * other apps. Each grant is tracked in a boolean, and below Android 14 the alarm grant counts as
 * given from the start. Requests open system settings screens through ActivityResult launchers.
 * Their callbacks re-read the grant, swap the button for a tick and call areAllPermissionsGranted,
 * which relabels and enables btnTryNow only when both flags are true. btnTryNow schedules the
 * reminder and then either just finishes or opens MainActivity, depending on the isFrom extra.
 */
package com.garnetia.reminder

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.garnetia.Main.MainActivity
import com.garnetia.R
import com.garnetia.Utils.dismissDialog
import com.garnetia.Utils.firebaseAnalytics
import com.garnetia.Utils.hide
import com.garnetia.Utils.isScheduledAlarmPermissionGranted
import com.garnetia.Utils.setDailyFreeAdsViewReminder
import com.garnetia.Utils.show
import com.garnetia.db.DBUtil

class CustomReminderPermissionActivity : AppCompatActivity() {
    /**
     * Caller tag read from the isFrom extra. Only the value "Settings" changes behaviour, in
     * btnTryNow's handler, and the tag stays empty when no extras arrive.
     */
    private var isFrom: String = ""
    var scheduledAlarmsGranted = false
    var drawOverOtherAppsGranted = false
    /**
     * Launchers are created as property initialisers so they are registered before the activity
     * starts, as registerForActivityResult requires. The result code is ignored, and the grant is
     * re-read from AlarmManager, whose canScheduleExactAlarms exists only on API 31 and above.
     */
    private val requestScheduledAlarmPermission =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val alarmManager =
                    ContextCompat.getSystemService(this, AlarmManager::class.java)
                if (alarmManager?.canScheduleExactAlarms() == true) {
                    scheduledAlarmsGranted = true
                    show(findViewById(R.id.scheduleNotificationTick))
                    hide(findViewById(R.id.btnallowReminder))
                    areAllPermissionsGranted()
                }
            }
        }
    /**
     * The overlay settings screen follows the same pattern. If the user returns without granting,
     * the flag stays false and the allow button stays visible.
     */
    private val requestDrawOverlaysPermission =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (Settings.canDrawOverlays(this)) {
                drawOverOtherAppsGranted = true
                show(findViewById(R.id.displayTick))
                hide(findViewById(R.id.btnAllowDisplayOverAppsPermission))
                areAllPermissionsGranted()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.custom_setreminder_permission_dialog)
        try {
            // The !! throws when the intent has no extras, and the empty catch then leaves isFrom
            // as "".
            isFrom = intent?.extras!!.getString("isFrom", "")
        } catch (e: Exception) {

        }
        findViewById<Button>(R.id.btnAllowDisplayOverAppsPermission).setOnClickListener {
            checkOverlayPermission()
        }
        // Below Android 14, the exact-alarm row and its prompt are hidden and the permission is
        // treated as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            scheduledAlarmsGranted = true
            hide(findViewById(R.id.llAndroidFourteenPermissionRequired))
            hide(findViewById(R.id.btnAllowDisplayOverAppsPermission))
        } else if (!isScheduledAlarmPermissionGranted(this)) {
            show(findViewById(R.id.llAndroidFourteenPermissionRequired))
            show(findViewById(R.id.btnAllowDisplayOverAppsPermission))
            findViewById<Button>(R.id.btnallowReminder).setOnClickListener {
                requestScheduledNotification()
            }
        } else {
            scheduledAlarmsGranted = true
            hide(findViewById(R.id.llAndroidFourteenPermissionRequired))
            hide(findViewById(R.id.scheduleNotificationTick))
            hide(findViewById(R.id.btnallowReminder))
        }
        // Runs after the version branch and sets the final visibility of
        // btnAllowDisplayOverAppsPermission. The overlay prompt is therefore shown whenever that
        // permission is missing, even where the branch above hid it.
        if (Settings.canDrawOverlays(this)) {
            drawOverOtherAppsGranted = true
            show(findViewById(R.id.displayTick))
            hide(findViewById(R.id.btnAllowDisplayOverAppsPermission))
        } else {
            show(findViewById(R.id.btnAllowDisplayOverAppsPermission))
        }
        findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            showCancelDialog()
        }
        findViewById<Button>(R.id.btnTryNow).setOnClickListener {
            firebaseAnalytics(this, "reminder_permissions_granted")
            // Scheduling happens only here, once the user confirms, using the alarm time stored in
            // DBUtil.
            val timeToSet = DBUtil.gettimeToAlarm()
            setDailyFreeAdsViewReminder(this, timeToSet)
            if (isFrom == "Settings") {
                Toast.makeText(
                    applicationContext,
                    getString(R.string.remindertime, DBUtil.getDailyReminderTime()),
                    Toast.LENGTH_LONG
                ).show()
                finish()

            } else {
                // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity at the top of the
                // stack instead of stacking a new one, and the intent carries isFrom set to
                // SetReminder.
                val intent = Intent(this, MainActivity::class.java)
                intent.flags =
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.putExtra("isFrom", "SetReminder")
                startActivity(intent)
                finish()
            }
        }
        // Covers the case where both permissions were already granted at launch, so the button is
        // enabled without waiting for any settings callback.
        areAllPermissionsGranted()
    }

    fun checkOverlayPermission() {
        val intent = Intent(this, PermissionDialogNew::class.java)
        try {
            // The settings screen opens only while the permission is missing. A failure to launch
            // it is swallowed, leaving the flag false.
            if (!Settings.canDrawOverlays(this)) {
                val intent =
                    Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:$packageName")
                    )
                requestDrawOverlaysPermission.launch(intent)
            }
        } catch (_: Exception) {

        }
        // The PermissionDialogNew helper is started 200 ms later, on top of the screen just
        // launched.
        Handler(Looper.getMainLooper()).postDelayed({
            startActivity(intent)
        }, 200)
    }

    fun requestScheduledNotification() {
        if (isScheduledAlarmPermissionGranted(this)) {
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val alarmManager =
                ContextCompat.getSystemService(this, AlarmManager::class.java)
            if (alarmManager != null && !alarmManager.canScheduleExactAlarms()) {
                val intent = Intent(this, PermissionDialogNew::class.java)
                try {
                    requestScheduledAlarmPermission.launch(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM))
                } catch (_: Exception) {

                }
                Handler(Looper.getMainLooper()).postDelayed({
                    startActivity(intent)
                }, 200)
            }

        } else {
            // Below API 31 there is no exact-alarm permission to request, so it is marked granted
            // directly and the button state is re-evaluated.
            scheduledAlarmsGranted = true
            areAllPermissionsGranted()
        }
    }

    private fun areAllPermissionsGranted() {
        if (scheduledAlarmsGranted && drawOverOtherAppsGranted) {
            try {
                findViewById<Button>(R.id.btnTryNow).text =
                    resources.getString(R.string.proceed)
                findViewById<Button>(R.id.btnTryNow).isEnabled =
                    true
            } catch (_: Exception) {

            }
        }
    }

    /**
     * Back presses go to the confirmation dialog instead of closing the activity.
     */
    override fun onBackPressed() {
        showCancelDialog()
    }

    fun showCancelDialog() {
        // The dialog is created first and its custom layout is attached with setView before show.
        // btnLater leaves for MainActivity without scheduling anything, while btnCancel only
        // closes the dialog and stays on this screen.
        val builder = AlertDialog.Builder(this, R.style.disclosure_dialog)
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)
        val inflater = layoutInflater
        val dialogLayout = inflater.inflate(R.layout.reminderpermissioncanceldialog, null)


        dialogLayout.findViewById<Button>(R.id.btnLater).setOnClickListener {
            if (!this@CustomReminderPermissionActivity.isFinishing) {
                if (!isFinishing && dialog.isShowing) {
                    dismissDialog(dialog)


                    val intent = Intent(this, MainActivity::class.java)
                    intent.flags =
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    startActivity(intent)
                    finish()
                }
            }
        }

        dialogLayout.findViewById<LinearLayout>(R.id.btnCancel).setOnClickListener {
            if (!this@CustomReminderPermissionActivity.isFinishing) {
                if (!isFinishing && dialog.isShowing) {
                    dismissDialog(dialog)

                }
            }
        }
        dialog.setView(dialogLayout)
        dialog.setCanceledOnTouchOutside(false)
        // Prevents showing the dialog on a finishing activity or showing it twice.
        if (!isFinishing && !dialog.isShowing) {
            dialog.show()
        }
    }
}
