/*
 * Stand-in for Google's User Messaging Platform (com.google.android.ump), not served here. Plain stand-in of a
 * consent service: there is no consent form on this device's region, so the info update succeeds with
 * "not required" and no form is shown.
 */
package com.google.android.ump;

public class ConsentRequestParameters {
    private ConsentRequestParameters(boolean tagForUnderAgeOfConsent) {}

    public static class Builder {
        private boolean tagForUnderAgeOfConsent;

        public Builder() {}

        public Builder setTagForUnderAgeOfConsent(boolean value) {
            tagForUnderAgeOfConsent = value;
            return this;
        }

        public ConsentRequestParameters build() { return new ConsentRequestParameters(tagForUnderAgeOfConsent); }
    }
}
