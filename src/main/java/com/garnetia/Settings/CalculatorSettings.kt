/*
 * Runs the calculator camouflage settings screen: two switches save their state to
 * SharedPrefUtils, tapping rows opens PIN setup or requests a PIN reminder, and a native ad may
 * fill a frame. Every control first clears redirectToGetStartedRequired. If DBUtil reports no
 * logged-in user, the control shows a sign-in dialog instead of acting. The isCheckingSwitch flag
 * is raised while code, not the user, sets the camouflage switch, so that switch's listener
 * ignores those changes. setUI runs before clickListeners in onCreate and again in onResume, so
 * the switches reflect stored preferences after returning from SetPin or LoginActivity.
 */
package com.garnetia.Settings

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.firebase.functions.FirebaseFunctions
import com.garnetia.AppLock.SetPin
import com.garnetia.Main.LoginActivity
import com.garnetia.R
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.checkVersion
import com.garnetia.Utils.dismissDialog
import com.garnetia.Utils.firebaseAnalytics
import com.garnetia.Utils.getEmail
import com.garnetia.Utils.hasPin
import com.garnetia.Utils.hide
import com.garnetia.Utils.isPremium
import com.garnetia.Utils.isSubscribed
import com.garnetia.Utils.populateSmallNativeAdView
import com.garnetia.Utils.setAlertDialog
import com.garnetia.Utils.show
import com.garnetia.Utils.snack
import com.garnetia.db.DBUtil

class CalculatorSettings : AppCompatActivity() {

    private var mDialog: AlertDialog? = null
    private lateinit var sharedPref: SharedPrefUtils
    /**
     * True while switch states are being set from code, so the camouflage switch listener returns
     * early and does not touch preferences or launcher aliases.
     */
    private var isCheckingSwitch: Boolean = false
    private var mDialogSignIn: AlertDialog? = null
    private var adView: AdView? = null
    private var initialLayoutComplete = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.camoufllage_setting_layout)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.app_camo)
        sharedPref = SharedPrefUtils(this)
        setUI()
        clickListeners()
        alertDialog()
        loadAd()
        firebaseAnalytics("camouflage_hammer_viewed")
    }


    /**
     * Hides the rows this shared layout uses for other settings and shows the fingerprint row and
     * calculator image. It then loads both switches from stored preferences.
     */
    private fun setUI() {
        // Raised around the isChecked writes below because setting isChecked fires the
        // checked-change listeners attached in clickListeners.
        isCheckingSwitch = true
        findViewById<RelativeLayout>(R.id.setting1).hide()
        findViewById<RelativeLayout>(R.id.setting2).hide()
        findViewById<View>(R.id.setting1_view).hide()
        findViewById<View>(R.id.setting2_view).hide()
        findViewById<TextView>(R.id.not_working).hide()
        findViewById<RelativeLayout>(R.id.fpOnCalculator).show()
        findViewById<ImageView>(R.id.calculator_iv).show()
        findViewById<TextView>(R.id.appLockPrimaryText).text = getString(R.string.app_camo)
        findViewById<SwitchMaterial>(R.id.fakeShutdownSwitch).isChecked = sharedPref.calculatorEnabled
        findViewById<SwitchMaterial>(R.id.fpOnCalculatorSwitch).isChecked = sharedPref.fingerprintOnCalculator
        isCheckingSwitch = false
    }

    private fun loadAd() {
        // Only when isSubscribed() is true and isPremium() is false does the ad frame become
        // visible and a native ad get requested; otherwise the frame is left as laid out.
        if (isSubscribed() && !isPremium()) {
            val adFrame = findViewById<FrameLayout>(R.id.ad_frame)
            adFrame.visibility = View.VISIBLE
            val activity = this
            val adRequest = AdRequest.Builder().build()
            var currentNativeAd: com.google.android.gms.ads.nativead.NativeAd? = null
            val adLoader = AdLoader.Builder(
                activity,
                com.garnetia.Utils.AdUnitProvider.getAdUnit("native_calculator") ?: ""
            )
                .forNativeAd { nativeAd ->
                    if (activity.isDestroyed || activity.isFinishing || activity.isChangingConfigurations) {
                        // The activity is going away, so the loaded ad is released instead of
                        // being attached to a view that will never show.
                        nativeAd.destroy()
                        return@forNativeAd
                    }
                    // Releases the previously shown native ad before keeping the new one, so this
                    // loader holds at most one ad at a time.
                    currentNativeAd?.destroy()
                    currentNativeAd = nativeAd
                    val adView = activity.layoutInflater.inflate(R.layout.native_small_ad_layout, null)
                            as com.google.android.gms.ads.nativead.NativeAdView
                    populateSmallNativeAdView(nativeAd, adView)
                    // Replaces whatever the frame held, so repeated loads never stack ad views.
                    adFrame.removeAllViews()
                    adFrame.addView(adView)
                }
                .withAdListener(object : com.google.android.gms.ads.AdListener() {
                    override fun onAdFailedToLoad(error: com.google.android.gms.ads.LoadAdError) {
                    }
                })
                .build()
            adLoader.loadAd(adRequest)
        }
    }

    private fun clickListeners() {

        findViewById<SwitchMaterial>(R.id.fakeShutdownSwitch).setOnCheckedChangeListener { _, isChecked ->
            firebaseAnalytics("click_camouflage_hammer", Bundle().also { it.putBoolean("enabled", isChecked) })
            if (isCheckingSwitch) return@setOnCheckedChangeListener
            sharedPref.redirectToGetStartedRequired = false
            if (DBUtil.getisUserLogged()) {
                // Guards the reset below: turning the switch back off when no PIN exists must not
                // re-enter this listener and write calculatorEnabled.
                isCheckingSwitch = true
                if (isChecked) {
                    // Without a PIN the camouflage cannot turn on. The switch is reverted,
                    // calculatorEnabled stays unchanged, and SetPin opens; onResume later reads
                    // the preference back into the switch.
                    if (!hasPin()) {
                        findViewById<SwitchMaterial>(R.id.fakeShutdownSwitch).isChecked = false
                        Intent(this, SetPin::class.java).apply {
                            putExtra("COMES_FROM_FAKE_SHUTDOWN", true)
                            startActivity(this)
                        }
                    } else {
                        sharedPref.calculatorEnabled = true
                        // Launcher aliases are swapped only when checkVersion(P) returns true;
                        // otherwise only the preference changes.
                        if (checkVersion(Build.VERSION_CODES.P)) {
                            setIcon(true)
                        }
                    }
                } else {
                    sharedPref.calculatorEnabled = false
                    if (checkVersion(Build.VERSION_CODES.P)) {
                        setIcon(false)
                    }
                }
                isCheckingSwitch = false
            } else {
                alertDialogSignIn()
                // Undoes the user's tap so the switch matches the unchanged preference while the
                // sign-in dialog is up.
                findViewById<SwitchMaterial>(R.id.fakeShutdownSwitch).isChecked = !isChecked
            }
        }

        findViewById<SwitchMaterial>(R.id.fpOnCalculatorSwitch).setOnCheckedChangeListener { _, isChecked ->
            sharedPref.redirectToGetStartedRequired = false
            if (DBUtil.getisUserLogged()) {
                // The stored value follows the switch directly; unlike camouflage, this setting
                // needs no PIN.
                sharedPref.fingerprintOnCalculator = isChecked
                val eventName = "click_camouflage_allow_fingerprint"
                val bundle = Bundle()
                bundle.putBoolean("enabled", isChecked)
                firebaseAnalytics(eventName, bundle)
            } else {
                alertDialogSignIn()
                findViewById<SwitchMaterial>(R.id.fpOnCalculatorSwitch).isChecked = !isChecked
            }
        }

        findViewById<RelativeLayout>(R.id.changePin).setOnClickListener {
            sharedPref.redirectToGetStartedRequired = false
            if (DBUtil.getisUserLogged()) {
                // Opens SetPin with the same extra the camouflage switch uses, whether or not a
                // PIN already exists.
                Intent(this, SetPin::class.java).apply {
                    putExtra("COMES_FROM_FAKE_SHUTDOWN", true)
                    startActivity(this)
                }
                val eventName = "click_camouflage_set_pins"
                firebaseAnalytics(eventName)
            } else {
                alertDialogSignIn()
            }
        }

        findViewById<RelativeLayout>(R.id.forgotPins).setOnClickListener {
            sharedPref.redirectToGetStartedRequired = false
            if (DBUtil.getisUserLogged()) {
                // With no stored PIN there is nothing to send, so only a snackbar explains it.
                if (!hasPin()) {
                    findViewById<RelativeLayout>(R.id.forgotPins).snack(
                        getString(R.string.no_pins_set), false
                    )
                } else {
                    val functions = FirebaseFunctions.getInstance()
                    val data = hashMapOf(
                        "pin" to sharedPref.pin,
                        "emergencyPin" to sharedPref.emergencyPin,
                        "email" to getEmail()
                    )
                    // Sends the stored pin, emergency pin and email to the forgotPin callable
                    // function. The returned Task is not observed, so the confirmation snackbar
                    // below appears as soon as the request is issued, whatever its outcome.
                    functions
                        .getHttpsCallable("forgotPin")
                        .call(data)
                    findViewById<RelativeLayout>(R.id.forgotPins).snack(
                        getString(R.string.password_reset_link), false
                    )
                }
                firebaseAnalytics("click_camouflage_forgot_pins")
            } else {
                alertDialogSignIn()
            }
        }
    }

    /**
     * Switches the launcher entry by toggling two components under the com.garnetia package. For
     * isCalculator true, disable is Alias_2 and enable is Alias_0. The first call sets Alias_2 to
     * enabled and the second sets Alias_0 to disabled; false swaps which alias gets which state.
     * DONT_KILL_APP keeps this process running while the change applies.
     */
    private fun setIcon(isCalculator: Boolean) {
        firebaseAnalytics(
            "tap_calculator",
            Bundle().also { it.putBoolean("enabled", isCalculator) })
        val enable = "Alias_" + (if (isCalculator) "0" else "2")
        val disable = "Alias_" + (if (isCalculator) "2" else "0")
        packageManager.setComponentEnabledSetting(
            ComponentName(
                "com.garnetia",
                "com.garnetia.$disable"
            ), PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        )
        packageManager.setComponentEnabledSetting(
            ComponentName(
                "com.garnetia",
                "com.garnetia.$enable"
            ), PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
    }

    /**
     * Re-syncs the switches from preferences each time the screen returns, for example after
     * SetPin or LoginActivity closes.
     */
    override fun onResume() {
        setUI()
        super.onResume()
    }

    /**
     * Dismisses any dialog still held so that no dialog window outlives the activity.
     */
    override fun onDestroy() {
        mDialog = dismissDialog(mDialog)
        mDialogSignIn = dismissDialog(mDialogSignIn)
        super.onDestroy()
    }

    /**
     * Builds a cancelable dialog with login and not-now buttons. setAlertDialog's result holds the
     * dialog first and the two button views second, in the order of the labels passed. Each call
     * builds a new dialog and overwrites mDialogSignIn.
     */
    private fun alertDialogSignIn() {
        val dialogState = setAlertDialog(
            this,
            getString(R.string.alertDialogSignIn),
            getString(R.string.signindialofdetail),
            getString(R.string.login),
            getString(R.string.not_now)
        )
        mDialogSignIn = dialogState.first
        mDialogSignIn?.setCancelable(true)
        dialogState.second.second.setOnClickListener {
            mDialogSignIn = dismissDialog(mDialogSignIn)
        }
        dialogState.second.first.setOnClickListener {
            Intent(this, LoginActivity::class.java).apply {
                startActivity(this)
            }
        }
        mDialogSignIn?.show()
    }


    /**
     * Shows the camouflage explanation every time onCreate runs. Because setCancelable(false) is
     * set, only the OK button closes it, and that button also logs an event.
     */
    private fun alertDialog() {
        val dialogState = setAlertDialog(
            this,
            getString(R.string.app_camo),
            getString(R.string.app_camo_description),
            getString(R.string.ok)
        )
        mDialog = dialogState.first
        mDialog?.setCancelable(false)
        dialogState.second.first.setOnClickListener {
            val eventName = "click_camouflage_popup_ok"
            firebaseAnalytics(eventName)
            mDialog = dismissDialog(mDialog)
        }
        mDialog?.show()
    }

    /**
     * Handles the up arrow enabled in onCreate by finishing the activity; other items go to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
