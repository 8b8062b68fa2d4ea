/*
 * Shows a settings screen with one switch for the low-battery SMS preference, a feature image
 * carousel and, for some users, a small native ad. On open, the stored preference is kept only if
 * it still passes lowBatteryPossible and hasEmergencyContacts, and the switch shows that result.
 * When a logged-out user toggles the switch, a sign-in dialog opens and the switch is put back.
 * When a logged-in user turns it on, the code opens PermissionActivity, opens MainActivity to add
 * emergency contacts, or stores true. The native ad and both dialog fields are released in
 * onDestroy.
 */
package com.garnetia.Settings

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.ConfigurationCompat
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.garnetia.Main.LoginActivity
import com.garnetia.Main.MainActivity
import com.garnetia.Permission.PermissionActivity
import com.garnetia.R
import com.garnetia.Utils.AdUnitProvider
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.dismissDialog
import com.garnetia.Utils.getCarouselImages
import com.garnetia.Utils.hasEmergencyContacts
import com.garnetia.Utils.isPremium
import com.garnetia.Utils.isSubscribed
import com.garnetia.Utils.lowBatteryPossible
import com.garnetia.Utils.populateSmallNativeAdView
import com.garnetia.Utils.setAlertDialog
import com.garnetia.db.DBUtil

class LowBatterySettings : AppCompatActivity() {

    private var initialLayoutComplete = false
    private var mDialog: AlertDialog? = null
    private lateinit var sharedPref: SharedPrefUtils
    /**
     * Set only while a logged-in toggle is handled, so any listener call arriving meanwhile, such
     * as one from the isChecked = false resets below, returns at once.
     */
    private var isCheckingSwitch = false

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.low_battery_settings)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.low_battery_sms)
        sharedPref = SharedPrefUtils(this@LowBatterySettings)
        onClickListeners()
        loadAd()

        // Re-checks the stored choice each time the screen opens: it stays true only if it was
        // true and both checks pass, so a lost permission or removed contacts turns it off.
        sharedPref.setLowBatterySms(sharedPref.getLowBatterySms() && lowBatteryPossible(this@LowBatterySettings) && hasEmergencyContacts(this))
        // onClickListeners has already registered the listener, so if this assignment changes the
        // switch state, the listener runs with the new value.
        findViewById<SwitchMaterial>(R.id.lowBatteryNoticeSwitch).isChecked = sharedPref.getLowBatterySms()
        // Keeps the first two characters of the first configured locale, e.g. "en_US" gives "en",
        // which getCarouselImages receives.
        val currentLocale = ConfigurationCompat.getLocales(resources.configuration).get(0).toString().slice(0..1)

        getCarouselImages("Low-Battery SMS", findViewById(R.id.featureSettingViewSliderLowBattery),
            findViewById(R.id.carouselContainerLowBattery), applicationContext, findViewById(R.id.indicatorsContainerLowBattery), currentLocale)
    }


    private fun onClickListeners() {
        findViewById<SwitchMaterial>(R.id.lowBatteryNoticeSwitch).setOnCheckedChangeListener { _, isChecked ->
            // Early return if we're already processing a switch toggle
            if (isCheckingSwitch) {
                return@setOnCheckedChangeListener
            }

            // Cleared on every toggle, whether the user is logged in or not.
            sharedPref.setRedirectToGetStartedRequired(false)
            if (DBUtil.getisUserLogged()) {

                    // Set flag to true to prevent multiple calls
                    isCheckingSwitch = true
                    // Turning on runs lowBatteryPossible first, then hasEmergencyContacts, and
                    // stores true only when both pass.
                    if (isChecked) {
                        if(!lowBatteryPossible(this@LowBatterySettings))
                        {
                            // The switch is reset before PermissionActivity opens, so this screen
                            // stays underneath with the switch off and the preference unchanged.
                            findViewById<SwitchMaterial>(R.id.lowBatteryNoticeSwitch).isChecked = false
                            startActivity(Intent(this@LowBatterySettings, PermissionActivity::class.java))
                        }
                        else if(!hasEmergencyContacts(this)) {
                            findViewById<SwitchMaterial>(R.id.lowBatteryNoticeSwitch).isChecked = false
                            // Opens MainActivity with OPEN_EMERGENCY_CONTACT set to true and
                            // closes this screen, leaving the preference unchanged.
                            val intent = Intent(this, MainActivity::class.java).apply {
                            putExtra("OPEN_EMERGENCY_CONTACT", true)
                        }
                            startActivity(intent)
                            finish()
                        }
                        else
                        {
                            lowBatteryPossible(this@LowBatterySettings)
                            sharedPref.setLowBatterySms(true)
                        }

                    } else {

                        // Turning off needs no checks.
                        sharedPref.setLowBatterySms(false)

                    }
                    // Clear flag
                    isCheckingSwitch = false

            } else {
                // A logged-out user never changes the preference: the dialog asks them to sign in,
                // and the switch goes back to its previous state.
                alertDialogSignIn()
                findViewById<SwitchMaterial>(R.id.lowBatteryNoticeSwitch).isChecked = !isChecked
            }
        }
    }


    private var adView: AdView? = null
    private var currentNativeAd: com.google.android.gms.ads.nativead.NativeAd? = null

    /**
     * Shows an ad only when isSubscribed is true and isPremium is false; otherwise ad_frame keeps
     * the visibility set in the layout. A missing ad unit id is passed on as an empty string.
     */
    private fun loadAd() {
        if (isSubscribed(this) && !isPremium(this)) {
            val adFrame = findViewById<FrameLayout>(R.id.ad_frame)
            adFrame.visibility = View.VISIBLE
            
            val adUnitId = AdUnitProvider.getAdUnit("native_low_battery") ?: ""
            
            val adLoader = AdLoader.Builder(this, adUnitId)
                .forNativeAd { nativeAd: com.google.android.gms.ads.nativead.NativeAd ->
                    if (isDestroyed || isFinishing || isChangingConfigurations) {
                        nativeAd.destroy()
                        return@forNativeAd
                    }
                    
                    // Destroys the ad already shown before keeping the new one, so at most one
                    // live ad is held, and onDestroy releases it.
                    currentNativeAd?.destroy()
                    currentNativeAd = nativeAd
                    
                    val adView = layoutInflater.inflate(R.layout.native_small_ad_layout, null) as NativeAdView
                    populateSmallNativeAdView(nativeAd, adView)
                    adFrame.removeAllViews()
                    adFrame.addView(adView)
                }
                .withAdListener(object : AdListener() {
                    // Load failures are ignored, and ad_frame stays visible with whatever it
                    // already held.
                    override fun onAdFailedToLoad(error: LoadAdError) {
                    }
                })
                .build()

            adLoader.loadAd(AdRequest.Builder().build())
        }
    }



    /** Called before the activity is destroyed.  */
    override fun onDestroy() {

        // Each field takes the value that dismissDialog returns for it.
        mDialog = dismissDialog(mDialog)
        mDialogSignIn = dismissDialog(mDialogSignIn)
        currentNativeAd?.destroy()
        super.onDestroy()
    }

    /**
     * Closes the screen when the home button is pressed.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var ret = false
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                ret = true
            }
            else -> ret = super.onOptionsItemSelected(item)
        }
        return ret
    }

    //This method is triggered when the user tries to toggle the switch while logged out
    private fun alertDialogSignIn() {
        // The pair of buttons follows the order of the last two labels: first is login, second is
        // not now.
        val (dialog, dialogButtons) = setAlertDialog(
            this@LowBatterySettings, getString(R.string.alertDialogSignIn),
            getString(R.string.signindialofdetail),
            getString(R.string.login), getString(R.string.not_now)
        )
        mDialogSignIn = dialog
        mDialogSignIn?.setCancelable(true)
        dialogButtons.second.setOnClickListener {
            mDialogSignIn = dismissDialog(mDialogSignIn)
        }
        // Starts LoginActivity without dismissing the dialog or closing this screen.
        dialogButtons.first.setOnClickListener {
            val loginIntent = Intent(this@LowBatterySettings, LoginActivity::class.java)
            startActivity(loginIntent)
        }
        if (mDialogSignIn != null) {
            mDialogSignIn!!.show()
        }
    }

    private var mDialogSignIn: AlertDialog? = null

}
