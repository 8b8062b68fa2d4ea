/*
 * Shows the emergency-mode screen used while the mode is active, with a localized carousel and,
 * for ad-eligible users, a small native ad. The close icon finishes the activity directly, with no
 * interstitial. The turn-off button runs mEmergencyOff and then finishes. mEmergencyOff sends a
 * localized "not in emergency" SMS through sendSMS and then calls emergencyOff.
 */
package com.garnetia.Main

import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.ConfigurationCompat
import androidx.core.view.isVisible
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.garnetia.R
import com.garnetia.Utils.AdUnitProvider
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.emergencyOff
import com.garnetia.Utils.firebaseAnalytics
import com.garnetia.Utils.getCarouselImages
import com.garnetia.Utils.isPremium
import com.garnetia.Utils.isSubscribed
import com.garnetia.Utils.populateSmallNativeAdView
import com.garnetia.Utils.sendSMS

class EmergencyModeOn : AppCompatActivity() {

    private lateinit var sharedPref: SharedPrefUtils
    private var initialLayoutComplete = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_emergency_mode_on)
        firebaseAnalytics("emergencymode_viewed")

        try {
            // The non-null assertion throws when the theme lacks an action bar; the catch swallows
            // it so the screen still opens.
            this.supportActionBar!!.hide()
        } catch (e: Exception) {
        }
        sharedPref = SharedPrefUtils(this)
        loadAd()

        findViewById<ImageView>(R.id.closeEmergencyOn).setOnClickListener {
            // Unlike EmergencyModeOff, closing here finishes at once and shows no interstitial.
            finish()
        }

        findViewById<TextView>(R.id.turnOffEmergencyModeButtonFromKnowMore).setOnClickListener {
            // The SMS and emergencyOff run before finish, while this activity is still a valid
            // context for both calls.
            mEmergencyOff()
            finish()
        }

        val locale = ConfigurationCompat.getLocales(resources.configuration)[0]
        // The first two characters of the locale string, for example "fr_FR" becomes "fr", choose
        // the carousel language.
        val languageCode = locale.toString().slice(0..1)

        getCarouselImages(
            "Emergency Mode",
            findViewById(R.id.featureSettingViewSliderEmergencyOn),
            findViewById(R.id.carouselContainerEmergencyOn),
            applicationContext,
            findViewById(R.id.indicatorsContainerEmergencyOn),
            languageCode
        )

    }

    private fun mEmergencyOff() {
        // The message comes from a string resource, so the SMS text follows the device language.
        val message = getString(R.string.i_am_not_in_emergency)
        sendSMS(this, message)
        emergencyOff(this)
    }

    private fun loadAd() {

        // The native ad is requested only when isSubscribed() is true and isPremium(this) is
        // false.
        if (isSubscribed() && !isPremium(this)){
            // Local to loadAd and captured by the callback, this tracks the displayed ad so a
            // replacement destroys its predecessor.
            var currentNativeAd: NativeAd? = null
            val adContainer: FrameLayout = findViewById(R.id.ad_frame)
            adContainer.isVisible = true

            val adLoader: AdLoader = AdLoader.Builder(this, AdUnitProvider.getAdUnit("native_emergency_on") ?: "")
                .forNativeAd { nativeAd: NativeAd ->
                    if (isDestroyed || isFinishing || isChangingConfigurations) {
                        nativeAd.destroy()
                        return@forNativeAd
                    }
                    currentNativeAd?.destroy()
                    currentNativeAd = nativeAd
                    val adView =
                        layoutInflater.inflate(R.layout.native_small_ad_layout, null) as NativeAdView
                    populateSmallNativeAdView(nativeAd, adView)
                    // The container is emptied first so that only the newest ad view remains.
                    adContainer.removeAllViews()
                    adContainer.addView(adView)
                }
                .withAdListener(object :
                    com.google.android.gms.ads.AdListener() {
                    // Failures are ignored; the frame was already made visible and stays empty.
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                    }
                }).build()

            adLoader.loadAd(AdRequest.Builder().build())
        }

    }

}
