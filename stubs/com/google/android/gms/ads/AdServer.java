/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), an ad service that is not served here
 * (its public API lives in play-services-ads-api, which the registry refuses). Plain stand-in: there is no
 * ad inventory, so every load fails with "no fill" and the app's own no-ad branches decide.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/** The stand-in's (empty) ad server: its one answer, and the main-thread delivery the SDK uses for callbacks. */
public final class AdServer {
    private AdServer() {}

    public static LoadAdError noFill() {
        return new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads");
    }

    public static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
