/*
 * Supplies a ViewPager with four intro slides, each an image plus two HTML-formatted texts, an
 * event line and an action line. The three arrays are filled once at construction and indexed by
 * the same position. The page count comes from the events array, so all three must stay the same
 * length. Pages are inflated on demand, added to the container and removed when the pager releases
 * them.
 */
package com.garnetia.Main

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.PagerAdapter
import com.garnetia.R
import com.garnetia.Utils.getHTML

class IntroSliderAdapter(context: Context) : PagerAdapter() {
    private val mContext: Context
    private val slideImages: Array<Int>
    private val slideEvents: Array<String>
    private val slideActions: Array<String>
    /**
     * instantiateItem returns the page view itself as the key, so the match is a direct view
     * comparison. The cast throws if the key is not a ConstraintLayout.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object` as ConstraintLayout
    }

    /**
     * Four pages, one for each entry of each array. Adding a slide means adding an entry to all
     * three arrays.
     */
    override fun getCount(): Int {
        return slideEvents.size
    }

    /**
     * Inflates without attaching and then adds the view by hand, so the same view can be returned
     * as the key that destroyItem and isViewFromObject receive.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = LayoutInflater.from(mContext)
        val view: View = inflater.inflate(R.layout.intro_slider_content, container, false)
        val imageView = view.findViewById<View>(R.id.imageView) as ImageView
        imageView.setImageResource(slideImages[position])
        (view.findViewById<View?>(R.id.event) as TextView).text =
            getHTML(slideEvents[position])
        (view.findViewById<View?>(R.id.action) as TextView).text =
            getHTML(slideActions[position])
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as ConstraintLayout)
    }

    init {
        mContext = context
        // Only the third image depends on locale: an es-ES language string selects slide8_2, and
        // any other value selects slide8_1.
        val slide8 =
            if (context.getString(R.string.language) == "es-ES") R.drawable.slide8_2 else R.drawable.slide8_1
        slideImages = arrayOf(
            R.drawable.slide1, R.drawable.slide12, slide8,
            R.drawable.slide5
        )
        slideEvents = arrayOf(
            context.getString(R.string.in_the_event1),
            context.getString(R.string.in_the_event12),
            context.getString(R.string.in_the_event2),
            context.getString(R.string.in_the_event3)
        )
        slideActions = arrayOf(
            context.getString(R.string.in_the_event1a),
            context.getString(R.string.in_the_event12a),
            context.getString(R.string.in_the_event2a),
            context.getString(R.string.in_the_event3a)
        )
    }
}
