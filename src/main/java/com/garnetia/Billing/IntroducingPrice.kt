/*
 * Runs a four-slide paged introduction to pricing that ends at plan selection. onCreate broadcasts
 * a notification-start request, attaches IntroducingPriceAdapter to the pager, removes device
 * admin for unsubscribed users and logs a start event. The page-change listener keeps currentPage
 * in step, redraws the dots and swaps the button's text and action, so on the last slide the
 * button opens PlanSelection. Back moves one slide backward until the first slide, where it leaves
 * the screen.
 */
package com.garnetia.Billing

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import com.garnetia.R
import com.garnetia.Utils.firebaseAnalytics
import com.garnetia.Utils.getHTML
import com.garnetia.Utils.isSubscribed
import com.garnetia.Utils.removeDeviceAdmin
import com.garnetia.Utils.setFullscreen

class IntroducingPrice : AppCompatActivity() {

    /**
     * Index of the selected slide, written only by onPageSelected and read by the next and back
     * handlers.
     */
    private var currentPage = 0
    private lateinit var context: Context
    private val slideViewPager by lazy { findViewById<ViewPager>(R.id.slideViewPager) }
    private val nextButton by lazy { findViewById<TextView>(R.id.nextButton) }
    private val dotsLayout by lazy { findViewById<LinearLayout>(R.id.dotsLayout) }

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        context = this
        setContentView(R.layout.price_intro_slider)
        updateNotification()
        setUI()

        if (!isSubscribed(context))
            removeDeviceAdmin(context)

        setFullscreen(window)
        firebaseAnalytics(context, "introducing_price_started")
    }

    private fun setUI() {
        val sliderAdapter = IntroducingPriceAdapter(this)
        slideViewPager.adapter = sliderAdapter
        // Draws the dots for slide 0 now, because the page listener is only added below.
        addDotsIndicator(0)
        nextButton.setOnClickListener { slideViewPager.currentItem = currentPage + 1 }

        slideViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageSelected(position: Int) {
                currentPage = position
                // The last slide leads on to the plan selection
                if (position == 3) {
                    addDotsIndicator(position)
                    nextButton.text = getString(R.string.get_started)
                    // Each selection replaces the click listener, so the button always acts for
                    // the slide now shown.
                    nextButton.setOnClickListener {
                        firebaseAnalytics(context, "introducing_price_completed")
                        startActivity(Intent(context, PlanSelection::class.java))
                    }
                } else {
                    addDotsIndicator(position)
                    nextButton.text = getString(R.string.next)
                    nextButton.setOnClickListener { slideViewPager.currentItem = position +1}
                }
            }
        })
    }

    private fun updateNotification() {
        // Sent through LocalBroadcastManager, so only receivers registered with it in this process
        // for this action get the START_NOTIFICATION flag.
        val intent = Intent("RECEIVERS_RECEIVER")
        intent.putExtra("START_NOTIFICATION", true)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    override fun onResume() {
        setFullscreen(window)
        super.onResume()
    }

    private fun addDotsIndicator(position: Int) {
        dotsLayout.removeAllViews()
        // There are exactly four dots, so position must be 0 to 3. Each call rebuilds the row,
        // then enlarges and recolours the selected one: position 2 makes the third dot 14 and
        // accent green while the rest stay 10 and grey.
        val dots = arrayOf(TextView(this), TextView(this), TextView(this), TextView(this))
        for (i in dots.indices) {
            dots[i].text = getHTML("&#9711;")
            dots[i].textSize = 10F
            dots[i].setTextColor(ContextCompat.getColor(context, R.color.grey))
            dots[i].setPadding(14, 0, 14, 0)
            dotsLayout.addView(dots[i])
        }
        dots[position].text = getHTML("&#11044;")
        dots[position].textSize = 14F
        dots[position].setTextColor(ContextCompat.getColor(context, R.color.accent_green))
    }

    override fun onBackPressed() {
        if (currentPage == 0) super.onBackPressed()
        else slideViewPager.currentItem = currentPage - 1
    }
}
