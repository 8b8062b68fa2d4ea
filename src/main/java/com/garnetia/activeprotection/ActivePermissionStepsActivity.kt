/*
 * Shows a swipeable slider of setup step images taken from the launching intent's "stepsImages"
 * string list. A ViewPager holds the pages, an IndicatorView is bound to that same pager, and a
 * page listener keeps the step caption in sync. The skip button closes the screen.
 */
package com.garnetia.activeprotection

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.garnetia.Adapters.StepsSliderAdapter
import com.garnetia.R
import com.zhpan.indicator.IndicatorView

class ActivePermissionStepsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.active_permissions_slider)
        // Stays null when the intent has no "stepsImages" extra, so the pager then gets no adapter
        // and shows no pages.
        val adapter =
            intent.getStringArrayListExtra("stepsImages")?.let {
                StepsSliderAdapter(
                    this,
                    it
                )
            }
        findViewById<ViewPager>(R.id.stepsslideViewPager).adapter = adapter
        val indicator = findViewById<IndicatorView>(R.id.indicator_view)
        // First colour is for unselected slots, second for the current one.
        indicator.setSliderColor(
            indicator.resources.getColor(R.color.darker_grey),
            indicator.resources.getColor(R.color.accent_green)
        )
        indicator.setSliderWidth(indicator.resources.getDimension(R.dimen._120sdp))
        indicator.setSliderHeight(indicator.resources.getDimension(R.dimen._5sdp))
        // Mode and style are passed as raw integers to the indicator library.
        indicator.setSlideMode(2)
        indicator.setIndicatorStyle(2)
        // Must point at the same pager as the adapter so the dots follow swipes.
        indicator.setupWithViewPager(findViewById<ViewPager>(R.id.stepsslideViewPager))
        findViewById<ViewPager>(R.id.stepsslideViewPager).addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // The caption is one-based: page 0 shows "Step 1". It changes only on selection, so
            // the initial caption comes from the layout.
            override fun onPageSelected(position: Int) {
                findViewById<TextView>(R.id.txtSteps).text =
                    "Step " + (position + 1)
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
        // Skipping just finishes the activity and returns no result.
        findViewById<ImageView>(R.id.skipButton).setOnClickListener {
            finish()
        }
    }
}
