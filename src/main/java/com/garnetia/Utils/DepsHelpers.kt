package com.garnetia.Utils

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.garnetia.R

/**
 * Binds a native ad's headline, icon and call to action into native_small_ad_layout.
 */
fun populateSmallNativeAdView(nativeAd: NativeAd, adView: NativeAdView) {
    bindNativeAdView(nativeAd, adView)
}

/**
 * Binds the ad's assets into a native ad layout: each view is registered with the NativeAdView, an absent asset
 * hides its view, and the ad is set last, as the Mobile Ads SDK requires. The body is bound where the layout has one.
 */
internal fun bindNativeAdView(nativeAd: NativeAd, adView: NativeAdView) {
    adView.headlineView = adView.findViewById<TextView>(R.id.ad_headline)
    adView.bodyView = adView.findViewById<TextView>(R.id.ad_body)
    adView.callToActionView = adView.findViewById<Button>(R.id.ad_call_to_action)
    adView.iconView = adView.findViewById<ImageView>(R.id.ad_app_icon)

    (adView.headlineView as TextView).text = nativeAd.headline
    (adView.bodyView as TextView?)?.let { body ->
        if (nativeAd.body == null) body.visibility = View.INVISIBLE
        else {
            body.visibility = View.VISIBLE
            body.text = nativeAd.body
        }
    }
    (adView.callToActionView as Button).let { cta ->
        if (nativeAd.callToAction == null) cta.visibility = View.INVISIBLE
        else {
            cta.visibility = View.VISIBLE
            cta.text = nativeAd.callToAction
        }
    }
    (adView.iconView as ImageView).let { icon ->
        val image = nativeAd.icon
        if (image == null) icon.visibility = View.GONE
        else {
            icon.setImageDrawable(image.drawable)
            icon.visibility = View.VISIBLE
        }
    }
    adView.setNativeAd(nativeAd)
}
