/*
 * Keeps the fake shutdown prefs in line with what the device currently allows. setUI runs on every
 * resume. It first clears a stored enabled flag when fakeShutdownPossible reports false or no PINs
 * exist. It then loads the three switches while isCheckingSwitch is true, so the listeners ignore
 * those changes made in code. Each listener checks sign-in first and uses revert to undo a refused
 * toggle without re-entering itself. The main switch sends the user to PermissionActivity or
 * SetPin when something is missing, and stores true only once both checks pass. A native ad is
 * loaded only when isSubscribed is true and isPremium is false.
 */
package com.garnetia.Settings

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.firebase.functions.FirebaseFunctions
import com.garnetia.AppLock.SetPin
import com.garnetia.FAQ.VideoPortrait
import com.garnetia.Main.LoginActivity
import com.garnetia.Permission.PermissionActivity
import com.garnetia.R
import com.garnetia.Utils.AdUnitProvider
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.dismissDialog
import com.garnetia.Utils.fakeShutdownPossible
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

/**
 * Fake shutdown settings, on the layout it shares with CalculatorSettings: the feature switch
 * (needs the permissions of fakeShutdownPossible and the PINs that leave the fake shutdown),
 * "always on" (off: only while the phone is locked) and "lock the phone" (the screen goes off with
 * the fake shutdown), the tutorial, change PIN and forgot PINs. Every change needs a signed-in user.
 */
class FakeShutdownSettings : AppCompatActivity() {

    private lateinit var sharedPref: SharedPrefUtils
    /**
     * This is true while code sets switches, so the checked-change callbacks return at once
     * instead of treating the change as a user tap.
     */
    private var isCheckingSwitch = false
    /**
     * The dialog is kept in a field so onDestroy can dismiss it if it is still showing.
     */
    private var mDialogSignIn: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.camoufllage_setting_layout)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.fake_shutdown)
        sharedPref = SharedPrefUtils(this)
        findViewById<TextView>(R.id.appLockPrimaryText).text = getString(R.string.fake_shutdown)
        // The shared layout's calculator parts are hidden, and the two extra setting rows and the
        // not-working link are shown.
        findViewById<RelativeLayout>(R.id.fpOnCalculator).hide()
        findViewById<ImageView>(R.id.calculator_iv).hide()
        findViewById<RelativeLayout>(R.id.setting1).show()
        findViewById<RelativeLayout>(R.id.setting2).show()
        findViewById<View>(R.id.setting1_view).show()
        findViewById<View>(R.id.setting2_view).show()
        findViewById<TextView>(R.id.not_working).show()
        clickListeners()
        loadAd()
        firebaseAnalytics(this, "fake_shutdown_viewed")
    }

    override fun onResume() {
        super.onResume()
        setUI()
    }

    private fun setUI() {
        // A stored "on" without the permissions or the PINs can't work: it is cleared.
        sharedPref.fakeShutdownEnabled = sharedPref.fakeShutdownEnabled && fakeShutdownPossible(this) != false && hasPin(this)
        isCheckingSwitch = true
        findViewById<SwitchMaterial>(R.id.fakeShutdownSwitch).isChecked = sharedPref.fakeShutdownEnabled
        findViewById<SwitchMaterial>(R.id.setting1Switch).isChecked = sharedPref.getFakeShutdownAlwaysOn()
        findViewById<SwitchMaterial>(R.id.setting2Switch).isChecked = sharedPref.getFakeShutdownLock()
        isCheckingSwitch = false
    }

    private fun clickListeners() {
        findViewById<SwitchMaterial>(R.id.fakeShutdownSwitch).setOnCheckedChangeListener { switch, isChecked ->
            if (isCheckingSwitch) return@setOnCheckedChangeListener
            firebaseAnalytics(this, "click_fake_shutdown", Bundle().also { it.putBoolean("enabled", isChecked) })
            sharedPref.redirectToGetStartedRequired = false
            // Sign-in is checked before anything else, so a signed-out user can turn the feature
            // neither on nor off. revert puts the switch back to its previous state.
            if (!DBUtil.getisUserLogged()) {
                revert(switch as SwitchMaterial, isChecked)
                alertDialogSignIn()
                return@setOnCheckedChangeListener
            }
            // Turning the feature off needs no permission or PIN check.
            if (!isChecked) {
                sharedPref.fakeShutdownEnabled = false
                return@setOnCheckedChangeListener
            }
            // The result is read once, so the when below and the follow-up in its else branch see
            // the same value.
            val possible = fakeShutdownPossible(this)
            when {
                possible == false -> {
                    // Passing true makes revert set the switch back to off. The stored flag was
                    // never set to true on this path.
                    revert(switch as SwitchMaterial, true)
                    startActivity(Intent(this, PermissionActivity::class.java))
                }
                // PINs are checked only after permissions. With both missing, the user goes to
                // PermissionActivity first and has to toggle again to reach SetPin.
                !hasPin(this) -> {
                    revert(switch as SwitchMaterial, true)
                    startActivity(Intent(this, SetPin::class.java).putExtra("COMES_FROM_FAKE_SHUTDOWN", true))
                }
                else -> {
                    sharedPref.fakeShutdownEnabled = true
                    // The vendor autostart / MIUI steps are still open: offered after enabling.
                    if (possible == null) startActivity(Intent(this, PermissionActivity::class.java))
                }
            }
        }

        findViewById<SwitchMaterial>(R.id.setting1Switch).setOnCheckedChangeListener { switch, isChecked ->
            if (isCheckingSwitch) return@setOnCheckedChangeListener
            sharedPref.redirectToGetStartedRequired = false
            // Always-on and lock are stored on their own, whether or not the main switch is on.
            if (DBUtil.getisUserLogged()) sharedPref.setFakeShutdownAlwaysOn(isChecked)
            else { revert(switch as SwitchMaterial, isChecked); alertDialogSignIn() }
        }

        findViewById<SwitchMaterial>(R.id.setting2Switch).setOnCheckedChangeListener { switch, isChecked ->
            if (isCheckingSwitch) return@setOnCheckedChangeListener
            sharedPref.redirectToGetStartedRequired = false
            if (DBUtil.getisUserLogged()) sharedPref.setFakeShutdownLock(isChecked)
            else { revert(switch as SwitchMaterial, isChecked); alertDialogSignIn() }
        }

        findViewById<TextView>(R.id.not_working).setOnClickListener {
            startActivity(Intent(this, VideoPortrait::class.java).putExtra("VIDEO_TO_DISPLAY2", getString(R.string.fake_shutdown_guide)))
        }

        findViewById<RelativeLayout>(R.id.changePin).setOnClickListener {
            sharedPref.redirectToGetStartedRequired = false
            if (DBUtil.getisUserLogged()) {
                startActivity(Intent(this, SetPin::class.java).putExtra("COMES_FROM_FAKE_SHUTDOWN", true))
            } else {
                alertDialogSignIn()
            }
        }

        findViewById<RelativeLayout>(R.id.forgotPins).setOnClickListener {
            sharedPref.redirectToGetStartedRequired = false
            if (!DBUtil.getisUserLogged()) {
                alertDialogSignIn()
            } else if (!hasPin(this)) {
                findViewById<RelativeLayout>(R.id.forgotPins).snack(getString(R.string.no_pins_set), false)
            } else {
                FirebaseFunctions.getInstance().getHttpsCallable("forgotPin")
                    .call(hashMapOf("pin" to sharedPref.pin, "emergencyPin" to sharedPref.emergencyPin, "email" to getEmail(this)))
                // The snackbar is shown as soon as the call is made, without waiting for the
                // call's result.
                findViewById<RelativeLayout>(R.id.forgotPins).snack(getString(R.string.password_reset_link), false)
            }
        }
    }

    /**
     * Flips the switch back while isCheckingSwitch is true, so the listener ignores the change.
     * isChecked is the value the user just set, so the switch returns to its opposite.
     */
    private fun revert(switch: SwitchMaterial, isChecked: Boolean) {
        isCheckingSwitch = true
        switch.isChecked = !isChecked
        isCheckingSwitch = false
    }

    private fun loadAd() {
        if (!isSubscribed(this) || isPremium(this)) return
        val adFrame = findViewById<FrameLayout>(R.id.ad_frame)
        adFrame.visibility = View.VISIBLE
        var currentNativeAd: NativeAd? = null
        AdLoader.Builder(this, AdUnitProvider.getAdUnit("native_fake_shutdown") ?: "")
            .forNativeAd { nativeAd ->
                if (isDestroyed || isFinishing || isChangingConfigurations) {
                    nativeAd.destroy()
                    return@forNativeAd
                }
                // currentNativeAd lives in loadAd's closure, so each newly loaded ad destroys the
                // one it replaces.
                currentNativeAd?.destroy()
                currentNativeAd = nativeAd
                val adView = layoutInflater.inflate(R.layout.native_small_ad_layout, null) as NativeAdView
                populateSmallNativeAdView(nativeAd, adView)
                adFrame.removeAllViews()
                adFrame.addView(adView)
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                }
            })
            .build()
            .loadAd(AdRequest.Builder().build())
    }

    private fun alertDialogSignIn() {
        val dialogState = setAlertDialog(
            this,
            getString(R.string.alertDialogSignIn),
            getString(R.string.signindialofdetail),
            getString(R.string.login),
            getString(R.string.not_now)
        )
        // Of the two buttons in dialogState.second, first gets the login action and second the
        // dismissal.
        mDialogSignIn = dialogState.first
        mDialogSignIn?.setCancelable(true)
        dialogState.second.second.setOnClickListener { mDialogSignIn = dismissDialog(mDialogSignIn) }
        // Tapping login starts LoginActivity but leaves the dialog up. It can still be cancelled,
        // and onDestroy dismisses it.
        dialogState.second.first.setOnClickListener { startActivity(Intent(this, LoginActivity::class.java)) }
        mDialogSignIn?.show()
    }

    override fun onDestroy() {
        // The dialog is dismissed here so it does not outlive the activity's window.
        mDialogSignIn = dismissDialog(mDialogSignIn)
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
