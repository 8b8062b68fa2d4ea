/*
 * Shows a dialog where the user enters an email and watches a rewarded ad so that reward days go
 * to the account tied to that email. onCreateView copies the reward day count from remote config
 * into shared preferences, then runs findViews and clickListeners in that order, since the
 * description text reads the stored count back. A click checks connectivity and a non-blank email,
 * logs analytics and hands off to AdMobBackFillHelper, whose boolean result goes to rewardUser.
 * When the reward is earned, a Firebase callable function is called and its reply is shown in a
 * snackbar.
 */
package com.garnetia.Dialogs

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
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
import com.google.firebase.functions.FirebaseFunctions
import com.garnetia.R
import com.garnetia.Utils.AdMobBackFillHelper
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.firebaseAnalytics
import com.garnetia.Utils.getRemoteConfig
import com.garnetia.Utils.isConnected
import com.garnetia.Utils.snack
import java.util.Locale

class RemoteAdsDialog : DialogFragment() {

    private lateinit var watchAdButton: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var email: EditText
    private lateinit var rootView: View
    private var rewardObtained = false
    private var adFailedToLoad: String = ""
    private val remoteConfig = getRemoteConfig()
    private lateinit var mContext: Context
    private lateinit var sharedPref: SharedPrefUtils

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.remote_ads_dialog, container, false)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Prefers the application context and falls back to the inflated view's context when no
        // activity is attached.
        mContext = activity?.applicationContext ?: rootView.context
        sharedPref = SharedPrefUtils(mContext)

        // An empty config value gives 0 days; any other value must be an integer string, or toInt
        // throws NumberFormatException.
        var configDays: Int = if (remoteConfig.getString("RewardConfigurationValue") != "") remoteConfig.getString("RewardConfigurationValue").toInt() else 0
        sharedPref.setAdRewardDays(configDays)

        findViews()
        clickListeners()

        return rootView
    }



    private fun findViews() {
        watchAdButton = rootView.findViewById(R.id.watch_ad_button)
        progressBar = rootView.findViewById(R.id.progress_bar)
        email = rootView.findViewById(R.id.email_edit_text)
        val description = rootView.findViewById<TextView>(R.id.description)
        // Formats the description with the day count stored just above, so this must run after
        // setAdRewardDays.
        description.text = activity?.getString(R.string.remote_ads_description, sharedPref.getAdRewardDays()).toString()
    }

    private fun clickListeners() {
        watchAdButton.setOnClickListener {
            if (!isConnected(mContext)) {
                val alert = mContext.getString(R.string.check_internet)
                watchAdButton.snack(alert)
                return@setOnClickListener
            }

            if (email.text.isNullOrBlank()) {
                val alert = mContext.getString(R.string.email_cannot_be_empty)
                watchAdButton.snack(alert)
                return@setOnClickListener
            }

            // The watched flag is set before the ad is shown, whatever the ad's outcome turns out
            // to be.
            sharedPref.setAdWatched(true)

            val adRewardBundle = Bundle().apply {
                putString("source", "admob")
            }
            firebaseAnalytics(mContext, "watch_remote_ad_clicked", adRewardBundle)
            // The callback's boolean decides whether rewardUser grants the reward or reports a
            // dismissed ad.
            AdMobBackFillHelper.setAdMobBackFillInitData(activity, "REWARDED_AD") { rewardObtained ->
                rewardUser(rewardObtained)
            }
        }
    }

    fun rewardUser(rewardObtained: Boolean) {
        if (rewardObtained) {
            firebaseAnalytics(mContext, "A_0.2_complete")
            val enteredEmail = email.text.toString().lowercase(Locale.getDefault()).trim()
            val data = HashMap<String, Any>()
            data["email"] = enteredEmail
            data["rewardTime"] = sharedPref.getAdRewardDays()

            FirebaseFunctions.getInstance().getHttpsCallable("adWatchedFromOtherDeviceV1")
                .call(data)
                .addOnCompleteListener { task ->
                    val detail = if (task.isSuccessful) {
                        val result = task.result?.data as HashMap<*, *>
                        val error = result["error"].toString()
                        // A reply with no "error" key gives the string "null", which falls through
                        // to the success message.
                        when (error) {
                            "no_user_found" -> mContext.getString(R.string.remote_ad_error_email, enteredEmail)
                            "user_is_permium" -> mContext.getString(R.string.remote_ad_error_premium, enteredEmail)
                            else -> mContext.getString(R.string.remote_ad_success, enteredEmail, sharedPref.getAdRewardDays().toString())
                        }
                    } else {
                        // A failed call shows the exception's message, which reads "Error: null"
                        // if there is none.
                        val exception = task.exception
                        "Error: ${exception?.message}"
                    }
                    watchAdButton.snack(detail)
                }
        } else {
            firebaseAnalytics(mContext, "ad_user_dismissed_reward")
            val alert = mContext.getString(R.string.closed_ad)
            watchAdButton.snack(alert, false)
        }
    }

    /**
     * commitAllowingStateLoss lets the dialog be added after the activity has saved its state, and
     * super.show is the fallback if the transaction throws.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val transaction: FragmentTransaction = manager.beginTransaction()
            transaction.add(this, tag)
            transaction.commitAllowingStateLoss()
        } catch (e: Exception) {
            super.show(manager, tag)
        }
    }
}
