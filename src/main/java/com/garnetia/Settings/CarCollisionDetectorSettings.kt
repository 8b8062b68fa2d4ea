/*
 * Settings screen for turning car collision detection on or off, with a feature image carousel and
 * an optional native ad. On open, the stored flag stays on only while both carCollisionPossible
 * and hasEmergencyContacts pass, and the switch is set to match. Toggling the switch requires
 * DBUtil.getisUserLogged(); otherwise a sign-in prompt appears. When logged in, turning it on
 * first sends the user to PermissionActivity or to MainActivity's emergency contacts as needed,
 * and only then stores true. isCheckingSwitch brackets every change the code makes to the switch,
 * so the listener ignores those changes, and AccelerometerService is stopped whenever the stored
 * flag ends up false.
 */
package com.garnetia.Settings

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.ConfigurationCompat
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.garnetia.Main.LoginActivity
import com.garnetia.Main.MainActivity
import com.garnetia.Permission.PermissionActivity
import com.garnetia.R
import com.garnetia.Services.AccelerometerService
import com.garnetia.Utils.AdUnitProvider
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.carCollisionPossible
import com.garnetia.Utils.dismissDialog
import com.garnetia.Utils.getCarouselImages
import com.garnetia.Utils.hasEmergencyContacts
import com.garnetia.Utils.isMIUI
import com.garnetia.Utils.isPremium
import com.garnetia.Utils.isSubscribed
import com.garnetia.Utils.populateMediumNativeAdView
import com.garnetia.Utils.powerManagerIntents
import com.garnetia.Utils.setAlertDialog
import com.garnetia.db.DBUtil

class CarCollisionDetectorSettings : AppCompatActivity() {

    private lateinit var sharedPref: SharedPrefUtils
    /**
     * Holds the sign-in prompt so that the "not now" button and onDestroy can dismiss it.
     */
    private var mDialogSignIn: AlertDialog? = null
    private var mDialog: AlertDialog? = null

    /**
     * Set while the code changes the switch itself, so that the change does not re-enter the
     * listener and redo the checks.
     */
    private var isCheckingSwitch = false

    private var adView: AdView? = null
    private var initialLayoutComplete = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.car_collision_detector_settings)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        supportActionBar?.title = getString(R.string.car_collision_detector)

        sharedPref = SharedPrefUtils(this)

        onClickListeners()
        loadAd()

        // The stored flag is kept on only if all three checks pass. For example, if it was on but
        // no emergency contacts remain, it is saved as false and the switch opens off.
        sharedPref.collisionDetector = ((sharedPref.collisionDetector) &&
                (carCollisionPossible(this)) && (hasEmergencyContacts(this)))

        // The guard is raised around this assignment so the listener returns at once and does not
        // treat it as a user toggle.
        isCheckingSwitch = true
        findViewById<SwitchMaterial>(R.id.collisionDetectorSwitch).isChecked = sharedPref.collisionDetector
        isCheckingSwitch = false

        // Takes the first two characters of the first locale's text form, so "en_US" becomes "en".
        val langCode = "${ConfigurationCompat.getLocales(resources.configuration)[0]}".slice(0..1)

        val viewPager = findViewById<ViewPager>(R.id.featureSettingViewSliderCar)
        val carouselContainer = findViewById<LinearLayout>(R.id.carouselContainerCar)
        val indicatorsContainer = findViewById<LinearLayout>(R.id.indicatorsContainerCar)

        // The feature name and the language code select which carousel images are shown.
        getCarouselImages("Car Collision Detector", viewPager, carouselContainer, applicationContext, indicatorsContainer, langCode)

    }

    private fun onClickListeners() {

        findViewById<SwitchMaterial>(R.id.collisionDetectorSwitch).setOnCheckedChangeListener { _, isChecked ->

            if (isCheckingSwitch) {
                return@setOnCheckedChangeListener
            }

            // Every user toggle clears this flag, whether or not the user is logged in.
            sharedPref.redirectToGetStartedRequired = false

            if(DBUtil.getisUserLogged()) {

                // The guard is raised before the branches below, which may reset the switch to
                // off, and is lowered again after the service check.
                isCheckingSwitch = true

                if (isChecked) {

                    if (!carCollisionPossible(this)) {

                        // Turning it on without the needed permissions reverts the switch and
                        // leaves the stored flag as it was, then opens the permission screen.
                        findViewById<SwitchMaterial>(R.id.collisionDetectorSwitch).isChecked = false

                        startActivity(Intent(this, PermissionActivity::class.java))

                    } else {

                        if (!hasEmergencyContacts(this)) {

                            findViewById<SwitchMaterial>(R.id.collisionDetectorSwitch).isChecked = false

                            val intent = Intent(this, MainActivity::class.java)
                            intent.putExtra("OPEN_EMERGENCY_CONTACT", true)
                            startActivity(intent)
                            // This screen is closed so that going back from the emergency contact
                            // screen does not return to it.
                            finish()
                        } else {

                            // Both branches store true. On MIUI, or when powerManagerIntents finds
                            // an intent, the permission screen is also opened, presumably for
                            // device-specific battery settings.
                            if (isMIUI() || (powerManagerIntents(this) != null)) {
                                sharedPref.collisionDetector = true

                                startActivity(Intent(this, PermissionActivity::class.java))
                            } else {
                                sharedPref.collisionDetector = true

                            }
                        }
                    }
                } else {
                    sharedPref.collisionDetector = false
                }

                // Runs only when the stored flag is false after this toggle, so the crash watch
                // stops with the feature; any error from stopping the service is ignored.
                if (!sharedPref.collisionDetector) {
                    try {
                        stopService(Intent(this, AccelerometerService::class.java))
                    } catch (e: Exception) {
                    }
                }

                isCheckingSwitch = false

            } else {
                // Without a login, no setting is written and the sign-in prompt is shown.
                alertDialogSignIn()
                findViewById<SwitchMaterial>(R.id.collisionDetectorSwitch).isChecked = !isChecked
            }

        }

    }

    private fun alertDialogSignIn() {
        // setAlertDialog returns the dialog and a pair of views: first is the login button and
        // second is the "not now" button.
        val (dialog, views) = setAlertDialog(this, getString(R.string.alertDialogSignIn),
            getString(R.string.signindialofdetail),
            getString(R.string.login), getString(R.string.not_now)
        )

        mDialogSignIn = dialog

        mDialogSignIn?.setCancelable(true)

        val tvCancel = views.second
        tvCancel.setOnClickListener {
            // dismissDialog's result is assigned back so the field reflects the closed dialog.
            mDialogSignIn = dismissDialog(mDialogSignIn)
        }

        val tvTryAgain = views.first
        tvTryAgain.setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
        }

        mDialogSignIn?.show()
    }

    override fun onDestroy() {
        // The prompt is dismissed before the window goes away, so no dialog is left attached to a
        // destroyed activity.
        mDialogSignIn = dismissDialog(mDialogSignIn)
        super.onDestroy()
    }

    private fun loadAd() {

        // The ad loads only when isSubscribed is true and isPremium is false; in every other case
        // the frame keeps its layout visibility.
        if (!isSubscribed(this) || isPremium(this)) return

        // This local is captured by the ad callback and keeps the ad currently shown, so a newer
        // ad can destroy the older one.
        var currentNativeAd: NativeAd? = null

        val frameLayout = findViewById<View>(R.id.ad_frame) as FrameLayout
        frameLayout.visibility = View.VISIBLE

        // A missing unit id falls back to an empty string.
        val adUnit =  AdUnitProvider.getAdUnit("native_car_collision") ?: ""

        val adLoader = AdLoader.Builder(this, adUnit)
            .forNativeAd { nativeAd ->
                if (isDestroyed || isFinishing || isChangingConfigurations) {
                    nativeAd.destroy()
                    return@forNativeAd
                }
                currentNativeAd?.destroy()
                currentNativeAd = nativeAd

                val adView = layoutInflater.inflate(R.layout.native_medium_ad_layout, null) as NativeAdView

                nativeAd.populateMediumNativeAdView(adView)

                // Existing children are cleared so the frame holds a single ad view.
                frameLayout.removeAllViews()
                frameLayout.addView(adView)
            }
            .withAdListener(object : AdListener() {
                // Load failures are ignored, and the frame stays visible but empty.
                override fun onAdFailedToLoad(error: LoadAdError) {
                }
            })
            .build()

        adLoader.loadAd(AdRequest.Builder().build())
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow closes this screen.
            android.R.id.home -> {
                finish()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }
}
