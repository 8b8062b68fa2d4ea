/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), an ad service that is not served here
 * (its public API lives in play-services-ads-api, which the registry refuses). Plain stand-in: there is no
 * ad inventory, so every load fails with "no fill" and the app's own no-ad branches decide.
 */
package com.google.android.gms.ads;

import android.content.Context;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private static InitializationStatus status;

    private MobileAds() {}

    /** Initialisation completes at once (there is no adapter to start); the listener is told on the main thread. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        if (status == null) status = new InitializationStatus();
        InitializationStatus done = status;
        if (listener != null) AdServer.post(() -> listener.onInitializationComplete(done));
    }
}
