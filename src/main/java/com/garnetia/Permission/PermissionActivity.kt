/*
 * Rebuilds the whole permission list on every resume and after every runtime permission result.
 * The rows therefore reflect whatever the user just changed in a system screen or dialog. Each row
 * comes from addRow, which shows the granted or missing text and hides the grant button once the
 * item is granted. Permission rows ask AppPermissions for their live state. The vendor rows have
 * no such check here: their state is the clicked flag in SharedPrefUtils, so after one tap they
 * show as granted.
 */
package com.garnetia.Permission

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.MenuItem
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.garnetia.Dialogs.PermissionDialog
import com.garnetia.R
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.firebaseAnalytics
import com.garnetia.Utils.hide
import com.garnetia.Utils.isMIUI
import com.garnetia.Utils.powerManagerIntents
import com.garnetia.Utils.show

/**
 * The permissions the features need (AppPermissions), each with its state and a button that asks
 * for it, then the vendor steps the *Possible checks wait for: the autostart / battery screen
 * (AutostartButtonClicked) and, on MIUI, the permission editor and battery "no restrictions"
 * (Miui1ButtonClicked, Miui2ButtonClicked), each explained by PermissionDialog.
 */
class PermissionActivity : AppCompatActivity() {

    private lateinit var sharedPref: SharedPrefUtils

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.permission_activity)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.permissions)
        sharedPref = SharedPrefUtils(this)
        firebaseAnalytics(this, "permissions_viewed")
    }

    override fun onResume() {
        super.onResume()
        // Running setUI on resume picks up grants made in the system screens the user comes back
        // from.
        setUI()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Refreshes on any request code, including REQUEST_CODE from AppPermissions.request.
        setUI()
    }

    private fun setUI() {
        val list = findViewById<LinearLayout>(R.id.permissionList)
        // setUI runs repeatedly, so the list is cleared first. Without this, each resume would
        // append another full set of rows.
        list.removeAllViews()
        AppPermissions.tags().forEach { tag ->
            addRow(list, AppPermissions.title(this, tag), AppPermissions.isGranted(this, tag)) {
                AppPermissions.request(this, tag)
            }
        }
        // The autostart row appears only when powerManagerIntents returns an intent. A null result
        // leaves the row out.
        powerManagerIntents(this)?.let { vendorIntent ->
            addRow(list, getString(R.string.autostart), sharedPref.getAutostartButtonClicked()) {
                // The flag is set before the screen opens, so on return the row reads as granted
                // whether or not the user changed anything there.
                sharedPref.setAutostartButtonClicked(true)
                startActivity(vendorIntent)
                // The dialog is started second, so it opens above the vendor screen.
                startActivity(Intent(this, PermissionDialog::class.java).putExtra(PermissionDialog.IS_AUTOSTART, true))
            }
        }
        if (isMIUI()) {
            addRow(list, getString(R.string.permission_miui_other), sharedPref.getMiui1ButtonClicked()) {
                sharedPref.setMiui1ButtonClicked(true)
                // PermissionDialog opens the MIUI permission editor when it closes.
                startActivity(Intent(this, PermissionDialog::class.java).putExtra(PermissionDialog.IS_MIUI1, true))
            }
            addRow(list, getString(R.string.permission_miui_battery), sharedPref.getMiui2ButtonClicked()) {
                sharedPref.setMiui2ButtonClicked(true)
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
                // As with autostart, the explaining dialog is started after the details page so it
                // sits on top of it.
                startActivity(Intent(this, PermissionDialog::class.java).putExtra(PermissionDialog.IS_MIUI2, true))
            }
        }
    }

    private fun addRow(list: LinearLayout, title: String, granted: Boolean, grant: () -> Unit) {
        val row = layoutInflater.inflate(R.layout.permission_row, list, false)
        row.findViewById<TextView>(R.id.permissionName).text = title
        row.findViewById<TextView>(R.id.permissionState).text =
            getString(if (granted) R.string.permission_granted else R.string.permission_missing)
        val button = row.findViewById<Button>(R.id.permissionGrant)
        // Granted rows lose their button, so a granted item can't be requested again from this
        // screen.
        if (granted) hide(button) else show(button)
        button.setOnClickListener {
            // The analytics value is the row's displayed title, which is the localized text, not
            // the tag.
            firebaseAnalytics(this, "click_grant_permission", Bundle().apply { putString("permission", title) })
            grant()
        }
        list.addView(row)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
