/*
 * Preloads one rewarded, one rewarded interstitial and one interstitial ad into a singleton, then
 * shows one on request and reports the outcome through a single callback. A caller passes its
 * activity, a type string and the callback to setAdMobBackFillInitData. That method turns the type
 * into a list of ad names, resets counter and calls showAd. showAd checks shouldShowAd and sends
 * the entry at counter to the matching show method. If that ad is not loaded or fails to show,
 * counter advances and the next entry is tried; otherwise the callback fires. Each impression
 * clears the held ad and calls loadAd for a replacement, and onDestroy drops the activity and the
 * callback.
 */
package com.garnetia.Utils

import android.app.Activity
import android.app.Dialog
import android.os.CountDownTimer
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garnetia.HammerApp
import com.garnetia.R
import com.garnetia.db.DBUtil
import com.garnetia.models.AdUnitsModel
import java.lang.ref.WeakReference

object AdMobBackFillHelper {
    private const val TAG = "AdMobBackFillHelper"

    // Ad units used when none are stored in the database
    private const val defaultAdsJson =
        "{\n  \"rewarded_ad\": \"\",\n  \"interstitial_ad\": \"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX\",\n  \"native_ad\": \"\",\n  \"app_open_ad\": \"\",\n  \"rewarded_interstitial\": \"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX\",\n  \"native_app_list\": \"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX\",\n  \"native_app_lock_menu\": \"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX\",\n  \"native_lock_screen\": \"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX\",\n  \"native_subscription\": \"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX\",\n  \"native_panic_button\": \"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX\",\n  \"native_panic_button_setting\": \"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX\",\n  \"native_return_message\": \"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX\",\n  \"native_emergency_contacts\": \"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX\",\n  \"native_faq_large\": \"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX\",\n  \"native_faq_small\": \"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX\",\n  \"native_emergency_off\": \"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX\",\n  \"native_emergency_on\": \"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX\",\n  \"native_onboarding\": \"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX\",\n  \"native_home_small\": \"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX\",\n  \"native_home_large\": \"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX\",\n  \"native_permission\": \"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX\",\n  \"native_calculator\": \"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX\",\n  \"native_car_collision\": \"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX\",\n  \"native_fake_airplane\": \"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX\",\n  \"native_fake_shutdown\": \"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX\",\n  \"native_intruder_selfie\": \"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX\",\n  \"native_low_battery\": \"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX\",\n  \"native_settings\": \"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX\",\n  \"native_sim_selection\": \"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX\",\n  \"native_track_phone\": \"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX\",\n  \"native_reminder\": \"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX\"\n}"

    private var adMobBackFillingType: String? = null

    private var dialog: Dialog? = null
    private var countDownTimer: CountDownTimer? = null
    private var rewardedInterstitialAdType: String? = null


    /**
     * The three ad slots hold at most one loaded ad each; null means none is ready, and loadAd
     * requests only the slots that are null.
     */
    private var rewardedInterstitialAd: RewardedInterstitialAd? = null
    /**
     * Cleared just before a rewarded or rewarded interstitial ad is shown and set true by its
     * reward listener; the rewarded interstitial dismissal passes it to onAdDismissed.
     */
    var isUserEarnedReward = false
    private var mRewardedAd: RewardedAd? = null
    private var mInterstitialAd: InterstitialAd? = null // google ads
    /**
     * Held weakly so this long-lived object does not keep a finished activity from being garbage
     * collected; every activity check goes through getActivityContext.
     */
    private var activityRef: WeakReference<Activity>? = null
    /**
     * Index into showAdsWithBackFillingArray of the entry being tried; each show path increments
     * it when its ad is missing or fails to show.
     */
    private var counter = 0
    private var showAdsWithBackFillingArray: List<String> = listOf()
    /**
     * Fired once a show sequence ends; the full-screen callbacks read this field when they fire,
     * so whatever callback was set last receives the result.
     */
    private var onAdDismissed: ((needToSkipAd: Boolean) -> Unit)? = null

    enum class RewardedInterstitialAdType {
        NONE
    }

    /**
     * Each load runs asynchronously and only its callback fills the slot, so a second call before
     * a load finishes sends another request for the same still-null slot; slots that already hold
     * an ad are left alone.
     */
    fun loadAd() {

        if (mRewardedAd == null) {
            // The application context is used so a pending load is not tied to the calling
            // activity.
            val context = HammerApp.applicationContext()
            val adRequest = AdRequest.Builder().build()
            RewardedAd.load(context, getRewardedAdUnitId(), adRequest, getRewardedAdLoadCallback())
        }

        if (rewardedInterstitialAd == null) {
            val context = HammerApp.applicationContext()
            val adRequest = AdRequest.Builder().build()
            RewardedInterstitialAd.load(
                context,
                getRewardedInterstitialAdUnitId(),
                adRequest,
                getRewardedInterstitialAdLoadCallback()
            )
        }

        if (mInterstitialAd == null) {
            val context = HammerApp.applicationContext()
            val adRequest = AdRequest.Builder().build()
            InterstitialAd.load(
                context,
                getInterstitialAdUnitId(),
                adRequest,
                getInterstitialAdLoadCallback()
            )
        }

    }

    // rewarded_ad unit
    private fun getRewardedAdUnitId() : String {
        // Uses the stored units JSON, or defaultAdsJson when none is stored; if the chosen JSON
        // has no usable rewarded_ad value, the test unit from string resources is returned
        // instead.
        var admobUnits = DBUtil.getAdmobUnits()?:""
        if(admobUnits.isEmpty()){
            admobUnits = defaultAdsJson
        }
        // The anonymous TypeToken subclass captures the AdUnitsModel type for Gson.
        val type = object : TypeToken<AdUnitsModel>() {}.type
        val adUnit: AdUnitsModel? = Gson().fromJson(admobUnits, type)
        val rewarded_ad = adUnit?.rewarded_ad?:""
        if(rewarded_ad.isEmpty()){
           return HammerApp.applicationContext().getString(R.string.rewarded_test_ad_unit)
        }
        return rewarded_ad
    }

    private fun getRewardedAdLoadCallback(): RewardedAdLoadCallback {
        return object : RewardedAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                // The slot stays null after a failure, so the next loadAd call retries this unit.
                mRewardedAd = null
                Log.d(TAG, "Rewarded ad failed ${adError.message}")
                super.onAdFailedToLoad(adError)
            }

            override fun onAdLoaded(ad: RewardedAd) {
                // The stored ad waits here until showRewardedAd uses it.
                mRewardedAd = ad
                Log.d(TAG, "Rewarded ad loaded.")
                super.onAdLoaded(ad)
            }
        }
    }

    // rewarded_interstitial unit
    private fun getRewardedInterstitialAdUnitId() : String {
        // Same lookup as getRewardedAdUnitId, but reads rewarded_interstitial and falls back to
        // its own test unit resource.
        var admobUnits = DBUtil.getAdmobUnits()?:""
        if(admobUnits.isEmpty()){
            admobUnits = defaultAdsJson
        }
        val type = object : TypeToken<AdUnitsModel>() {}.type
        val adUnit: AdUnitsModel? = Gson().fromJson(admobUnits, type)
        val rewarded_interstitial = adUnit?.rewarded_interstitial?:""
        if(rewarded_interstitial.isEmpty()){
            return HammerApp.applicationContext().getString(R.string.rewarded_interstitial_test_ad_unit)
        }
        return  rewarded_interstitial
    }

    private fun getRewardedInterstitialAdLoadCallback(): RewardedInterstitialAdLoadCallback {
        return object : RewardedInterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedInterstitialAd) {
                rewardedInterstitialAd = ad
                Log.d(TAG, "RewardedInterstitial ad loaded.")
                super.onAdLoaded(ad)
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                rewardedInterstitialAd = null
                Log.d(TAG, "RewardedInterstitial ad failed ${adError.message}")
                super.onAdFailedToLoad(adError)
            }
        }
    }


    // interstitial_ad unit
    private fun getInterstitialAdUnitId() : String {
        // Same lookup again for interstitial_ad.
        var admobUnits = DBUtil.getAdmobUnits()?:""
        if(admobUnits.isEmpty()){
            admobUnits = defaultAdsJson
        }
        val type = object : TypeToken<AdUnitsModel>() {}.type
        val adUnit: AdUnitsModel? = Gson().fromJson(admobUnits, type)
        val interstitial_ad = adUnit?.interstitial_ad?:""
        if(interstitial_ad.isEmpty()){
            return HammerApp.applicationContext().getString(R.string.interstitial_test_ad_unit)
        }
        return interstitial_ad
    }
    private fun getInterstitialAdLoadCallback(): InterstitialAdLoadCallback {
        return object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                mInterstitialAd = ad
                Log.d(TAG, "Interstitial ad loaded.")
                super.onAdLoaded(ad)
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                mInterstitialAd = null
                Log.d(TAG, "Interstitial ad failed ${adError.message}")
                super.onAdFailedToLoad(adError)
            }
        }
    }


    /**
     * True only when the activity is alive, a callback is set and counter points at a non-blank
     * list entry. Comparing with == false makes a cleared activity reference count as not alive.
     * For example, with the list ["interstitialAd"], counter 0 gives true and counter 1 gives
     * false.
     */
    internal fun shouldShowAd(): Boolean {
        return if (
            getActivityContext()
                ?.isFinishing == false && getActivityContext()?.isDestroyed == false && onAdDismissed != null
        ) {
            if (showAdsWithBackFillingArray.isNotEmpty()) {
                counter < showAdsWithBackFillingArray.size && !showAdsWithBackFillingArray.getOrNull(
                    counter
                )
                    .isNullOrEmpty()
            } else {
                false
            }
        } else {
            false
        }
    }

    fun showAd() {
        if (shouldShowAd()) {
            // Matching is case-insensitive after trimming. An unrecognised entry is skipped by
            // advancing counter and recursing, and the recursion ends once shouldShowAd fails at
            // the end of the list.
            when (showAdsWithBackFillingArray[counter].trim().lowercase()) {
                "rewardedInterstitialAd".lowercase() -> showRewardedInterstitial()
                "interstitialAd".lowercase() -> showInterstitialAd()
                "rewardedAd".lowercase() -> showRewardedAd()
                else -> {
                    counter++
                    showAd()
                }
            }
        } else {
            // When nothing can be shown, the callback gets true only if the activity is still
            // alive; otherwise no callback is made.
            if (getActivityContext()?.isFinishing == false && getActivityContext()?.isDestroyed == false) {
                onAdDismissed?.invoke(true)
            }
        }
    }

    private fun showRewardedInterstitial() {
        if (rewardedInterstitialAd != null) {
            // The content callback is attached before show so every outcome of this ad is seen.
            rewardedInterstitialAd?.setFullScreenContentCallback(object :
                FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    Log.d(TAG, "RewardedInterstitial Ad dismissed fullscreen content.")
                    // Unlike the other two ad types, dismissal here reports whether the reward
                    // listener ran.
                    onAdDismissed?.invoke(isUserEarnedReward)
                }
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    Log.d(TAG, "RewardedInterstitial Ad failed to show fullscreen content. ${adError.message}")
                    // The failed ad is dropped and the next list entry is tried. With the
                    // one-entry lists built by setAdMobBackFillInitData, counter becomes 1, so the
                    // else branch reloads and reports true.
                    rewardedInterstitialAd = null
                    counter++
                    if (shouldShowAd()) {
                        showAd()
                    } else {
                        loadAd()
                        onAdDismissed?.invoke(true)
                    }
                }
                override fun onAdImpression() {
                    Log.d(TAG, "RewardedInterstitial Ad recorded an impression.")
                    // The slot must be nulled before loadAd, because loadAd skips slots that still
                    // hold an ad.
                    rewardedInterstitialAd = null
                    loadAd()
                }
            })
            getActivityContext()?.let { activity ->
                isUserEarnedReward = false
                rewardedInterstitialAd?.show(activity) { rewardItem ->
                    Log.d(TAG, "User earned reward.")
                    isUserEarnedReward = true
                }
            }
        } else {
            // No rewarded interstitial is loaded yet, so fall back to the next entry, or request
            // ads and end the sequence with true.
            counter++
            if (shouldShowAd()) {
                showAd()
            } else {
                loadAd()
                onAdDismissed?.invoke(true)
            }
        }
    }

    private fun showRewardedAd() {
        if (mRewardedAd != null) {
            mRewardedAd?.setFullScreenContentCallback(object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    Log.d(TAG, "Rewarded Ad dismissed fullscreen content.")
                    // Dismissal always reports true, whether or not the reward listener ran.
                    onAdDismissed?.invoke(true)
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    Log.d(TAG, "Rewarded Ad failed to show fullscreen content. ${adError.message}")
                    mRewardedAd = null
                    counter++
                    if (shouldShowAd()) {
                        showAd()
                    } else {
                        loadAd()
                        onAdDismissed?.invoke(true)
                    }
                }

                override fun onAdImpression() {
                    Log.d(TAG, "Rewarded Ad recorded an impression.")
                    // Cleared before loadAd so a fresh rewarded ad is requested for the next
                    // sequence.
                    mRewardedAd = null
                    loadAd()
                }
            })
            getActivityContext()?.let { activity ->
                isUserEarnedReward = false
                mRewardedAd?.show(activity) { rewardItem ->
                    Log.d(TAG, "User earned reward.")
                    isUserEarnedReward = true
                }
            }
        } else {
            // Same fallback as the other show methods: advance, try the next entry, or reload and
            // report true.
            counter++
            if (shouldShowAd()) {
                showAd()
            } else {
                loadAd()
                onAdDismissed?.invoke(true)
            }
        }
    }

    /**
     * Mirrors the rewarded paths, except that a missing or failed interstitial ends the sequence
     * with false rather than true.
     */
    private fun showInterstitialAd() {
        if (mInterstitialAd != null) {
            mInterstitialAd?.setFullScreenContentCallback(object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    Log.d(TAG, "Interstitial Ad dismissed fullscreen content.")
                    onAdDismissed?.invoke(true)
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    Log.d(TAG, "Interstitial Ad failed to show fullscreen content. ${adError.message}")
                    mInterstitialAd = null
                    counter++
                    if (shouldShowAd()) {
                        showAd()
                    } else {
                        loadAd()
                        // Reports false here, while a normal dismissal reports true.
                        onAdDismissed?.invoke(false)
                    }
                }

                override fun onAdImpression() {
                    Log.d(TAG, "Interstitial Ad recorded an impression.")
                    mInterstitialAd = null
                    loadAd()
                }
            })
            // Interstitials have no reward listener, so isUserEarnedReward is left as it was.
            getActivityContext()?.let { activity ->
                mInterstitialAd?.show(activity)
            }
        } else {
            counter++
            if (shouldShowAd()) {
                showAd()
            } else {
                loadAd()
                onAdDismissed?.invoke(false)
            }
        }
    }

    /**
     * Returns null once the activity has been collected or onDestroy has cleared the reference.
     */
    fun getActivityContext(): Activity? {
        return activityRef?.get()
    }

    /**
     * Starts a new sequence. The callback, counter and activity are set before showAd because
     * shouldShowAd needs all three. Calling again replaces the callback that any ad still on
     * screen will report to.
     */
    fun setAdMobBackFillInitData(
        context: Activity?,
        adMobBackFillingType: String,
        rewardedInterstitialAdType: String? = RewardedInterstitialAdType.NONE.name,
        onAdDismissed: ((needToSkipAd: Boolean) -> Unit)? = null
    ) {
        this.onAdDismissed = onAdDismissed
        counter = 0
        this.activityRef = WeakReference<Activity>(context)
        this.rewardedInterstitialAdType = rewardedInterstitialAdType
        // "REWARDED_INTERSTITIAL_AD" gives ["rewardedInterstitialAd"] and "INTERSTITIAL_AD" gives
        // ["interstitialAd"]; any other string, including "REWARDED_AD", gives ["rewardedAd"].
        this.adMobBackFillingType = adMobBackFillingType
        // REWARDED_INTERSTITIAL_AD, INTERSTITIAL_AD, REWARDED_AD
        this.showAdsWithBackFillingArray = when (adMobBackFillingType) {
            "REWARDED_INTERSTITIAL_AD" -> {
                listOf("rewardedInterstitialAd")
            }

            "INTERSTITIAL_AD" -> {
                listOf("interstitialAd")
            }

            else -> {
                listOf("rewardedAd")
            }
        }
        // Called straight away, so the ad shows, or the callback fires, during this call whenever
        // nothing is loaded.
        showAd()
    }

    /**
     * Ends the current sequence. Once the activity reference and callback are cleared, later ad
     * callbacks invoke nothing and shouldShowAd returns false. The loaded ads are kept for reuse.
     */
    fun onDestroy() {
        activityRef?.clear()
        activityRef = null
        counter = 0
        showAdsWithBackFillingArray = listOf()
        countDownTimer?.cancel()
        dialog?.dismiss()
        onAdDismissed = null
    }

}
