/*
 * Runs the settings screen for the fake airplane mode feature, where three switches write three
 * preferences: fake airplane mode, emergency on fake airplane, and a time buffer. onCreate wires
 * the switch listeners, may load a native ad, logs a view event and fills an image carousel.
 * onResume calls setUI, which copies the stored preferences back into the switches. The shared
 * flag isCheckingSwitch is raised whenever code sets a switch itself, so that listeners return
 * early instead of acting on those changes. Each switch only writes a preference when DBUtil
 * reports a logged-in user; otherwise a sign-in dialog is shown.
 */
package com.garnetia.Settings

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.ConfigurationCompat

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.garnetia.FAQ.VideoPortrait
import com.garnetia.Main.LoginActivity
import com.garnetia.Main.MainActivity
import com.garnetia.Permission.PermissionActivity
import com.garnetia.R
import com.garnetia.Utils.AdUnitProvider
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.dismissDialog
import com.garnetia.Utils.firebaseAnalytics
import com.garnetia.Utils.getCarouselImages
import com.garnetia.Utils.hasEmergencyContacts
import com.garnetia.Utils.hide
import com.garnetia.Utils.isAccessibilityEnabled
import com.garnetia.Utils.isPremium
import com.garnetia.Utils.isSubscribed
import com.garnetia.Utils.panicButtonPossible
import com.garnetia.Utils.populateSmallNativeAdView
import com.garnetia.Utils.setAlertDialog
import com.garnetia.Utils.show
import com.garnetia.Utils.snack
import com.garnetia.db.DBUtil

import kotlin.Pair

class FakeAirplaneModeSettings : AppCompatActivity() {
    private lateinit var sharedPref: SharedPrefUtils
    /**
     * While true, the switch listeners return before touching preferences; setUI and the listeners
     * set it around their own isChecked writes.
     */
    private var isCheckingSwitch = false
    private var initialLayoutComplete = false
    /**
     * Both dialog references are kept so onDestroy can dismiss whichever is still open.
     */
    private var mDialog: AlertDialog? = null
    private var mDialogSignIn: AlertDialog? = null
    private var adView: AdView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fake_airplanemode_settings)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.fake_airplanemode)

        // setup shared preference object
        sharedPref = SharedPrefUtils(this)

        onClickListeners()

        loadAd()

        firebaseAnalytics(this, "fake_airplane_viewed")

        // The first two characters of the primary locale's string form, so "en_US" gives "en",
        // select the carousel images.
        val languageCode =
            ConfigurationCompat.getLocales(resources.configuration)[0].toString().substring(0, 2)

        // Carousel setup
        getCarouselImages(
            "Fake Airplane Mode",
            findViewById(R.id.featureSettingViewSliderAirplane),
            findViewById(R.id.carouselContainerAirplane),
            applicationContext,
            findViewById(R.id.indicatorsContainerAirplane),
            languageCode
        )
    }

    override fun onResume() {
        super.onResume()
        // The switches are re-synced on every resume, so changes made while PermissionActivity or
        // MainActivity was open show up on return.
        setUI()
    }

    /**
     * Requests one small native ad, but only when isSubscribed is true and isPremium is false; in
     * every other case the ad frame is left as the layout defines it.
     */
    private fun loadAd() {
        if (isSubscribed(this) && !isPremium(this)) {
            // Holds the ad currently on screen so it can be destroyed when a newer one replaces
            // it.
            var currentNativeAd: NativeAd? = null
            val adFrame = findViewById<FrameLayout>(R.id.ad_frame)
            adFrame.visibility = View.VISIBLE
            
            val nativeAdId = AdUnitProvider.getAdUnit("native_fake_airplane") ?: ""

            val adLoader = AdLoader.Builder(this, nativeAdId)
                .forNativeAd { nativeAd ->
                    if (isDestroyed || isFinishing || isChangingConfigurations) {
                        nativeAd.destroy()
                    } else {
                        // Destroy the previous ad before replacing it
                        currentNativeAd?.destroy()
                        currentNativeAd = nativeAd
                        // Inflated with no parent because the frame's old children are removed and
                        // the view is added by hand.
                        val adView = layoutInflater.inflate(R.layout.native_small_ad_layout, null) as NativeAdView
                        populateSmallNativeAdView(nativeAd, adView)
                        adFrame.removeAllViews()
                        adFrame.addView(adView)

                    }
                }.withAdListener(object : AdListener() {
                    // Load failures are ignored, so the frame stays visible with whatever it
                    // already holds.
                    override fun onAdFailedToLoad(error: LoadAdError) {
                    }
                })
                .build()

            adLoader.loadAd(AdRequest.Builder().build())
        }
    }

    /**
     * When emergency mode is off, the buffer preference is forced to false and its rows are
     * hidden, so the buffer can only stay on together with emergency mode.
     */
    private fun setUI() {
        isCheckingSwitch = true
        if (!sharedPref.emergencyOnFakeAirplane) {
            sharedPref.fakeAirplaneTimeBuffer = false
            hide(findViewById(R.id.bufferLayout))
            hide(findViewById(R.id.bufferView))
        } else {
            show(findViewById(R.id.bufferLayout))
            show(findViewById(R.id.bufferView))
        }
        findViewById<SwitchMaterial>(R.id.fakeAirplanemodeSwitch).isChecked =
            sharedPref.fakeAirplaneMode
        findViewById<SwitchMaterial>(R.id.emSwitch).isChecked =
            sharedPref.emergencyOnFakeAirplane
        findViewById<SwitchMaterial>(R.id.bufferSwitch).isChecked =
            sharedPref.fakeAirplaneTimeBuffer
        isCheckingSwitch = false

    }

    private fun onClickListeners() {
        findViewById<SwitchMaterial>(R.id.fakeAirplanemodeSwitch)
            .setOnCheckedChangeListener { _, isChecked ->
                val bundle = Bundle()
                bundle.putBoolean(
                    "enabled",
                    isChecked
                )
                firebaseAnalytics(
                    this,
                    "click_fake_airplane_mode",
                    bundle
                )

                // The analytics event above is sent before this guard, so programmatic switch
                // changes are logged too.
                if (isCheckingSwitch) return@setOnCheckedChangeListener
                sharedPref.redirectToGetStartedRequired = false
                val isUserLogged: Boolean = DBUtil.getisUserLogged()

                if (isUserLogged) {
                    isCheckingSwitch = true
                    // Below Android N (API 24) the switch is turned back off and a snackbar
                    // explains why; the preference is never written.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        findViewById<SwitchMaterial>(R.id.fakeAirplanemodeSwitch).isChecked = false
                        findViewById<SwitchMaterial>(R.id.fakeAirplanemodeSwitch).snack(getString(R.string.requires_nougat))
                    } else {
                        sharedPref.fakeAirplaneMode = isChecked
                        // The tutorial dialog appears only when the mode is turned on, not when it
                        // is turned off.
                        if (sharedPref.fakeAirplaneMode) alertDialog()
                    }
                    isCheckingSwitch = false
                } else {
                    alertDialogSignIn()
                    findViewById<SwitchMaterial>(R.id.fakeAirplanemodeSwitch).isChecked = isChecked.not()
                }
            }

        findViewById<SwitchMaterial>(R.id.emSwitch).setOnCheckedChangeListener { _, isChecked ->
            val bundle = Bundle()
            bundle.putBoolean(
                "enabled",
                isChecked
            )
            firebaseAnalytics(
                this,
                "click_fake_airplane_emergencymode",
                bundle
            )

            if (isCheckingSwitch) return@setOnCheckedChangeListener
            sharedPref.redirectToGetStartedRequired = false
            val isUserLogged: Boolean = DBUtil.getisUserLogged()

            if (isUserLogged) {
                isCheckingSwitch = true
                if (isChecked) {
                    // panicButtonPossible returns a nullable Boolean, and "!= false" lets both
                    // true and null through. With true and contacts present the preference is
                    // simply set. With null it is set and PermissionActivity is opened as well.
                    // With false, or with accessibility off, the else branch below runs.
                    if (panicButtonPossible(this) != false && isAccessibilityEnabled(this)) {
                        // With no emergency contacts the switch is reset, MainActivity is opened
                        // with the emergency contact flag, and this screen finishes.
                        if (!hasEmergencyContacts(this)) {
                            findViewById<SwitchMaterial>(R.id.emSwitch).isChecked = false
                            val intent = Intent(this, MainActivity::class.java)
                            intent.putExtra("OPEN_EMERGENCY_CONTACT", true)
                            startActivity(intent)
                            finish()
                        } else {
                            if (panicButtonPossible(this) == null) {
                                sharedPref.emergencyOnFakeAirplane = true
                                startActivity(Intent(this, PermissionActivity::class.java))
                            } else {
                                sharedPref.emergencyOnFakeAirplane = true
                            }
                        }

                    } else {
                        // The switch stays off and the user is sent to PermissionActivity;
                        // emergencyOnFakeAirplane is not changed.
                        findViewById<SwitchMaterial>(R.id.emSwitch).isChecked = false
                        startActivity(Intent(this, PermissionActivity::class.java))
                    }
                } else {
                    sharedPref.emergencyOnFakeAirplane = false
                }
                // Calling setUI shows or hides the buffer rows to match the new emergency state;
                // setUI already clears isCheckingSwitch at its end.
                setUI()
                isCheckingSwitch = false
            } else {
                alertDialogSignIn()
                findViewById<SwitchMaterial>(R.id.emSwitch).isChecked = isChecked.not()
            }
        }

        // Unlike the other two switches, the buffer switch sends no analytics event.
        findViewById<SwitchMaterial>(R.id.bufferSwitch).setOnCheckedChangeListener { _, isChecked ->
            if (isCheckingSwitch) return@setOnCheckedChangeListener
            sharedPref.redirectToGetStartedRequired = false
            val isUserLogged: Boolean = DBUtil.getisUserLogged()
            if (isUserLogged) {
                isCheckingSwitch = true
                sharedPref.fakeAirplaneTimeBuffer = isChecked

                isCheckingSwitch = false
            } else {
                alertDialogSignIn()
                findViewById<SwitchMaterial>(R.id.bufferSwitch).isChecked = isChecked.not()
            }
        }

        // The tutorial row opens VideoPortrait with the airplane tutorial passed under the same
        // extra key that alertDialog uses.
        findViewById<RelativeLayout>(R.id.tutorial).setOnClickListener {
            firebaseAnalytics(
                this,
                "click_fake_airplane_tutorial"
            )
            val intent = Intent(this, VideoPortrait::class.java)
            intent.putExtra("VIDEO_TO_DISPLAY2", getString(R.string.airplane_tutorial))
            startActivity(intent)
        }

    }

    private fun alertDialog() {
        // setAlertDialog hands back the dialog plus a pair of text views; here only the first view
        // is given a click action.
        val alertDialogStuff: Pair<AlertDialog, Pair<TextView, TextView>> = setAlertDialog(
            this,
            getString(R.string.fake_airplanemode),
            getString(R.string.fake_airplane_tutorial_description),
            getString(R.string.watch_tutorial)
        )
        mDialog = alertDialogStuff.first

        alertDialogStuff.second.first.setOnClickListener {
            // The field takes whatever dismissDialog returns before the tutorial video is started.
            mDialog = dismissDialog(mDialog)
            val intent = Intent(this, VideoPortrait::class.java)
            intent.putExtra("VIDEO_TO_DISPLAY2", getString(R.string.airplane_tutorial))
            startActivity(intent)
        }

        mDialog?.show()
    }

    override fun onDestroy() {
        // Open dialogs are dismissed before the activity goes away, so no dialog window outlives
        // it.
        mDialog = dismissDialog(mDialog)
        mDialogSignIn = dismissDialog(mDialogSignIn)
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The action bar's up arrow just finishes this screen; other items go to the default
        // handling.
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    private fun alertDialogSignIn() {
        val alertDialogStuff: Pair<AlertDialog, Pair<TextView, TextView>> = setAlertDialog(
            this,
            getString(R.string.alertDialogSignIn),
            getString(R.string.signindialofdetail),
            getString(R.string.login),
            getString(R.string.not_now)
        )
        mDialogSignIn = alertDialogStuff.first

        // Cancelable, so back or a tap outside also closes the sign-in prompt.
        mDialogSignIn?.setCancelable(true)

        // The second view ("not now") only dismisses the dialog.
        alertDialogStuff.second.second.setOnClickListener { mDialogSignIn = dismissDialog(mDialogSignIn) }
        // The first view opens LoginActivity and leaves the dialog open; it is dismissed later by
        // onDestroy or by the user.
        alertDialogStuff.second.first.setOnClickListener { startActivity(Intent(this, LoginActivity::class.java)) }

        mDialogSignIn?.show()

    }
}
