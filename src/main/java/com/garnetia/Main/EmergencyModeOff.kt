/*
 * Shows an informational screen about emergency mode: a localized image carousel plus, for users
 * who pass the isSubscribed and not isPremium check, one small native ad. Leaving the screen by
 * the close icon or the back button goes through showInterstitialAd. For ad-eligible users that
 * method hands finishing to AdMobBackFillHelper as a callback; for everyone else it finishes at
 * once. loadAd and showInterstitialAd use the same eligibility check, so a user who sees the
 * native ad is also sent through the interstitial path.
 */
package com.garnetia.Main

import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.ConfigurationCompat
import androidx.core.view.isVisible
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.garnetia.R
import com.garnetia.Utils.AdMobBackFillHelper
import com.garnetia.Utils.AdUnitProvider
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.firebaseAnalytics
import com.garnetia.Utils.getCarouselImages
import com.garnetia.Utils.isPremium
import com.garnetia.Utils.isSubscribed
import com.garnetia.Utils.populateSmallNativeAdView

class EmergencyModeOff : AppCompatActivity() {

    private var adView: AdView? = null
    private lateinit var sharedPref: SharedPrefUtils
    private var initialLayoutComplete = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_emergency_mode_off)
        sharedPref = SharedPrefUtils(this)
        try {
            // The non-null assertion throws when the theme has no action bar; the empty catch lets
            // the screen open anyway.
            this.supportActionBar!!.hide()
        } catch (e: Exception) {
        }

        findViewById<ImageView>(R.id.closeEmergencyOff).setOnClickListener {
            firebaseAnalytics("emergencymode_click_close")
            // Closing calls showInterstitialAd rather than finish directly, so an ad can appear
            // before the screen closes.
            showInterstitialAd()
        }

        loadAd()

        val locale = ConfigurationCompat.getLocales(resources.configuration)[0]
        // Keeps the first two characters of the locale string, for example "en_US" becomes "en",
        // which selects the carousel language.
        val languageCode = locale.toString().slice(0..1)

        getCarouselImages(
            "Emergency Mode",
            findViewById(R.id.featureSettingViewSliderEmergencyOff),
            findViewById(R.id.carouselContainerEmergencyOff),
            applicationContext,
            findViewById(R.id.indicatorsContainerEmergencyOff),
            languageCode
        )

        firebaseAnalytics("emergencymode_viewed")
    }

    private fun loadAd() {

        // Ads load only when isSubscribed() is true and isPremium(this) is false; otherwise
        // ad_frame keeps its layout visibility.
        if (isSubscribed() && !isPremium(this)){
            // Captured by the loader callback, this holds the ad currently on screen so a later
            // delivery can destroy it.
            var currentNativeAd: NativeAd? = null
            val adContainer: FrameLayout = findViewById(R.id.ad_frame)
            adContainer.isVisible = true

            val adLoader: AdLoader = AdLoader.Builder(this, AdUnitProvider.getAdUnit("native_emergency_off") ?: "")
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
                    // Clearing the container first keeps at most one ad view in it.
                    adContainer.removeAllViews()
                    adContainer.addView(adView)
                }
                .withAdListener(object :
                    com.google.android.gms.ads.AdListener() {
                    // Load failures are ignored, so the container stays visible but empty.
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                    }
                }).build()

            adLoader.loadAd(AdRequest.Builder().build())
        }

    }

    /**
     * super is not called, so the screen closes only through the finish calls in
     * showInterstitialAd.
     */
    override fun onBackPressed() {
        showInterstitialAd()
    }

    private fun showInterstitialAd() {
        if (isSubscribed() && !isPremium(this)){
            // finish is passed as the callback, so the activity stays open until the helper
            // invokes it.
            AdMobBackFillHelper.setAdMobBackFillInitData(this, "INTERSTITIAL_AD") {
                finish()
            }
        }else{
            finish()
        }
    }
}
