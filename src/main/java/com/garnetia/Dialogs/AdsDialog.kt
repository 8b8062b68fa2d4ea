/*
 * Shows a dialog that lets the user earn free subscription time by watching a rewarded ad, redeem
 * an invite code or referrer email, or go to the paid plans. On creation it reads the reward
 * length from remote config into SharedPrefUtils, binds the views, wires the buttons and starts
 * loading an ad; onResume then fills in the description and hides the invite controls when they
 * don't apply. A loaded ad is kept in rewardedAd, and the watch button either shows it, reports
 * the last load error and reloads, or shows a spinner so that the next successful load shows the
 * ad at once. When the ad is closed after a reward was earned, the dismiss callback pushes
 * sharedPref.subscriptionPeriod forward, and every dismissal or show failure starts a fresh load.
 */
package com.garnetia.Dialogs

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.garnetia.Billing.IntroducingPrice
import com.garnetia.HammerApp
import com.garnetia.Main.SignUpActivity
import com.garnetia.R
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.*

import java.util.Locale

/**
 * The lateinit fields are assigned in onCreateView and findViews, so every method that reads them
 * depends on onCreateView having run first.
 */
class AdsDialog : DialogFragment() {
    private lateinit var mContext: Context
    /**
     * Holds the ad that is ready to show; null means none is loaded, and it is cleared after each
     * dismissal or show failure so one ad object is never shown twice.
     */
    private var rewardedAd: RewardedAd? = null
    /**
     * When true, a registered user tapping remove-ads only closes this dialog instead of opening
     * IntroducingPrice.
     */
    private var isFromPlanSelection: Boolean = false
    private lateinit var watchAdButton: Button
    private lateinit var rootView: View
    /**
     * Set in the reward callback inside showAd, then read and reset in
     * onAdDismissedFullScreenContent, where it decides whether closing the ad grants time.
     */
    private var rewardObtained = false
    private lateinit var sharedPref: SharedPrefUtils
    private lateinit var removeAdsButton: Button
    private lateinit var progressBar1:ProgressBar
    private lateinit var progressBar2:ProgressBar
    private lateinit var inviteCode1:TextView
    private lateinit var inviteEditText: EditText
    private lateinit var redeemButton: Button
    private val remoteConfig: FirebaseRemoteConfig = getRemoteConfig()
    /**
     * Text of the last load failure, where empty means no pending error; the watch button shows it
     * once, clears it and retries the load.
     */
    private var adFailedToLoad = ""

    companion object {
        /**
         * Using the default constructor instead leaves isFromPlanSelection false.
         */
        fun newInstance(isFromPlan: Boolean): AdsDialog {
            val dialog = AdsDialog()
            dialog.setIsFromPlan(isFromPlan)
            return dialog
        }
    }

    private fun setIsFromPlan(isFromPlan: Boolean) {
        isFromPlanSelection = isFromPlan
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater
            .inflate(R.layout.ads_dialog,container,false)

        // ColorDrawable(0) is fully transparent, so only the inflated layout's own background is
        // drawn.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(0))
        mContext = rootView.context

        isSubscribed(mContext)
        if(false){
            setCancelable(false)
            if(isUserRegistered(mContext)) {
                FirebaseFunctions.getInstance().getHttpsCallable("getSubscriptionStatus")
                    .call(hashMapOf("email" to getEmail(mContext)))
                    .addOnSuccessListener {
                        val resultMap = it.data as HashMap<*, *>
                        val res = resultMap["subscription"].toString()

                        if (res == "active") {
                            sharedPref.setSubscription("active")
                            this.setCancelable(true)
                        } else if (res == "active_check") {
                            val period = resultMap["period"].toString().toLong()
                            val localPeriod = sharedPref.subscriptionPeriod
                            val current = resultMap["tms"].toString().toLong()
                            if (period > current) {
                                sharedPref.setSubscription("active_check")
                                if (period > localPeriod)
                                    sharedPref.setSubscriptionPeriod(period)
                                else
                                    sharedPref.setSubscriptionPeriod(localPeriod)
                                this.setCancelable(true)
                            }
                        }
                    }
            }
        }

        // Must be assigned before the reward days are stored below and before setUI reads it in
        // onResume.
        sharedPref = SharedPrefUtils(mContext)

        // An empty remote value falls back to 2 days; otherwise the string is parsed as a day
        // count, so "5" stores 5.
        if(remoteConfig.getString("RewardConfigurationValue") == "")
            sharedPref.setAdRewardDays(2)
        else
            sharedPref.setAdRewardDays(remoteConfig.getString("RewardConfigurationValue").toInt())

        // findViews has to come first because clickListeners and setUpAds attach listeners to the
        // views it binds.
        findViews()
        clickListeners()
        setUpAds()

        requireActivity().firebaseAnalytics("use_for_free_popup_viewed")

        return rootView
    }

    /**
     * Runs on every resume, so coming back from SignUpActivity or IntroducingPrice refreshes the
     * day count and the invite controls.
     */
    override fun onResume() {
        setUI()
        super.onResume()
    }

    /**
     * The description is filled with adRewardDays, the same value used for the reward below, so
     * the text matches the time granted.
     */
    private fun setUI(){
        rootView.findViewById<TextView>(R.id.description)
            .text = activity?.getString(R.string.ads_excuse,sharedPref.adRewardDays).toString()
        // Invite codes are only offered to registered users who haven't used a code or paid
        if (sharedPref.codeUsed || sharedPref.paymentType =="paypal" || sharedPref.paymentType =="stripe"
            || sharedPref.paymentType == "googleplay" || !isUserRegistered(mContext)) {
            inviteCode1.hide()
            inviteEditText.hide()
            redeemButton.hide()
        }
    }

    private fun findViews() {
        watchAdButton = rootView.findViewById(R.id.watch_ad_button)
        removeAdsButton = rootView.findViewById(R.id.remove_ads)
        progressBar1 = rootView.findViewById(R.id.progress_bar)
        inviteCode1 = rootView.findViewById(R.id.invite_code1)
        inviteEditText = rootView.findViewById(R.id.invite_code_edit_text)
        redeemButton = rootView.findViewById(R.id.redeem_button)
        progressBar2 = rootView.findViewById(R.id.progress_bar2)
    }

    private fun clickListeners() {
        removeAdsButton.setOnClickListener {
            removeAdsButtonClicked()

            mContext.firebaseAnalytics("remove_ad_clicked")
        }
        redeemButton.setOnClickListener{
            redeemButtonClicked()
        }
    }

    /**
     * Checks the input locally, then asks the inviteCodeV1 function to apply it and reacts to the
     * returned message.
     */
    private fun redeemButtonClicked() {

        val code = inviteEditText.text.toString().trim()
        // Input containing "@" is treated as a referrer email and lowercased, anything else as a
        // code and uppercased; " abc12 " becomes "ABC12".
        val emailUsed = code.contains("@")
        val input = if(emailUsed) code.lowercase(Locale.getDefault()) else code.uppercase(Locale.getDefault())


        if(input == ""){
            watchAdButton.snack(activity?.getString(R.string.information_missing).toString(), false)
        }
        else if(input == getEmail(mContext) || input == sharedPref.inviteCode) {
            watchAdButton.snack(activity?.getString(R.string.same_email).toString(), false)
        }
        else {
            // The spinner replaces the button until the call completes; the completion listener
            // restores both on every path.
            progressBar2.show()
            redeemButton.hide()

            // The device's Android ID is sent along with both emails as deviceId.
            val android_id: String = android.provider.Settings.Secure.getString(
                requireActivity().contentResolver,
                android.provider.Settings.Secure.ANDROID_ID
            )
            FirebaseFunctions.getInstance().getHttpsCallable("inviteCodeV1")
                .call(
                    hashMapOf(
                        "invited_email" to getEmail(mContext),
                        "referral_email" to input,
                        "deviceId" to android_id
                    )
                )
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val result = task.result.data as HashMap<*, *>
                        // A message that matches none of these branches shows nothing, but the
                        // spinner is still removed below.
                        when (result["message"].toString()) {
                            "success" -> {
                                mContext.firebaseAnalytics("invite_code_redeem_success")
                                sharedPref.codeUsed = true
                                // The server's time is a day count; "7" sets the period to now
                                // plus 604,800,000 ms, while a non-numeric value leaves the period
                                // unchanged and activate still runs.
                                val time = result["time"].toString().toIntOrNull()
                                if (time != null) {
                                    sharedPref.subscriptionPeriod =
                                        System.currentTimeMillis() + time * 3600L * 24L * 1000L
                                }
                                activate()
                            }
                            "no_longer_valid" -> {
                                mContext.firebaseAnalytics("invite_code_redeem_failure")
                                watchAdButton.snack(activity?.getString(R.string.code_no_longer_valid).toString())
                            }
                            "own_code_error" -> {
                                mContext.firebaseAnalytics("invite_code_redeem_failure")
                                watchAdButton.snack(activity?.getString(R.string.same_email).toString(), false)
                            }
                            "used_code_error" -> {
                                mContext.firebaseAnalytics("invite_code_redeem_failure")
                                watchAdButton.snack(activity?.getString(R.string.code_access_denied).toString())
                            }
                            "referral_error" -> {
                                mContext.firebaseAnalytics("invite_code_redeem_failure")
                                if(emailUsed)
                                    watchAdButton.snack(activity?.getString(R.string.code_error).toString())
                                else
                                    watchAdButton.snack(activity?.getString(R.string.code_error2).toString())
                            }
                        }
                    } else {
                        watchAdButton.snack(activity?.getString(R.string.error_support).toString())
                    }
                    progressBar2.hide()
                    redeemButton.show()
                }
        }
    }

    /**
     * Shared by a successful invite and by an ad reward on a blocked subscription: it lets the
     * dialog close, records the plan as "codes" and calls subscribe with "active_check".
     */
    private fun activate() {
        setCancelable(true)
        sharedPref.setSubscriptionPlan("codes")
        subscribe(mContext, "codes", "active_check")
    }

    /**
     * The analytics event is logged before branching, so every tap is counted whatever screen
     * follows.
     */
    private fun removeAdsButtonClicked() {
        val bundle = Bundle()
        bundle.putString("from", "ads_dialog_remove_ads")
        mContext.firebaseAnalytics("subscribe_button_clicked", bundle)
        if (isUserRegistered(mContext)) {
            if (isFromPlanSelection) {
                dismissAllowingStateLoss()
            } else {
                val intent = Intent(mContext, IntroducingPrice::class.java)
                startActivity(intent)
            }
        } else {
            val intent = Intent(mContext, SignUpActivity::class.java)
            // Tells SignUpActivity that it was opened from this dialog.
            intent.putExtra("DIALOG_NEEDED",true)
            startActivity(intent)
        }
    }

    private fun setUpAds(){
        // Load the ad once initialization finishes or after 3 seconds, whichever comes first
        var adInitialized = false
        MobileAds.initialize(mContext){
            if(!adInitialized){
                adInitialized = true
                loadRewardedVideoAd()
            }}
        // Posts on the current thread's looper, which onCreateView's thread must have; the shared
        // adInitialized flag keeps the two paths from loading twice.
        Handler(Looper.myLooper()!!).postDelayed({
            if(!adInitialized){
                adInitialized = true
                loadRewardedVideoAd()
        }}, 3000)

        admobClickListeners()
    }

    private fun admobClickListeners() {

        // One listener covers three states: an ad is ready, the last load failed, or a load is
        // still in progress.
        watchAdButton.setOnClickListener {
            if (!mContext.isConnected()) {
                watchAdButton.snack(activity?.getString(R.string.check_internet).toString())
            }

            // Set on every tap, even when no ad ends up being shown.
            sharedPref.adWatched = true
            val bundle = Bundle()
            bundle.putString("source", "admob")
            mContext.firebaseAnalytics("watch_ad_clicked", bundle)
            if (rewardedAd != null) {
                showAd()
            } else {
                // After a failure no load is running, so the stored error is shown once and a new
                // load starts.
                if(adFailedToLoad != ""){
                    watchAdButton.snack(adFailedToLoad)
                    adFailedToLoad = ""
                    loadRewardedVideoAd()
                }
                else{
                    // A visible progressBar1 marks that the user is waiting, which lets the load
                    // callbacks show the ad or the error as soon as the load ends.
                    progressBar1.show()
                    watchAdButton.hide()
                }
            }
        }
    }

    private fun loadRewardedVideoAd() {
        // Avoids loading for an activity that is closing, which also stops the retry chain from
        // the failure and dismiss callbacks.
        if(activity?.isFinishing == true)
            return
        val adRequest = AdRequest.Builder().build()
        RewardedAd.load(mContext,"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",adRequest,
            object : RewardedAdLoadCallback(){
                override fun onAdFailedToLoad(p0: LoadAdError) {
                    val bundle = Bundle()
                    bundle.putString("source", "admob")
                    bundle.putString("error", "failed_to_load")
                    mContext.firebaseAnalytics("ad_failed", bundle)
                    rewardedAd = null
                    // Messages that mention JavascriptEngine, matched case-insensitively, get the
                    // app's own solution text; any other message is shown as-is after "Ad error:".
                    adFailedToLoad = if(p0.message.contains("JavascriptEngine", true)) {
                        "JavascriptEngine error: ${activity?.getString(R.string.javascript_engine_error_solution)}"
                    }else{
                        "Ad error: ${p0.message}"
                    }
                    // Only while the user is waiting is the error shown at once and a reload
                    // started; otherwise it stays in adFailedToLoad for the next tap.
                    if (progressBar1.visibility == View.VISIBLE) {
                        progressBar1.hide()
                        watchAdButton.show()
                        watchAdButton.snack(adFailedToLoad)
                        loadRewardedVideoAd()
                    }
                }

                override fun onAdLoaded(ad: RewardedAd) {
                    rewardedAd = ad
                    // Shows the ad automatically only if the user already tapped and the fragment
                    // is still attached, since showAd calls requireActivity.
                    if (progressBar1.visibility == View.VISIBLE && isAdded) {
                        progressBar1.hide()
                        watchAdButton.show()
                        showAd()
                    }
                    // Called after rewardedAd is assigned because setCallbacks attaches to that
                    // field.
                    setCallbacks()
                }
            })
    }

    private fun setCallbacks(){
        rewardedAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                rewardedAd = null
                if (rewardObtained) {
                    mContext.firebaseAnalytics("A_0.2_complete")

                    // With no remote value the toast uses 2, matching the fallback stored in
                    // onCreateView.
                    if(remoteConfig.getString("RewardConfigurationValue") == "") {
                        mContext.toast(activity?.getString(R.string.ad_success,2).toString())
                    } else {
                        mContext.toast(activity?.getString(R.string.ad_success,sharedPref.adRewardDays).toString())
                    }

                    // A blocked subscription restarts from now, while any other state extends the
                    // stored end; with 2 days either case adds 172,800,000 ms.
                    if(sharedPref.subscription == "blocked") {
                        activate()
                        val currentTime = System.currentTimeMillis()
                        sharedPref.subscriptionPeriod = currentTime + sharedPref.adRewardDays * 3600 * 24 * 1000L
                    }
                    else {
                        val time = sharedPref.subscriptionPeriod
                        sharedPref.subscriptionPeriod = time + sharedPref.adRewardDays * 3600 * 24 * 1000L
                    }
                } else {
                    mContext.firebaseAnalytics("ad_user_dismissed_reward")
                    watchAdButton.snack(activity?.getString(R.string.closed_ad).toString(), false)
                }
                // Preloads the next ad so a later tap can show it without waiting, and resets
                // rewardObtained for that ad.
                loadRewardedVideoAd()
                rewardObtained = false
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                val bundle = Bundle()
                bundle.putString("source", "admob")
                bundle.putString("error", "failed_to_show")
                mContext.firebaseAnalytics("ad_failed", bundle)
                rewardedAd = null
                if (progressBar1.visibility == View.VISIBLE) {
                    progressBar1.hide()
                    watchAdButton.show()
                }
                watchAdButton.snack("Ad error: ${error.message}")
                loadRewardedVideoAd()
            }
        }
    }

    private fun showAd() {
        // Relies on callers having checked that rewardedAd is not null.
        rewardedAd!!.show(requireActivity()) {
            rewardObtained = true
            // If the user is not logged in just reward them by extending the local subscription period
            if (!isUserRegistered(mContext)) {
                return@show
            }

            // The call's result is not observed; rewardTime is the reward length in milliseconds,
            // such as 172,800,000 for 2 days.
            FirebaseFunctions.getInstance().getHttpsCallable("adWatched2")
                .call(hashMapOf(
                    "email" to getEmail(mContext),
                    "rewardTime" to sharedPref.adRewardDays*3600*24*1000))
            mContext.firebaseAnalytics("Ads Watched Completely")
            HammerApp.set30DayInviteApplicable(true)
        }
    }

    /**
     * Adds the fragment with commitAllowingStateLoss so showing it after the host's state is saved
     * does not throw, and uses the standard show if the transaction throws.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft: FragmentTransaction = manager.beginTransaction()
            ft.add(this, tag)
            ft.commitAllowingStateLoss()
        } catch (e: Exception) {
            super.show(manager, tag)
        }
    }
}
