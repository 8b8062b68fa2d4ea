/*
 * Stand-in for the Singular SDK (com.singular.sdk), an attribution service that is not served here. Plain stand-in:
 * with no attribution server, events are only kept in memory for the process, and a link that opened the app is
 * handed to the link handler as it came.
 */
package com.singular.sdk;

public class SingularLinkParams {
    private final String deeplink;

    SingularLinkParams(String deeplink) {
        this.deeplink = deeplink;
    }
}
