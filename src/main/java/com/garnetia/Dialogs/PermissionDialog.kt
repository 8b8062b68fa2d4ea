/*
 * An activity styled as a dimmed, full-width sheet that shows permission instructions, with the
 * layout chosen by boolean intent extras in a fixed order. Only the first extra found true among
 * IS_ACCESSIBILITY, IS_AUTOSTART, IS_MIUI1 and IS_MIUI2 takes effect. The switches only illustrate
 * a state, since their touch listeners consume every touch. Any user interaction or pause finishes
 * the activity. onDestroy then acts on the flags onCreate set: a toast for accessibility, or
 * launching a permission screen for IS_MIUI1.
 */
package com.garnetia.Dialogs

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import com.garnetia.R
import com.garnetia.Utils.hide
import com.garnetia.Utils.isHuawei
import com.garnetia.Utils.show
import com.garnetia.Utils.toast

class PermissionDialog : AppCompatActivity() {
    /**
     * Set in onCreate and read in onDestroy, so the follow-up toast appears only after the sheet
     * has closed.
     */
    private var isAccessibility = false
    /**
     * Set only for the IS_MIUI1 extra; it makes onDestroy start the permission editor.
     */
    private var isMIUI1 = false

    /**
     * Intent extra keys; a caller sets one of them to true to pick the layout.
     */
    companion object {
        const val IS_ACCESSIBILITY = "IS_ACCESSIBILITY"
        const val IS_AUTOSTART = "IS_AUTOSTART"
        const val IS_MIUI1 = "IS_MIUI1"
        const val IS_MIUI2 = "IS_MIUI2"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.permission_dialog)

        // The dim amount of 0.7 has effect only together with FLAG_DIM_BEHIND, and the attributes
        // are assigned back so the window applies them.
        val params = window.attributes
        params.dimAmount = .7f
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window.attributes = params
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)

        // Returning true swallows every touch, so the switch keeps the state it was given and
        // cannot be toggled.
        findViewById<SwitchCompat>(R.id.switch1).setOnTouchListener { _,_ -> true }

        // With no intent or no matching extra, the default layout stays and no flag is set, so
        // onDestroy does nothing extra.
        if (intent?.getBooleanExtra(IS_ACCESSIBILITY, false) == true){
            isAccessibility = true

            val tv: TextView = findViewById(R.id.service_tv)
            tv.show()
        }
        else if (intent?.getBooleanExtra(IS_AUTOSTART, false) == true){
            // When isHuawei() returns true, the manage section is shown with its three switches
            // locked the same way as switch1.
            if (isHuawei()){
                val tv: TextView = findViewById(R.id.service_tv)
                tv.show()
                val tv2: TextView = findViewById(R.id.manage_tv)
                tv2.show()
                val layout: ConstraintLayout = findViewById(R.id.manage_layout)
                layout.show()

                findViewById<SwitchCompat>(R.id.switch2)
                    .setOnTouchListener { _,_ -> true }
                findViewById<SwitchCompat>(R.id.switch3)
                    .setOnTouchListener { _,_ -> true }
                findViewById<SwitchCompat>(R.id.switch4)
                    .setOnTouchListener { _,_ -> true }

                findViewById<TextView>(R.id.service_tv).text = this.getString(R.string.manage_automatically_off)
                findViewById<TextView>(R.id.scroll_down_tv).text = this.getString(R.string.manage_manually_instructions)

                // switch1 is unchecked and given a null track tint to illustrate that the setting
                // is off.
                findViewById<SwitchCompat>(R.id.switch1).isChecked = false
                findViewById<SwitchCompat>(R.id.switch1).trackTintList = null

            }else{
                // In every other case only the heading text changes.
                findViewById<TextView>(R.id.hammer_tv).text = this.getString(R.string.autostart)
            }
        }
        else if (intent?.getBooleanExtra(IS_MIUI1, false) == true){
            // Swaps the main layout for the miui layout; the IS_MIUI2 branch below does the same.
            val layout: ConstraintLayout = findViewById(R.id.constraintLayout)
            layout.hide()
            val layoutM: ConstraintLayout = findViewById(R.id.miui)
            layoutM.show()

            isMIUI1 = true
        }
        else if (intent?.getBooleanExtra(IS_MIUI2, false) == true){
            // Unlike IS_MIUI1, no flag is set here, so closing the sheet opens nothing; only
            // tv_miui1 remains, with new text.
            val layout: ConstraintLayout = findViewById(R.id.constraintLayout)
            layout.hide()
            val layoutM: ConstraintLayout = findViewById(R.id.miui)
            layoutM.show()

            // Hide views
            val tv1: TextView = findViewById(R.id.enable_all)
            tv1.hide()
            val tv2: TextView = findViewById(R.id.tv_miui2)
            tv2.hide()
            val tv3: TextView = findViewById(R.id.tv_miui3)
            tv3.hide()
            val tv4: TextView = findViewById(R.id.tv_miui4)
            tv4.hide()
            val cb1: CheckBox = findViewById(R.id.cb_miui2)
            cb1.hide()
            val cb2: CheckBox = findViewById(R.id.cb_miui3)
            cb2.hide()
            val cb3: CheckBox = findViewById(R.id.cb_miui4)
            cb3.hide()

            // Update text
            findViewById<TextView>(R.id.tv_miui1).text = this.getString(R.string.no_restrictions)
        }
    }

    /**
     * Any touch, key or trackball event closes the sheet, and the onDestroy follow-up runs
     * afterwards.
     */
    override fun onUserInteraction() {
        finish()
        super.onUserInteraction()
    }

    override fun onDestroy() {
        if (isAccessibility){
            val text = this.getString(R.string.accessibility_instructions2)
            toast(text)
        }
        else if (isMIUI1){
            // Opens the MIUI permission editor for this package; if that cannot start, the
            // standard app details screen is tried, and if that fails too the error is shown in a
            // toast, which outlives this closing screen.
            val permissionEditorIntent = Intent("miui.intent.action.APP_PERM_EDITOR")
            // Explicit component in the security center package; extra_pkgname names this app as
            // the one to edit.
            permissionEditorIntent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
            permissionEditorIntent.putExtra("extra_pkgname", packageName)
            try {
                startActivity(permissionEditorIntent)
            }catch (e: Exception){
                val appDetailsIntent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                // APPLICATION_DETAILS_SETTINGS expects a "package:" URI naming the app.
                appDetailsIntent.data = Uri.fromParts("package", packageName, null)
                try {
                    startActivity(appDetailsIntent)
                } catch (everything: Exception) {
                    toast("Error: $everything")
                }
            }
        }

        // super runs last, so the follow-up actions still use a live activity context.
        super.onDestroy()
    }

    /**
     * Leaving the screen in any way also closes the sheet, so it is never resumed.
     */
    override fun onPause() {
        finish()
        super.onPause()
    }
}
