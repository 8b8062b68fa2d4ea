/*
 * Shows a message over the lock screen, wakes and keeps the screen on, and sets FLAG_SECURE so the
 * content cannot be captured. The message comes from the MESSAGE_TO_DISPLAY extra, or from the
 * please_return string filled in with getEmail. A small native ad loads only for subscribed,
 * non-premium users. Once the first second has passed, any pause tells EmergencyModeService1 that
 * the screen was dismissed and closes it.
 */
package com.garnetia.ChildInEmergency

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build.VERSION_CODES.O
import android.os.Build.VERSION_CODES.O_MR1
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.garnetia.R
import com.garnetia.Services.EmergencyModeService1
import com.garnetia.Utils.AdUnitProvider
import com.garnetia.Utils.checkVersion
import com.garnetia.Utils.getEmail
import com.garnetia.Utils.isPremium
import com.garnetia.Utils.isSubscribed
import com.garnetia.Utils.populateSmallNativeAdView

class ReturnMessage : AppCompatActivity() {
    private var adView : AdView? = null
    private var initialLayoutComplete = false
    /**
     * Stays true for 1000 ms after onCreate. While it is true, onPause neither notifies the
     * service nor finishes, so pauses in that window are ignored.
     */
    private var justCreated = true
    /**
     * Holds the native ad now on screen, so it can be destroyed when a newer ad replaces it or
     * when the activity is destroyed.
     */
    private var nativeAdMain: NativeAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.return_message)
        Handler(Looper.getMainLooper()).postDelayed({
            justCreated = false
        }, 1000)
        // Any exception while reading the extra also falls back to the default text. For example,
        // an extra of "null" gives please_return formatted with getEmail(this).
        val messageToDisplay = try{
            //use the passed message unless it is missing, "null" or empty
            if(intent.getStringExtra(MESSAGE_TO_DISPLAY) != null && intent.getStringExtra(MESSAGE_TO_DISPLAY).toString() != "null" && intent.getStringExtra(MESSAGE_TO_DISPLAY).toString() != "")
                intent.getStringExtra(MESSAGE_TO_DISPLAY).toString()
            else
                getString(R.string.please_return, getEmail(this))

        }catch (ignore: Exception){
            getString(R.string.please_return, getEmail(this))
        }


        setUI(messageToDisplay)
        loadAd()

    }
    private fun setUI(messageToDisplay: String){
        findViewById<TextView>(R.id.returnMessage).text = messageToDisplay
        // If checkVersion(O_MR1) fails, the older window flags show the activity over the lock
        // screen, dismiss the keyguard and turn the screen on. Otherwise the activity methods and
        // KeyguardManager do the same.
        if (!checkVersion(O_MR1)) {
            this.window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        } else {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            val keyguardmanager = this.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            keyguardmanager.requestDismissKeyguard(this, null)
        }
        // Applied on both branches.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun loadAd(){
        if (isSubscribed(this) && !isPremium(this)) {
            val adFrameLayout = findViewById<FrameLayout>(R.id.ad_frame)
            adFrameLayout.visibility = View.VISIBLE

            val adUnitId = AdUnitProvider.getAdUnit("native_return_message") ?: ""
            val adLoader = AdLoader.Builder(this, adUnitId)
                .forNativeAd { nativeAd ->
                    if (isDestroyed || isFinishing || isChangingConfigurations){
                        nativeAd.destroy()
                    }else{
                    // Destroys the earlier ad so only one is held at a time.
                    nativeAdMain?.destroy()
                    nativeAdMain = nativeAd
                    val adView = layoutInflater.inflate(R.layout.native_small_ad_layout, null) as NativeAdView
                    populateSmallNativeAdView(nativeAd, adView)
                    // Clears the frame so it shows only the latest ad view.
                    adFrameLayout.removeAllViews()
                    adFrameLayout.addView(adView)
                    }

                }
                .withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(error: LoadAdError) {
                    }
                })
                .build()
            adLoader.loadAd(AdRequest.Builder().build())
        }

    }

    override fun onPause() {
        if(!justCreated) {
            // Starts the service as a foreground service when checkVersion(O) holds, then finishes
            // so this screen is not resumed.
            val intent = Intent(this, EmergencyModeService1::class.java)
            intent.putExtra("DISMISSED_SELFIE", true)
            if (checkVersion(O)) startForegroundService(
                intent
            ) else
                startService(intent)
            finish()
    }
        super.onPause()
    }

    override fun onDestroy() {
        // Releases the held ad, if any.
        nativeAdMain?.destroy()
        super.onDestroy()
    }

    companion object {
        /**
         * Extra key that onCreate reads for the text to show.
         */
        const val MESSAGE_TO_DISPLAY = "MESSAGE_TO_DISPLAY"
    }
}
