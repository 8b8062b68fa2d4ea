/*
 * Stand-in for Google's User Messaging Platform (com.google.android.ump), not served here. Plain stand-in of a
 * consent service: there is no consent form on this device's region, so the info update succeeds with
 * "not required" and no form is shown.
 */
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    public static final int CONSENT_STATUS_UNKNOWN = 0;
    public static final int CONSENT_STATUS_NOT_REQUIRED = 1;

    private int consentStatus = CONSENT_STATUS_UNKNOWN;

    ConsentInformation() {}

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        new Handler(Looper.getMainLooper()).post(() -> {
            consentStatus = CONSENT_STATUS_NOT_REQUIRED;
            onSuccess.onConsentInfoUpdateSuccess();
        });
    }

    public int getConsentStatus() { return consentStatus; }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }
}
