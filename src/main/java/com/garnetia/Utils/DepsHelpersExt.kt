package com.garnetia.Utils

import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

/**
 * Extension form of populateSmallNativeAdView (Billing/Subscription calls it on the ad).
 */
fun NativeAd.populateSmallNativeAdView(adView: NativeAdView) {
    bindNativeAdView(this, adView)
}

/**
 * Binds headline, body, icon and call to action into native_medium_ad_layout.
 */
fun NativeAd.populateMediumNativeAdView(adView: NativeAdView) {
    bindNativeAdView(this, adView)
}
