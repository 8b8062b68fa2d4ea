/*
 * Settings screen for app locking: a switch that turns the lock on, rows to pick apps and to set
 * or reset pins, a fingerprint switch, a switch stored as crashingEnabled, an optional native ad
 * and a feature carousel. onCreate builds the fixed parts once. onResume reattaches the listeners
 * and then calls checkUI, which rechecks the stored flags and pushes them into the switches. The
 * switch listeners and checkUI share isCheckingSwitch, so a switch set from code does not rerun
 * the listener logic. Turning app lock on checks a chain of prerequisites and sends the user to
 * the screen for whichever one is missing.
 */
package com.garnetia.AppLock

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.core.os.ConfigurationCompat
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.firebase.functions.FirebaseFunctions
import com.garnetia.R
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.checkVersion
import com.garnetia.Utils.dismissDialog
import com.garnetia.Utils.hide
import com.garnetia.Utils.isPremium
import com.garnetia.Utils.isSubscribed
import com.garnetia.Utils.populateSmallNativeAdView
import com.garnetia.Utils.powerManagerIntents
import com.garnetia.Utils.setAlertDialog
import com.garnetia.Utils.snack
import com.garnetia.activeprotection.ActivePermissionsActivity
import com.garnetia.activeprotection.ActiveProtectionActivity
import com.garnetia.db.DBUtil

class AppLockMenu : AppCompatActivity() {

    private lateinit var sharedPref: SharedPrefUtils
    private var mDialog: AlertDialog? = null
    private var initialLayoutComplete = false
    // Set while switches are updated in code so their listeners do not act on it
    private var isCheckingSwitch = false

    private var adView: AdView? = null
    /**
     * Native ad currently shown, kept so it can be destroyed when a new one replaces it or in
     * onDestroy.
     */
    private var currentNativeAd: NativeAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.app_lock)
        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        this.supportActionBar?.title = getString(R.string.app_lock)
        sharedPref = com.garnetia.Utils.SharedPrefUtils(this)
        // The fingerprint row and its divider are hidden unless isFingerprintDetected reports a
        // usable strong biometric.
        if (!isFingerprintDetected()) {
            hide(findViewById<RelativeLayout>(R.id.fpOnLockScreen))
            hide(findViewById<View>(R.id.fpOnLockScreenView))
        }
        loadAd()

        com.garnetia.Utils.firebaseAnalytics(this, "lock_apps_viewed")
        val userCountryCode = ConfigurationCompat.getLocales(resources.configuration).get(0).toString()
        // Takes the first two characters of the locale string, so "en_US" gives "en", which is
        // passed with the "Lock Apps" key to getCarouselImages.
        val userLanguageCode = userCountryCode.slice(0..1)
        com.garnetia.Utils.getCarouselImages("Lock Apps", findViewById(R.id.featureSettingViewSliderLock), findViewById(R.id.carouselContainerLock), applicationContext ,findViewById(R.id.indicatorsContainerLock), userLanguageCode)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so changes made on the screens opened from here (pin, app list,
        // permissions) show up on return. checkUI holds isCheckingSwitch while it sets the
        // switches, so the listeners attached here only log events.
        onClickListeners()
        checkUI()
    }

    private fun loadAd() {
        val context = this

        // No ad request is made unless the user is subscribed and not premium.
        if (context.isSubscribed() && !context.isPremium()) {
            val layout = findViewById<View>(R.id.ad_frame) as FrameLayout
            layout.visibility = View.VISIBLE
            var adId = com.garnetia.Utils.AdUnitProvider.getAdUnit("native_app_lock_menu") ?: ""
            val adLoader = AdLoader.Builder(context, adId)
                .forNativeAd { ad: NativeAd ->
                    if (isDestroyed || isFinishing || isChangingConfigurations) {
                        ad.destroy()
                    } else {
                        // Releases the previous ad before keeping the new one, so only one native
                        // ad is held at a time.
                        currentNativeAd?.destroy()
                        currentNativeAd = ad
                        val adView = layoutInflater
                            .inflate(R.layout.native_small_ad_layout, null) as NativeAdView
                        populateSmallNativeAdView(ad, adView)
                        layout.removeAllViews()
                        layout.addView(adView)
                    }
                }
                .withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    }
                }).build()
            
            adLoader.loadAd(com.google.android.gms.ads.AdRequest.Builder().build())
        }
    }

    private fun onClickListeners() {
        findViewById<SwitchMaterial>(R.id.appLockSwitch).setOnCheckedChangeListener { _, isChecked ->
            val bundle = Bundle()
            bundle.putBoolean("enabled", isChecked)
            com.garnetia.Utils.firebaseAnalytics(this, "click_lock_apps", bundle)

            val context: Context = this
            // The analytics event above is logged before this guard, so switch changes made from
            // code are recorded too. Only the logic below is skipped.
            if (isCheckingSwitch) return@setOnCheckedChangeListener
            isCheckingSwitch = true
            // Turning the lock on checks, in order, that appLockPossible is not false, that
            // emergency contacts exist, that a pin exists and that at least one app is locked. The
            // first missing item turns the switch back off and opens the screen that supplies it.
            if (isChecked) {
                // appLockPossible returns a nullable result, and null passes this check as well as
                // true.
                if (com.garnetia.Utils.appLockPossible(context) != false) {
                    if (com.garnetia.Utils.hasEmergencyContacts(context)) {
                        if (com.garnetia.Utils.hasPin(context)) {
                            if (sharedPref.lockedApps.isEmpty()) {
                                // Resetting the switch here reenters this listener, which returns
                                // early because isCheckingSwitch is already set, so no preference
                                // changes.
                                findViewById<SwitchMaterial>(R.id.appLockSwitch).isChecked = false
                                startActivity(Intent(context, com.garnetia.AppLock.AppList::class.java))
                            } else {
                                // If the device is MIUI, has a power manager intent, or
                                // appLockPossible gave null, the lock is turned on and the
                                // permission screen is opened too. For example, a null result
                                // passes the check above and lands here.
                                if (com.garnetia.Utils.isMIUI() || powerManagerIntents(context) != null || com.garnetia.Utils.appLockPossible(context) == null) {
                                    sharedPref.appLock = true
                                    startActivity(Intent(context, com.garnetia.Permission.PermissionActivity::class.java))
                                } else {
                                    sharedPref.appLock = true
                                }
                            }
                        } else {
                            findViewById<SwitchMaterial>(R.id.appLockSwitch).isChecked = false
                            startActivity(Intent(context, SetPin::class.java))
                        }
                    } else {
                        findViewById<SwitchMaterial>(R.id.appLockSwitch).isChecked = false
                        val intent = Intent(context, com.garnetia.Main.MainActivity::class.java)
                        intent.putExtra("OPEN_EMERGENCY_CONTACT", true)
                        startActivity(intent)
                        // This screen closes so that MainActivity, told by the extra to open
                        // emergency contacts, takes its place.
                        finish()
                    }
                } else {
                    findViewById<SwitchMaterial>(R.id.appLockSwitch).isChecked = false
                    activateProtectionClick()
                }
            } else {
                // Turning the switch off also clears the chosen apps, so turning it on later leads
                // to the app list first.
                sharedPref.lockedApps = emptySet()
                sharedPref.appLock = false
            }
            isCheckingSwitch = false
        }

        findViewById<RelativeLayout>(R.id.selectApps).setOnClickListener {
            val context = this
            com.garnetia.Utils.firebaseAnalytics(context, "click_lockapps_apps_locked")
            startActivity(Intent(context, com.garnetia.AppLock.AppList::class.java))
        }

        findViewById<RelativeLayout>(R.id.changePin).setOnClickListener {
            val context: Context = this
            com.garnetia.Utils.firebaseAnalytics(context, "sclick_lockapps_set_pins")
            startActivity(Intent(context, SetPin::class.java))
        }

        findViewById<RelativeLayout>(R.id.forgotPins).setOnClickListener {
            val context: Context = this
            // With a pin stored, the forgotPin callable function receives the pin, the emergency
            // pin and the email, and the snackbar shows either the reset message or a retry
            // message. Without a pin, only the no-pins message is shown.
            if (com.garnetia.Utils.hasPin(context)) {
                val functions = FirebaseFunctions.getInstance()
                val data = hashMapOf(
                    "pin" to sharedPref.pin,
                    "emergencyPin" to sharedPref.emergencyPin,
                    "email" to com.garnetia.Utils.getEmail(context)
                )
                functions.getHttpsCallable("forgotPin").call(data).addOnCompleteListener { task ->
                    snack(findViewById<RelativeLayout>(R.id.selectApps), getString(if (task.isSuccessful) R.string.password_reset_link else R.string._please_try_again), false)
                }
            } else snack(findViewById<RelativeLayout>(R.id.selectApps), getString(R.string.no_pins_set), false)
            // Logged on every tap, whether or not a pin exists.
            com.garnetia.Utils.firebaseAnalytics(context, "click_lockapps_forgot_pins")
        }

        findViewById<SwitchMaterial>(R.id.fpOnLockScreenSwitch).setOnCheckedChangeListener { _, isChecked ->
            val bundle = Bundle()
            bundle.putBoolean("enabled", isChecked)
            com.garnetia.Utils.firebaseAnalytics(this, "click_lockapps_allow_fingerprint", bundle)
            if (isCheckingSwitch) return@setOnCheckedChangeListener
            isCheckingSwitch = true
            // Reads the switch's current state, which matches isChecked in this callback.
            sharedPref.appLockFingerprint = findViewById<SwitchMaterial>(R.id.fpOnLockScreenSwitch).isChecked
            isCheckingSwitch = false
        }

        findViewById<SwitchMaterial>(R.id.appCrashSwitch).setOnCheckedChangeListener { _, isChecked ->
            val bundle = Bundle()
            bundle.putBoolean("enabled", isChecked)
            com.garnetia.Utils.firebaseAnalytics(this, "click_lockapps_low_battery", bundle)
            if (isCheckingSwitch) return@setOnCheckedChangeListener
            isCheckingSwitch = true
            sharedPref.crashingEnabled = isChecked
            // The explanation dialog is shown only when the option is turned on.
            if (isChecked) alertDialog()
            isCheckingSwitch = false
        }
    }

    private fun activateProtectionClick() {
        // The first tap stores the seen flag and shows ActiveProtectionActivity. Later taps go
        // straight to ActivePermissionsActivity.
        if (DBUtil.getActiveProtectionSeen()) {
            startActivity(Intent(this, ActivePermissionsActivity::class.java))
        } else {
            DBUtil.setActiveProtectionSeen(true)
            startActivity(Intent(this, ActiveProtectionActivity::class.java))
        }
    }

    private fun alertDialog() {
        val (dialog, topViews) = setAlertDialog(
            this,
            getString(R.string.fake_crash),
            getString(R.string.fake_crash_description),
            getString(R.string.ok)
        )
        // Kept in a field so onDestroy can dismiss it if the activity closes while the dialog is
        // open.
        mDialog = dialog

        val (button1, _) = topViews
        button1.setOnClickListener {
            // The result of dismissDialog replaces the field, as it also does in onDestroy.
            mDialog = dismissDialog(mDialog)
        }
        mDialog?.show()
    }

    private fun checkUI() {
        isCheckingSwitch = true
        // App lock stays on only if it was on, appLockPossible is not false, emergency contacts
        // exist and at least one app is locked. For example, a lock that is on with an empty app
        // list is saved as false, and the switch shows off.
        sharedPref.appLock = if (sharedPref.appLock) {
            if (com.garnetia.Utils.appLockPossible(this) != false && com.garnetia.Utils.hasEmergencyContacts(this)) {
                sharedPref.lockedApps.isNotEmpty()
            } else false
        } else false
        findViewById<SwitchMaterial>(R.id.appLockSwitch).isChecked = sharedPref.appLock
        findViewById<SwitchMaterial>(R.id.fpOnLockScreenSwitch).isChecked = sharedPref.appLockFingerprint
        findViewById<SwitchMaterial>(R.id.appCrashSwitch).isChecked = sharedPref.crashingEnabled
        isCheckingSwitch = false
    }

    private fun isFingerprintDetected(): Boolean {
        return if (checkVersion(Build.VERSION_CODES.M)) {
            // Only BIOMETRIC_SUCCESS for strong biometrics counts. Unsupported, unknown and every
            // other status give false, as do versions where checkVersion rejects M.
            when (BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)) {
                BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED -> false
                BiometricManager.BIOMETRIC_STATUS_UNKNOWN -> false
                BiometricManager.BIOMETRIC_SUCCESS -> {
                    true
                }
                else -> false
            }
        } else false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The up arrow just finishes this activity, returning to the previous screen on the
            // back stack.
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Dismisses any open dialog and releases the held native ad before the activity goes away.
        mDialog = dismissDialog(mDialog)
        currentNativeAd?.destroy()
        super.onDestroy()
    }
}
