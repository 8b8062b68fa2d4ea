/*
 * Shows a dimmed rating prompt whose five stars route by score. One or two stars swap the stars
 * for a comment box and a submit button; three opens the in-app review flow; four or five go to
 * subscription or sign-up when a remote config flag is on and to the review flow otherwise. Every
 * route ends in mFinish, which logs the rating event, records appRated and closes the screen.
 */
package com.garnetia.Dialogs

import android.content.Intent
import android.content.Intent.ACTION_VIEW
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.garnetia.Billing.PlanSelection
import com.garnetia.Main.SignUpActivity
import com.garnetia.R
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.firebaseAnalytics
import com.garnetia.Utils.getRemoteConfig
import com.garnetia.Utils.hide
import com.garnetia.Utils.isUserRegistered
import com.garnetia.Utils.show
import com.garnetia.Utils.toast

class RateUsDialog : AppCompatActivity() {

    private lateinit var sharedPref : SharedPrefUtils
    /**
     * Only checkExperiment reads it, for a single boolean flag.
     */
    private var remoteConfig: FirebaseRemoteConfig = getRemoteConfig()

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.rate_us_dialog)

        val attributes = window.attributes
        // Darkens the activity behind by 75 percent; the dim flag is needed for dimAmount to
        // apply, and the window then fills the width while its height wraps the content.
        attributes.dimAmount = 0.75F
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window.attributes = attributes
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        sharedPref = SharedPrefUtils(this)
        findViewById<View>(R.id.star1).setOnClickListener { lowRating() }
        findViewById<View>(R.id.star2).setOnClickListener { lowRating() }
        findViewById<View>(R.id.star3).setOnClickListener { playStoreRating() }
        findViewById<View>(R.id.star4).setOnClickListener { checkExperiment() }
        findViewById<View>(R.id.star5).setOnClickListener { checkExperiment() }
        findViewById<View>(R.id.submit_button).setOnClickListener { mFinish() }
    }

    private fun lowRating(){
        hide(findViewById(R.id.star_layout))
        show(findViewById(R.id.comments))
        show(findViewById(R.id.submit_button))
    }

    private fun playStoreRating() {
        val reviewManager = ReviewManagerFactory.create(this)
        val requestTask = reviewManager.requestReviewFlow()
        // The listener runs asynchronously; the screen finishes once the review flow has ended or
        // the store page has been opened.
        requestTask.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val reviewInfo = task.result
                // The completion listener fires whatever the user did in the flow, so mFinish runs
                // either way.
                val flowTask = reviewManager.launchReviewFlow(this, reviewInfo)
                flowTask.addOnCompleteListener { mFinish() }
            } else {
                // Fall back to the web page when the Play Store app is missing
                try {
                    startActivity(Intent(ACTION_VIEW, Uri.parse("market://details?id=com.garnetia")))
                } catch (anfe: java.lang.Exception) {
                    startActivity(Intent(ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.garnetia")))
                }
                mFinish()
            }
        }
    }

    private fun checkExperiment(){
        if (remoteConfig.getBoolean("rating_takes_to_subscription_v2")) {
            // Registered users go straight to plan selection, others to sign-up with DIALOG_NEEDED
            // set; the screen finishes in both cases.
            if (isUserRegistered(this))
                startActivity(Intent(this, PlanSelection::class.java))
            else {
                val intent = Intent(this, SignUpActivity::class.java)
                intent.putExtra("DIALOG_NEEDED", true)
                startActivity(intent)
            }
            mFinish()
        }
        else playStoreRating()
    }

    private fun mFinish() {
        firebaseAnalytics(this, "rateusdialog_rated")
        // Set on every exit through the stars or the submit button, a low rating included.
        sharedPref.appRated = true
        toast(this, getString(R.string.thanks_feedback), false)
        finish()
    }
}
