/*
 * Shows the intro pager and then hands over to OnboardingQuestionaireActivity. onCreate logs the
 * opening event and creates the get-started row when DBUtil's flag is still 0. It then ties the
 * pager to a single button, which pages forward until the last slide and calls finishSlider there.
 * finishSlider finishes this activity, so pressing back in the questionnaire does not return here.
 */
package com.garnetia.Main

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.garnetia.Notifications.Triggers
import com.garnetia.R
import com.garnetia.Utils.triggerEvent
import com.garnetia.ViewModels.GetStartedViewModel
import com.garnetia.db.DBUtil
import com.garnetia.onboardingquestionaire.OnboardingQuestionaireActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * First-run slider: IntroSliderAdapter's four slides, then the onboarding questionnaire.
 */
class IntroSlider : AppCompatActivity() {

    private val getStartedViewModel: GetStartedViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro_slider)
        triggerEvent(this, Triggers.CATEGORY_1_INTRO_SLIDER_OPENED)

        // A new user gets the get-started checklist: its row and the "show" state 1.
        if (DBUtil.getshowGetStartedFlag() == 0) {
            getStartedViewModel.addGetStartedDetails()
            // The flag is set right after the row is added, so opening the slider again does not
            // add a second get-started row.
            DBUtil.setshowGetStartedFlag(1)
        }

        val pager = findViewById<ViewPager>(R.id.introSliderPager)
        val adapter = IntroSliderAdapter(this)
        pager.adapter = adapter
        val next = findViewById<Button>(R.id.btnIntroNext)
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // The last index is count - 1: with four slides, the label turns to the start text
                // at position 3 and back to next on any earlier position.
                next.setText(if (position == adapter.count - 1) R.string.intro_slider_start else R.string.intro_slider_next)
            }
        })
        next.setOnClickListener {
            // A tap before the last page moves one page forward, which also fires onPageSelected
            // and updates the label. A tap on the last page ends the slider.
            if (pager.currentItem < adapter.count - 1) {
                pager.currentItem = pager.currentItem + 1
            } else {
                finishSlider()
            }
        }
    }

    private fun finishSlider() {
        // This is stored before the questionnaire starts, so it is recorded even if the
        // questionnaire is left unfinished.
        DBUtil.setIsOnboardingShown(true)
        startActivity(Intent(this, OnboardingQuestionaireActivity::class.java))
        finish()
    }
}
