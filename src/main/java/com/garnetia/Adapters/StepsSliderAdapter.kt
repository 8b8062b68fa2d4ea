/*
 * Shows one ViewPager page per string in the list. Each page is inflated from steps_image_row, and
 * Glide loads that string into the page's ImageView. instantiateItem adds the page to the
 * container and returns the view itself as the page key, which isViewFromObject compares and
 * destroyItem removes.
 */
package com.garnetia.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide
import com.garnetia.R

class StepsSliderAdapter(context: Context, list: ArrayList<String>) : PagerAdapter() {

    private val mContext: Context = context
    private val _list: ArrayList<String> = list

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // The cast requires the row layout's root to be a LinearLayout; any other key throws
        // ClassCastException.
        return view == obj as LinearLayout
    }

    override fun getCount(): Int {
        return _list.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = LayoutInflater.from(mContext)
        val v = inflater.inflate(R.layout.steps_image_row, container, false)

        val imageView = v.findViewById<ImageView>(R.id.imageView)

        Glide.with(mContext)
            .load(_list[position]).into(imageView);

        container.addView(v)
        return v
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as LinearLayout)
    }

}
