/*
 * Shows three onboarding steps moving from pending to completed in turn, then hands off to the
 * billing screen. Each resume looks up the nine step views again, marks them all pending and
 * launches a coroutine on the main dispatcher. That coroutine applies the first, second and third
 * states 2.5 seconds apart, and a pause cancels it through the stored Job. Applying the third
 * state also logs the completion event, clears the detailed-onboarding flag and opens
 * RevenueCatBillingActivity before closing this task's activities.
 */
package com.garnetia.onboardingquestionaire

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.garnetia.NudgeBilling.RevenueCatBillingActivity
import com.garnetia.R
import com.garnetia.Utils.animationCompleted
import com.garnetia.Utils.animationPending
import com.garnetia.Utils.firebaseAnalytics
import com.garnetia.db.DBUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class QuestionAnimationFragment : Fragment() {

    private var txtAddName: Button? = null
    private var layoutView: View? = null

    private var txtone: TextView? = null
    private var txttwo: TextView? = null
    private var txtthree: TextView? = null

    private var progressone: ProgressBar? = null
    private var progresstwo: ProgressBar? = null
    private var progressthree: ProgressBar? = null

    private var imgone: ImageView? = null
    private var imgtwo: ImageView? = null
    private var imgthree: ImageView? = null

    /**
     * Holds the running step coroutine. Its scope is not bound to the fragment, so the cancel in
     * onPause is what stops it.
     */
    private var sequence: Job? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The root view is kept so that setupUI, which runs later on resume, can look up the step
        // views.
        layoutView = inflater.inflate(R.layout.fragment_question_animation, container, false);
        // setupUI runs on every resume, so coming back to this page resets all steps to pending and
        // starts the sequence again; a pause stops the running one.
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                super.onStart(owner)
            }

            override fun onResume(owner: LifecycleOwner) {
                super.onResume(owner)
                setupUI()
            }

            override fun onPause(owner: LifecycleOwner) {
                sequence?.cancel()
                super.onPause(owner)
            }
        })
        return layoutView
    }

    fun setupUI() {
        txtone = layoutView?.findViewById(R.id.txtone)
        txttwo = layoutView?.findViewById(R.id.txttwo)
        txtthree = layoutView?.findViewById(R.id.txtthree)

        progressone = layoutView?.findViewById(R.id.progressone)
        progresstwo = layoutView?.findViewById(R.id.progresstwo)
        progressthree = layoutView?.findViewById(R.id.progressthree)

        imgone = layoutView?.findViewById(R.id.imgone)
        imgtwo = layoutView?.findViewById(R.id.imgtwo)
        imgthree = layoutView?.findViewById(R.id.imgthree)

        txtone?.animationPending()
        txttwo?.animationPending()
        txtthree?.animationPending()

        progressone?.animationPending()
        progresstwo?.animationPending()
        progressthree?.animationPending()

        imgone?.animationPending()
        imgtwo?.animationPending()
        imgthree?.animationPending()

        // A fresh scope is made on each call. The previous sequence is stopped only because
        // onPause cancelled its job before this resume.
        val scope = CoroutineScope(Dispatchers.Main)

        // Advances through the three steps, one every 2.5 seconds
        sequence = scope.launch {
            // Timing: it=0 runs at once, it=1 after 2.5 s and it=2 after 5 s. it=3 matches no
            // branch, so it only adds a final wait.
            repeat(4) {
                Log.e("error", "done$it")
                when (it) {
                    0 -> {
                        setFirstAnimation()
                    }

                    1 -> {
                        setSecondAnimation()
                    }

                    2 -> {
                        setThirdAnimation()
                    }
                }
                delay(2500)
            }

        }
    }

    /**
     * Each state sets all nine views rather than just the row that changed, so applying a state
     * gives the same result whatever was shown before.
     */
    fun setFirstAnimation() {
        txtone?.animationCompleted()
        txttwo?.animationPending()
        txtthree?.animationPending()

        progressone?.animationCompleted()
        progresstwo?.animationPending()
        progressthree?.animationPending()

        imgone?.animationCompleted()
        imgtwo?.animationPending()
        imgthree?.animationPending()
    }

    fun setSecondAnimation() {
        txtone?.animationCompleted()
        txttwo?.animationCompleted()
        txtthree?.animationPending()

        progressone?.animationCompleted()
        progresstwo?.animationCompleted()
        progressthree?.animationPending()

        imgone?.animationCompleted()
        imgtwo?.animationCompleted()
        imgthree?.animationPending()
    }

    fun setThirdAnimation() {
        txtone?.animationCompleted()
        txttwo?.animationCompleted()
        txtthree?.animationCompleted()

        progressone?.animationCompleted()
        progresstwo?.animationCompleted()
        progressthree?.animationCompleted()

        imgone?.animationCompleted()
        imgtwo?.animationCompleted()
        imgthree?.animationCompleted()
        // This completion work runs only when the third state is applied, 5 seconds after resume,
        // and only if the sequence was not cancelled first.
        requireActivity().firebaseAnalytics("onboarding_completed")
        // Stores false for the detailed-onboarding flag. This is a separate setter from
        // getShowOnboardingQuestionScreen, which the activity reads.
        DBUtil.setShowDetailedOnboardingQuestionScreen(false)

        var intent = Intent(activity, RevenueCatBillingActivity::class.java)

        // These extras tell the billing screen that it was opened from this slider and not from
        // settings.
        intent.putExtra("isFrom", "slider")
        intent.putExtra("fromSettings", false)

        startActivity(intent)
        // finishAffinity closes this activity and the ones below it in the task, so pressing back
        // from billing does not return to onboarding.
        requireActivity().finishAffinity()
    }

}
