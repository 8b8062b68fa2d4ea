/*
 * Inflates the Wi-Fi result bottom sheet and holds its root and eighteen views as typed
 * properties: a header image, icon and status texts, a close image, five image/text pairs, a
 * recommendation text, a horizontal scroller and a linear layout. The constructor is private, so
 * the companion's inflate is the way an instance is made.
 */
package com.garnetia.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.garnetia.R

/**
 * View binding of layout bottomsheet_wifiresult (written by hand: the Maven build has no binding
 * generator).
 */
class BottomsheetWifiresultBinding private constructor(
    val root: View,
    val imgBottomSheetBg: ImageView,
    val imgwifiIcon: ImageView,
    val txtWifiStatusTitle: TextView,
    val wifiStatusDetail: TextView,
    val imgClose: ImageView,
    val imgwifiauth: ImageView,
    val txtwifiauth: TextView,
    val imgarp: ImageView,
    val txtarp: TextView,
    val imgsslstrip: ImageView,
    val txtsslstrip: TextView,
    val imgsplliting: ImageView,
    val txtsplliting: TextView,
    val imgdnd: ImageView,
    val txtdnd: TextView,
    val txtRecommended: TextView,
    val horizontalScrollView: HorizontalScrollView,
    val llOpenRyn: LinearLayout
) {
    companion object {
        fun inflate(inflater: LayoutInflater): BottomsheetWifiresultBinding {
            // With a null parent, the root's XML layout params are not applied; whoever shows the
            // sheet attaches root and sizes it.
            val root = inflater.inflate(R.layout.bottomsheet_wifiresult, null, false)
            // Arguments are matched to constructor parameters by position, so adding a view to the
            // layout needs a new parameter and a lookup at the same place in both lists. Each id
            // must exist under root.
            return BottomsheetWifiresultBinding(
                root,
                root.findViewById(R.id.imgBottomSheetBg),
                root.findViewById(R.id.imgwifiIcon),
                root.findViewById(R.id.txtWifiStatusTitle),
                root.findViewById(R.id.wifiStatusDetail),
                root.findViewById(R.id.imgClose),
                root.findViewById(R.id.imgwifiauth),
                root.findViewById(R.id.txtwifiauth),
                root.findViewById(R.id.imgarp),
                root.findViewById(R.id.txtarp),
                root.findViewById(R.id.imgsslstrip),
                root.findViewById(R.id.txtsslstrip),
                root.findViewById(R.id.imgsplliting),
                root.findViewById(R.id.txtsplliting),
                root.findViewById(R.id.imgdnd),
                root.findViewById(R.id.txtdnd),
                root.findViewById(R.id.txtRecommended),
                root.findViewById(R.id.horizontalScrollView),
                root.findViewById(R.id.llOpenRyn)
            )
        }
    }
}
