/*
 * Shows a rewarded interstitial ad and, if the ad callback fires while the app's process is in the
 * foreground, grants a reward that extends the stored subscription end time by `adRewardDays`.
 * `onCreate` logs the view, marks the ad as watched and hands a reward lambda to
 * `AdMobBackFillHelper`. `giveUserReward` then updates the database flags and the subscription
 * fields in `sharedPref`, tells a cloud function for registered users, and leaves through
 * `showAdsSeenDialog`. The result is set before `finish()` runs, so the calling screen receives
 * it.
 */
package com.garnetia.Main

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.functions.FirebaseFunctions
import com.garnetia.HammerApp
import com.garnetia.R
import com.garnetia.Utils.AdMobBackFillHelper
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.firebaseAnalytics
import com.garnetia.Utils.getEmail
import com.garnetia.Utils.isUserRegistered
import com.garnetia.Utils.subscribeNew
import com.garnetia.db.DBUtil

class NewFreeTrialAdsActivity : AppCompatActivity() {

    /**
     * Assigned in `onCreate` before the ad callback is registered, because `giveUserReward` and
     * `activate` both read it.
     */
    private lateinit var sharedPref: SharedPrefUtils

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.load_free_trual_ads_activity)
        val context = this@NewFreeTrialAdsActivity
        sharedPref = SharedPrefUtils(this)

        context.firebaseAnalytics("reminder_ring_ad_viewed")
        // Set as soon as the screen opens, before the ad has finished or any reward is granted.
        sharedPref.adWatched = true

        AdMobBackFillHelper.setAdMobBackFillInitData(
            context,
            "REWARDED_INTERSTITIAL_AD"
        ) {
            // Reward only if the app is still in the foreground once the ad is done
            val appOnForeground = this.isAppOnForeground()
            if (appOnForeground) {
                giveUserReward()
            }
        }
    }

    /**
     * Checks the whole running-process list rather than this activity. It returns true only for a
     * process named exactly "com.garnetia" with `IMPORTANCE_FOREGROUND`, and false when the list
     * is null.
     */
    private fun Context.isAppOnForeground(): Boolean {
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val appProcesses = activityManager.runningAppProcesses ?: return false
        for (appProcess in appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName == "com.garnetia") {
                return true
            }
        }
        return false
    }


    fun giveUserReward() {
        DBUtil.setIsBasicUser(2)
        DBUtil.setFirstTimeBillingScreenNudge(true)
        DBUtil.setIsEverRewardAdsRewardTaken(true)

        // Passes `isSubsClicked` false with `RESULT_OK`, which reaches the caller when
        // `showAdsSeenDialog` finishes this activity.
        val intent = Intent()
        intent.putExtra("isSubsClicked", false)
        setResult(RESULT_OK, intent)

        // A blocked subscription restarts from now, so with `adRewardDays` 1 the end becomes now +
        // 86,400,000 ms. Otherwise the same amount is added to the existing end, even if that end
        // is already in the past.
        if (sharedPref.subscription == "blocked") {
            activate()
            val currentTimeMillis = System.currentTimeMillis()
            sharedPref.subscriptionPeriod =
                currentTimeMillis + sharedPref.adRewardDays * 3600 * 24 * 1000L
        } else {
            val subscriptionPeriod = sharedPref.subscriptionPeriod
            sharedPref.subscriptionPeriod =
                subscriptionPeriod + sharedPref.adRewardDays * 3600 * 24 * 1000L
        }
        val context = this@NewFreeTrialAdsActivity
        // Only registered users are reported to the server, and `rewardTime` is the same
        // millisecond amount added locally.
        if (context.isUserRegistered()) {
            val data = hashMapOf(
                "email" to context.getEmail(),
                "rewardTime" to (sharedPref.adRewardDays * 3600 * 24 * 1000L)
            )
            // The call's result is not observed, so a failure here leaves the local reward in
            // place.
            FirebaseFunctions.getInstance().getHttpsCallable("adWatched2").call(data)
            context.firebaseAnalytics("Ads Watched Completely")
            HammerApp.set30DayInviteApplicable(true)
        }

        showAdsSeenDialog()
    }

    private fun activate() {
        // The plan is stored before `subscribeNew` runs.
        sharedPref.subscriptionPlan = "codes"
        this@NewFreeTrialAdsActivity.subscribeNew(
            "codes", "active_check", false,
        )
    }


    /**
     * Opens `RewardActivity` and forwards any deeplink extra. `overridePendingTransition(0, 0)`
     * suppresses the animation, and `finish()` keeps the ad screen off the back stack.
     */
    fun showAdsSeenDialog() {
        val i = Intent(this@NewFreeTrialAdsActivity, RewardActivity::class.java)
        i.putExtra("isFrom", "NewFreeTrialAdsActivity")
        if (intent.hasExtra("DEEPLINK_DATA_KEY")) {
            i.putExtra(
                "DEEPLINK_DATA_KEY",
                intent.extras!!.getString("DEEPLINK_DATA_KEY")
            )
        }
        startActivity(i)
        overridePendingTransition(0, 0)
        finish()
    }
}
