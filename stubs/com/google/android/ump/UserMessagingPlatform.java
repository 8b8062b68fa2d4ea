/*
 * Stand-in for Google's User Messaging Platform (com.google.android.ump), not served here. Plain stand-in of a
 * consent service: there is no consent form on this device's region, so the info update succeeds with
 * "not required" and no form is shown.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {
    private static ConsentInformation consentInformation;

    private UserMessagingPlatform() {}

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (consentInformation == null) consentInformation = new ConsentInformation();
        return consentInformation;
    }

    /** Shows a form only when consent is required; here it never is, so the listener is told at once (no error). */
    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            ConsentInformation info = getConsentInformation(activity);
            if (info.getConsentStatus() == ConsentInformation.CONSENT_STATUS_UNKNOWN) {
                listener.onConsentFormDismissed(new FormError(1, "Consent info was not updated."));
            } else {
                listener.onConsentFormDismissed(null);
            }
        });
    }
}
