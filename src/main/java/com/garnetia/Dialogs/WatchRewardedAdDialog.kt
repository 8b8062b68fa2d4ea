/*
 * Shows a dialog that offers either a premium purchase or a free security trial earned by watching
 * a rewarded ad, and uses a different icon and heading for the setup-complete case. When the
 * device is online, tapping the trial button shows a loading row and passes a callback to
 * AdMobBackFillHelper. That callback runs giveUserReward, which extends
 * sharedPref.subscriptionPeriod, turns on protective features, reports registered users to a
 * Firebase callable and closes the dialog. Every exit goes through closeDialog, which passes
 * rewardGranted to the caller's callback before dismissing.
 */
package com.garnetia.Dialogs

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.garnetia.HammerApp
import com.garnetia.NudgeBilling.RevenueCatBillingActivity
import com.garnetia.R
import com.garnetia.Utils.AdMobBackFillHelper
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.getRemoteConfig
import com.garnetia.Utils.firebaseAnalytics
import com.garnetia.Utils.isPaidCountryUsers
import com.garnetia.Utils.show
import com.garnetia.Utils.Invisible
import com.garnetia.Utils.isConnected
import com.garnetia.Utils.toast
import com.garnetia.Utils.isUserRegistered
import com.garnetia.Utils.getEmail
import com.garnetia.Utils.subscribe
import com.garnetia.db.DBUtil

/**
 * callback receives true only when giveUserReward has reached its grant step. The default
 * ACTIVATE_SECURITY keeps the layout's own icon and heading, because only SETUP_COMPLETE replaces
 * them.
 */
class WatchRewardedAdDialog(
    private val callback: (Boolean) -> Unit,
    private val mActivity: Activity,
    private var sharedPref: SharedPrefUtils,
    private val dialogType: RewardedAdDialog = RewardedAdDialog.ACTIVATE_SECURITY
) : Dialog(mActivity) {

    /**
     * Becomes true in giveUserReward just before the subscription period changes, so exits through
     * premium or maybe later report false.
     */
    private var rewardGranted = false
    private var rewardButtonClicked = false
    private var rewardedAdStatus = RewardedAdLoadingStatus.LOADING
    private var loaded = false
    private var handler: Handler? = null
    private var rewardedListenersSetup = false
    private var remoteConfig: FirebaseRemoteConfig = getRemoteConfig()

    /**
     * Public flag set only by the ad helper's callback, just before the reward is granted.
     */
    var rewardObtained = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_watch_rewarded_ad)

        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        findViewById<TextView>(R.id.tv_heading).setTypeface(null, Typeface.BOLD)

        if(dialogType == RewardedAdDialog.SETUP_COMPLETE){
            findViewById<ImageView>(R.id.iv_icon).setImageResource(R.drawable.setup_complete_smiley)
            findViewById<TextView>(R.id.tv_heading).text = mActivity.getString(R.string.setup_complete)
            mActivity.firebaseAnalytics("setup_complete_dialog_viewed")
        }

        // Paid-country users see the premium button instead of the trial offer. Everyone else sees
        // the trial, with adRewardDays formatted into the description, so a value of 3 fills in
        // "3".
        if(isPaidCountryUsers(mActivity)){
            findViewById<LinearLayout>(R.id.ll_gopremium).show()
            findViewById<LinearLayout>(R.id.ll_start_free_trial).Invisible()
            findViewById<TextView>(R.id.tv_description).text = mActivity.getString(R.string.setupcompletedetails_paid_coutry_users)
        } else {
            findViewById<LinearLayout>(R.id.ll_gopremium).Invisible()
            findViewById<LinearLayout>(R.id.ll_start_free_trial).show()
            findViewById<TextView>(R.id.tv_description).text = mActivity.getString(
                R.string.unlock_x_days_security_trial, sharedPref.adRewardDays.toString())
        }


        findViewById<LinearLayout>(R.id.ll_gopremium).setOnClickListener {
            // Opens billing with the isFrom and fromSettings extras, then closes the dialog, which
            // reports false because no reward was granted on this path.
            mActivity.startActivity(Intent(mActivity, RevenueCatBillingActivity::class.java).apply { putExtra("isFrom", "mainactivity") }.apply { putExtra("fromSettings", false) })
            closeDialog()
        }

        findViewById<Button>(R.id.button_maybe_later).setOnClickListener {
            mActivity.firebaseAnalytics("setuo_complete_maybelater_clicked")
            closeDialog()
        }


        findViewById<LinearLayout>(R.id.ll_start_free_trial).setOnClickListener {
            mActivity.firebaseAnalytics("setup_complete_freetrial_clicked")
            // An offline tap only shows a toast and changes no flags. An online tap marks
            // adWatched before any ad result is known.
            if(mActivity.isConnected()) {
                sharedPref.adWatched = true
                rewardButtonClicked = true
                showLoading()
                // The lambda sets rewardObtained first, so it is already true while giveUserReward
                // runs.
                AdMobBackFillHelper.setAdMobBackFillInitData(mActivity, "REWARDED_AD") {
                    rewardObtained=true
                    hideLoading()
                    giveUserReward()
                }
            } else
                Toast.makeText(
                    mActivity.applicationContext,
                    mActivity.getString(R.string.check_internet),
                    Toast.LENGTH_LONG
                ).show()
        }
    }


    fun giveUserReward(){
        try{
            DBUtil.setIsActivateHammerDialogShown(true)
            hideLoading()
            rewardGranted = true
            // An empty remote value falls back to a fixed two days: 1000*60*60*24*2 = 172,800,000
            // ms, which still fits in Int arithmetic. Otherwise adRewardDays is used, with 3600L
            // forcing Long math, so 7 days gives 604,800,000 ms.
            if(remoteConfig.getString("RewardConfigurationValueV1")==""){
                val msg = mActivity.getString(R.string.ad_success, 2)
                mActivity.toast(msg)
                // A blocked subscription is reactivated and its period restarts from now. In any
                // other state the reward is added to the existing end time, so unexpired time is
                // kept.
                if(sharedPref.subscription == "blocked"){
                    activate()
                    sharedPref.subscriptionPeriod = System.currentTimeMillis() + (1000 * 60 * 60 * 24 * 2)
                } else {
                    sharedPref.subscriptionPeriod += (1000 * 60 * 60 * 24 * 2)
                }
            } else {
                val msg = mActivity.getString(R.string.ad_success, sharedPref.adRewardDays)
                mActivity.toast(msg)
                if(sharedPref.subscription == "blocked"){
                    activate()
                    sharedPref.subscriptionPeriod = System.currentTimeMillis() + sharedPref.adRewardDays * 3600L * 24 * 1000
                } else {
                    sharedPref.subscriptionPeriod += sharedPref.adRewardDays * 3600L * 24 * 1000
                }
            }


            // Only registered users are reported to the server. The callable receives the email
            // and the reward length in ms, and its result is not awaited.
            if (mActivity.isUserRegistered()){

                val data = hashMapOf(
                    "email" to (mActivity.getEmail()),
                    "rewardTime" to (3600L * 24 * 1000 * sharedPref.adRewardDays)
                )

                FirebaseFunctions.getInstance()
                    .getHttpsCallable("adWatched2")
                    .call(data)

                mActivity.firebaseAnalytics("AdsWatchedCompletely")

                HammerApp.set30DayInviteApplicable(true)
            }
            // Moves the basic-user value from 1 to 2 and leaves any other value alone.
            if (DBUtil.getIsBasicUser() == 1)
                DBUtil.setIsBasicUser(2)

            activateFeatures()

            closeDialog()
        } catch (e:Exception){

        }
    }

    private  fun activateFeatures(){
        sharedPref.hasUserBeenWarned = true
        sharedPref.fakeShutdownEnabled = true
        // The airplane-mode flag is set only on API 24 and above; on lower versions it keeps its
        // previous value.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sharedPref.fakeAirplaneMode = true
        }
        sharedPref.intruderSelfie = true
        DBUtil.setIsAutoEnableActive(true)
    }

    private fun activate() {
        sharedPref.subscriptionPlan = "codes"
        mActivity.subscribe("codes", "active_check")
    }


    private fun showLoading() {
        findViewById<LinearLayout>(R.id.ll_ad_loading).visibility = View.VISIBLE
    }

    fun hideLoading() {
        findViewById<LinearLayout>(R.id.ll_ad_loading).visibility = View.GONE
    }

    /**
     * Registering any dismiss listener first runs closeDialog, so the callback fires and the
     * dialog is dismissed before the listener is stored.
     */
    override fun setOnDismissListener(listener: DialogInterface.OnDismissListener?) {
        closeDialog()
        super.setOnDismissListener(listener)
    }
    private fun closeDialog() {
        callback(rewardGranted)
        // The callback runs before dismiss, so the caller sees the result while the dialog is
        // still attached.
        handler?.removeCallbacksAndMessages(null)
        dismiss()
    }
}
