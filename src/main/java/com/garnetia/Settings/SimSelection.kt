/*
 * Lets the user choose which SIM sends SMS: the device default or one of up to two active
 * subscriptions. setUI reads the active subscriptions into simId1, simId2 and the two labels, but
 * only when checkVersion passes for LOLLIPOP_MR1 and READ_PHONE_STATE is granted. Each click
 * listener stores the choice in SharedPrefUtils, logs an analytics event, shows a toast and closes
 * the screen. setUI runs before the listeners are attached, so a click reads whatever ids setUI
 * left. Subscribed users who are not premium also see a small native ad, which onDestroy releases.
 */
package com.garnetia.Settings

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.telephony.SubscriptionManager
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAdView
import com.garnetia.R
import com.garnetia.Utils.AdUnitProvider
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.checkVersion
import com.garnetia.Utils.firebaseAnalytics
import com.garnetia.Utils.isPermission
import com.garnetia.Utils.isPremium
import com.garnetia.Utils.isSubscribed
import com.garnetia.Utils.populateSmallNativeAdView
import com.garnetia.Utils.toast

class SimSelection : AppCompatActivity() {

    private lateinit var sharedPref: SharedPrefUtils
    /**
     * Fallback ids used by the sim1 and sim2 clicks when setUI cannot read the subscriptions; a
     * successful read replaces them with real subscription ids.
     */
    private var simId1: Int = 1
    private var simId2: Int = 2
    private var initialLayoutComplete = false
    private var adView: AdView? = null
    private var currentNativeAd: com.google.android.gms.ads.nativead.NativeAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sim_selection)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.sms_sim_card)
        sharedPref = SharedPrefUtils(this@SimSelection)
        setUI()
        setClickListeners()
        loadAd()
    }

    private fun loadAd() {
        // Same ad flow as the low-battery screen, with its own ad unit key, and an empty id when
        // none is returned.
        if (isSubscribed(this) && !isPremium(this)) {
            val adFrame = findViewById<FrameLayout>(R.id.ad_frame)
            adFrame.visibility = View.VISIBLE
            
            val adUnitId = AdUnitProvider.getAdUnit("native_sim_selection") ?: ""
            
            val adLoader = AdLoader.Builder(this, adUnitId)
                .forNativeAd { nativeAd: com.google.android.gms.ads.nativead.NativeAd ->
                    if (isDestroyed || isFinishing || isChangingConfigurations) {
                        nativeAd.destroy()
                        return@forNativeAd
                    }
                    
                    // Destroys the previous ad before keeping the new one, so only one live ad is
                    // held.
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

            adLoader.loadAd(AdRequest.Builder().build())
        }
    }



    private fun setUI() {
        // When this test fails, the labels from the layout and the fallback ids 1 and 2 stay in
        // place.
        if (checkVersion(Build.VERSION_CODES.LOLLIPOP_MR1) && isPermission(
                this@SimSelection,
                android.Manifest.permission.READ_PHONE_STATE
            )
        ) {
            // Get Active Subscription Information
            @SuppressLint("NewApi", "LocalSuppress")
            val activeSubscriptionInfoList = getSystemService(
                Context
                    .TELEPHONY_SUBSCRIPTION_SERVICE
            ).let {
                (it as SubscriptionManager).activeSubscriptionInfoList
            }
            // A null list or one with fewer than two entries throws here and is swallowed. With
            // one entry, simId1 is already updated, and the catch names that SIM and hides the
            // second choice.
            try {
                // Get Sim ID
                simId1 = activeSubscriptionInfoList.get(0).subscriptionId
                // A list with three or more entries does not throw, and only the first two
                // subscriptions are offered.
                simId2 = activeSubscriptionInfoList.get(1).subscriptionId
                // Displaying Sim Name
                findViewById<TextView>(R.id.sim1).text =
                    activeSubscriptionInfoList.get(0).displayName
                findViewById<TextView>(R.id.sim2).text =
                    activeSubscriptionInfoList.get(1).displayName
            }
            // Case when the device has only one sim
            catch (error: Exception) {
                // A null list fails this test, so the labels and the fallback simId2 stay
                // unchanged.
                if (activeSubscriptionInfoList?.size == 1) {
                    findViewById<TextView>(R.id.sim1).text = activeSubscriptionInfoList[0].displayName
                    findViewById<TextView>(R.id.sim2).visibility = View.GONE
                }
            }
        }
    }

    /**
     * Every choice logs the same sim_card_selected event, stores the choice, then closes the
     * screen through finishToast.
     */
    private fun setClickListeners() {
        findViewById<RelativeLayout>(R.id.defaultSim)
            .setOnClickListener {
                firebaseAnalytics(this@SimSelection, "sim_card_selected")
                // Choosing the default only sets the flag, and any stored sim id is left as it
                // was.
                sharedPref.setIsDefaultSim(true)
                finishToast()
            }
        findViewById<TextView>(R.id.sim1).setOnClickListener {
            firebaseAnalytics(this@SimSelection, "sim_card_selected")
            sharedPref.setIsDefaultSim(false)
            // Stores the value simId1 holds at click time: a real subscription id if setUI read
            // one, otherwise 1.
            sharedPref.setSimId(simId1)
            finishToast()
        }
        findViewById<TextView>(R.id.sim2).setOnClickListener {
            firebaseAnalytics(this@SimSelection, "sim_card_selected")
            sharedPref.setIsDefaultSim(false)
            // With a single SIM this row is hidden, so the fallback 2 is only reachable when
            // subscriptions could not be read.
            sharedPref.setSimId(simId2)
            finishToast()
        }
    }

    private fun finishToast() {
        // The toast is shown before finish, so it stays visible over the screen the user returns
        // to.
        toast(this@SimSelection, getString(R.string.done), false)
        finish()
    }

    /**
     * On item selected
     *
     * @param item Selected menu item
     * @return True if the menu item was handled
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

    override fun onDestroy() {
        // Releases the ad kept by the load callback before the activity is torn down.
        currentNativeAd?.destroy()
        super.onDestroy()
    }

}
