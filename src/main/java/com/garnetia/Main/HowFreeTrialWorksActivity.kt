/*
 * Grants ad-reward access time. Two seconds after opening, if the device is online, it flags the
 * ad as watched and requests a rewarded interstitial through AdMobBackFillHelper; when offline it
 * only shows a toast. The helper's callback calls giveUserReward. That method updates the DBUtil
 * flags, returns RESULT_OK to the caller and extends the stored subscription end by
 * getAdRewardDays days in milliseconds. It also notifies the adWatched2 cloud function for
 * registered users, then opens RewardActivity and finishes.
 */
package com.garnetia.Main

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.functions.FirebaseFunctions
import com.garnetia.HammerApp
import com.garnetia.R
import com.garnetia.Utils.AdMobBackFillHelper
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.firebaseAnalytics
import com.garnetia.Utils.getEmail
import com.garnetia.Utils.isConnected
import com.garnetia.Utils.isUserRegistered
import com.garnetia.Utils.subscribeNew
import com.garnetia.db.DBUtil

class HowFreeTrialWorksActivity : AppCompatActivity() {

    private lateinit var sharedPref: SharedPrefUtils

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_how_free_trial_works)
        sharedPref = SharedPrefUtils(this)
        firebaseAnalytics("how_freetrial_works_viewed")

        // The 2000 ms delay runs on the main looper, so the helper and the toast are called on the
        // UI thread.
        Handler(Looper.getMainLooper()).postDelayed({
            if (this.isConnected()) {
                // The watched flag is stored before the ad is shown, not inside the reward
                // callback.
                sharedPref.setAdWatched(true)
                AdMobBackFillHelper.setAdMobBackFillInitData(this, "REWARDED_INTERSTITIAL_AD") {
                   giveUserReward()
                }
            } else {
                Toast.makeText(this.applicationContext, getString(R.string.check_internet), Toast.LENGTH_LONG).show()
            }
        }, 2000)
    }

    fun giveUserReward() {
        firebaseAnalytics("free_access_granted_viewed")
        DBUtil.setIsBasicUser(2)
        DBUtil.setFirstTimeBillingScreenNudge(true)
        DBUtil.setIsEverRewardAdsRewardTaken(true)
        val intent1 = Intent()
        // Tells the calling screen through the result that the subscribe option was not chosen.
        intent1.putExtra("isSubsClicked", false)
        setResult(RESULT_OK, intent1)
        // A "blocked" subscription restarts from now; any other state adds to the existing end
        // time. For example, 3 reward days add 3*3600*24*1000 = 259,200,000 ms.
        if (sharedPref.getSubscription() == "blocked"){
            // activate runs before the new period is written, so the plan is already "codes" when
            // the end time is stored.
            activate()
            val now: Long = System.currentTimeMillis()
            sharedPref.setSubscriptionPeriod(now + sharedPref.getAdRewardDays()*3600*24*1000L)
        }else{
            sharedPref.setSubscriptionPeriod(sharedPref.getSubscriptionPeriod() + sharedPref.getAdRewardDays()*3600*24*1000L)
        }

        // for registered user only
        if (isUserRegistered()) {
            // rewardTime uses the same millisecond formula as the local extension, so the server
            // receives the same duration.
            val data = hashMapOf(
                "email" to getEmail(),
                "rewardTime" to sharedPref.getAdRewardDays()*3600*24*1000L
            )
            // The returned task is not observed, so the outcome of the call is never checked here.
            FirebaseFunctions.getInstance()
                .getHttpsCallable("adWatched2")
                .call(data)
            firebaseAnalytics("Ads Watched Completely")

            HammerApp.set30DayInviteApplicable(true)
        }

        showAdsSeenDialog()
    }

    private fun activate() {
        // The plan is stored locally before subscribeNew is called with the same "codes" value.
        sharedPref.setSubscriptionPlan("codes")
        this.subscribeNew("codes", "active_check", false)
    }

    fun showAdsSeenDialog() {
        val intent = Intent(this, RewardActivity::class.java)
        intent.putExtra("isFrom", "HowFreeTrialWorksActivity")
        startActivity(intent)
        // overridePendingTransition is called right after startActivity and finish, so its slide
        // animations apply to this screen switch.
        finish()
        overridePendingTransition(R.anim.slide_up, R.anim.slide_down)
    }

    /**
     * super is not called, so back presses are ignored; in this class finish is called only from
     * showAdsSeenDialog.
     */
    override fun onBackPressed() {

    }
}
