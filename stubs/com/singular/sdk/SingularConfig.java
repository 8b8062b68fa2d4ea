/*
 * Stand-in for the Singular SDK (com.singular.sdk), an attribution service that is not served here. Plain stand-in:
 * with no attribution server, events are only kept in memory for the process, and a link that opened the app is
 * handed to the link handler as it came.
 */
package com.singular.sdk;

import android.content.Intent;

public class SingularConfig {
    Intent linkIntent;
    SingularLinkHandler linkHandler;

    public SingularConfig(String apiKey, String secret) {}

    public SingularConfig withFacebookAppId(String appId) {
        return this;
    }

    public SingularConfig withSingularLink(Intent intent, SingularLinkHandler handler) {
        linkIntent = intent;
        linkHandler = handler;
        return this;
    }
}
