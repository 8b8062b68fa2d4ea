/*
 * Shows a help screen for the find-my-phone feature, with HTML-formatted instructions and a button
 * that opens a web page in CustomWebviewActivity and closes this screen. On creation it logs a
 * view event, records in DBUtil that the details were seen, and adds an up arrow to the action
 * bar. For users where isSubscribed is true and isPremium is false, it loads one small native ad
 * into a frame. The delivered ad is kept in nativeAd so it can be destroyed when a newer one
 * replaces it or in onDestroy. Back and up both finish the activity.
 */
package com.garnetia.trackphone

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.garnetia.R
import com.garnetia.Utils.AdUnitProvider
import com.garnetia.Utils.firebaseAnalytics
import com.garnetia.Utils.isPremium
import com.garnetia.Utils.isSubscribed
import com.garnetia.Utils.populateSmallNativeAdView
import com.garnetia.customwebview.CustomWebviewActivity
import com.garnetia.db.DBUtil

class TrackPhoneDetailsActivity : AppCompatActivity() {

    private lateinit var btnNotify: Button
    private lateinit var txtDetails: TextView
    // This keeps the last delivered ad so it can be destroyed when a newer one arrives or the
    // screen ends.
    private var nativeAd: NativeAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.track_phone_details)

        firebaseAnalytics("find_phone_viewed")
        findViews()
        // This runs on every onCreate, so a recreation after a configuration change writes the
        // flag again.
        DBUtil.setIsEverTrackMyPhoneDetailsseen(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.find_my_phone)

        // Load native ad
        loadAd()
    }

    private fun findViews() {
        txtDetails = findViewById(R.id.txtDetails)
        // This overload of Html.fromHtml with FROM_HTML_MODE_LEGACY exists only from API 24.
        txtDetails.text =
            Html.fromHtml(
                getString(R.string.go_to_hammer_dashboard_and_click_alarm_to_use_find_my_phone_feature),
                Html.FROM_HTML_MODE_LEGACY
            )
        btnNotify = findViewById(R.id.btnNotify)
        btnNotify.setOnClickListener {
            firebaseAnalytics("click_find_phone_proceed")
            val intent =
                Intent(this, CustomWebviewActivity::class.java).apply {
                    putExtra("url", "https://vendor.example/en/home/")
                    putExtra("title", getString(R.string.find_my_phone))
                }
            startActivity(intent)
            // Finishing removes this screen from the back stack, so leaving the web view returns
            // to whatever was beneath it.
            finish()
        }
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        super.onBackPressed()
        // The event is logged after super.onBackPressed, so it is recorded while the activity is
        // already finishing.
        firebaseAnalytics("click_find_phone_back")
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // android.R.id.home is the up arrow enabled in onCreate; tapping it finishes the screen
        // rather than navigating to a parent.
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    // === Native Ad ===
    private fun loadAd() {
        // The ad frame is shown only when both checks pass; otherwise it keeps whatever visibility
        // the layout gives it.
        if (isSubscribed(this) && !isPremium(this)) {
            val adContainer = findViewById<FrameLayout>(R.id.ad_frame)
            adContainer.visibility = View.VISIBLE

            // If no unit id is found, an empty string is passed to the loader.
            val adUnitId = AdUnitProvider.getAdUnit("native_track_phone") ?: ""
            val adLoader =
                AdLoader.Builder(this, adUnitId)
                    .forNativeAd { ad ->
                        if (isDestroyed || isFinishing || isChangingConfigurations) {
                            ad.destroy()
                            return@forNativeAd
                        }
                        // Destroying the previous ad before storing the new one keeps at most one
                        // live ad per activity.
                        nativeAd?.destroy()
                        nativeAd = ad
                        val adView =
                            layoutInflater.inflate(R.layout.native_small_ad_layout, null) as NativeAdView
                        populateSmallNativeAdView(ad, adView)
                        // Clearing the frame first makes sure only the newest ad view is shown.
                        adContainer.removeAllViews()
                        adContainer.addView(adView)
                    }
                    .withAdListener(
                        object : AdListener() {
                            // Load failures are ignored, so the frame stays visible but empty.
                            override fun onAdFailedToLoad(error: LoadAdError) {}
                        }
                    )
                    .build()
            adLoader.loadAd(AdRequest.Builder().build())
        }
    }

    override fun onDestroy() {
        // Releases the last ad held before the activity is torn down.
        nativeAd?.destroy()
        super.onDestroy()
    }

}
