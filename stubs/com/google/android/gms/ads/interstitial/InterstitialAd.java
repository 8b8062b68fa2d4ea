/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), an ad service that is not served here
 * (its public API lives in play-services-ads-api, which the registry refuses). Plain stand-in: there is no
 * ad inventory, so every load fails with "no fill" and the app's own no-ad branches decide.
 */
package com.google.android.gms.ads.interstitial;

import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdServer;
import com.google.android.gms.ads.FullScreenContentCallback;

/** Loads always fail with "no fill", so no instance is ever handed to the app. */
public abstract class InterstitialAd {
    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback loadCallback) {
        AdServer.post(() -> loadCallback.onAdFailedToLoad(AdServer.noFill()));
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(android.app.Activity activity);
}
