/*
 * Supplies the four pages of the pricing introduction to a ViewPager. The constructor fills three
 * parallel arrays, one image, one heading and one detail string per slide, so one index across
 * them describes one page and the page count comes from their shared length.
 */
package com.garnetia.Billing

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.PagerAdapter
import com.garnetia.R
import com.garnetia.Utils.SharedPrefUtils

class IntroducingPriceAdapter : PagerAdapter {

    private val mContext: Context
    private val sharedPref: SharedPrefUtils
    private val slideImages : Array<Int>
    private val slideEvents: Array<String>
    private val slideActions: Array<String>

    constructor (context: Context) {
        mContext = context
        sharedPref = SharedPrefUtils(context)
        slideImages = arrayOf(
                R.drawable.ic_no_ads,
                R.drawable.ic_customer_service,
                R.drawable.ic_unlimited,
                R.drawable.ic_bodyguard
        )
        slideEvents = arrayOf(
                context.getString(R.string.intro_screen3_1),
                context.getString(R.string.intro_screen2_1),
                context.getString(R.string.intro_screen4_1),
                context.getString(R.string.intro_screen1_1)
        )
        // The first detail string is formatted with adRewardDays once, here; a later change to
        // that preference only shows in a newly built adapter.
        slideActions = arrayOf(
                context.getString(R.string.intro_screen3_2, sharedPref.adRewardDays),
                context.getString(R.string.intro_screen2_2),
                context.getString(R.string.intro_screen4_2),
                context.getString(R.string.intro_screen1_2)
        )
    }

    override fun getCount(): Int {
        return slideEvents.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // The key returned by instantiateItem is the inflated view itself, so a page matches by
        // equality; the cast expects the layout's root to be a ConstraintLayout.
        return view == `object` as ConstraintLayout
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = LayoutInflater.from(mContext)
        // Inflated without attaching so the view is added to the container exactly once,
        // explicitly, below.
        val view = inflater.inflate(R.layout.price_intro_slider_content, container, false)
        view.findViewById<ImageView>(R.id.bodyguard).setImageResource(slideImages[position])
        view.findViewById<TextView>(R.id.textView1).text = slideEvents[position]
        view.findViewById<TextView>(R.id.textView2).text = slideActions[position]
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as ConstraintLayout)
    }
}
