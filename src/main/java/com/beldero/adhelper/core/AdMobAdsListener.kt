/*
 * Every member is abstract with no default body, so an implementer must override all thirteen,
 * including the ones it ignores. The format-specific load callbacks hand over the loaded ad
 * object, while onAdLoaded and onAdFailed carry none.
 */
package com.beldero.adhelper.core

import adresult.NativeOrBannerResult
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd

/**
 * Events of the ad helper's loads and shows, per ad format.
 */
interface AdMobAdsListener {
    fun onRewardVideoAdLoaded(rewardedAd: RewardedAd)
    fun onAdLoaded()
    fun onAdFailed()
    fun onAdClosed(showing: Boolean)
    fun onUserEarnedReward(success: Boolean)
    fun onInterstitialAdLoaded(interstitialAd: InterstitialAd)
    fun onAppOpenAdLoaded(appOpenAd: AppOpenAd)
    fun onNativeOrBannerAdLoaded(nativeOrBannerAd: NativeOrBannerResult<NativeAd, AdManagerAdView>)
    fun onRewardInterstitialAdLoaded(rewardedInterstitialAd: RewardedInterstitialAd)
    fun onStartToLoadRewardedInterstitialAd()
    fun onRewardedAdClosed(rewarded: Boolean)
    /**
     * The impression report passes an integer ad type, an integer sequence and a unit stack
     * string; nothing here fixes what values they take.
     */
    fun onAdImpression(adType: Int, seq: Int, unitStack: String)
    fun onStartToLoadRewardVideoAd()
}
