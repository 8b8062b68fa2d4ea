/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), an ad service that is not served here
 * (its public API lives in play-services-ads-api, which the registry refuses). Plain stand-in: there is no
 * ad inventory, so every load fails with "no fill" and the app's own no-ad branches decide.
 */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {}
