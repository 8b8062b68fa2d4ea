/*
 * Stand-in for the Singular SDK (com.singular.sdk), an attribution service that is not served here. Plain stand-in:
 * with no attribution server, events are only kept in memory for the process, and a link that opened the app is
 * handed to the link handler as it came.
 */
package com.singular.sdk;

import android.content.Context;
import android.util.Log;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Singular {
    private static final String TAG = "Singular";
    private static SingularConfig config;
    private static final List<String> events = Collections.synchronizedList(new ArrayList<>());

    private Singular() {}

    public static boolean init(Context context, SingularConfig singularConfig) {
        config = singularConfig;
        if (config.linkHandler != null && config.linkIntent != null && config.linkIntent.getData() != null) {
            config.linkHandler.onResolved(new SingularLinkParams(config.linkIntent.getData().toString()));
        }
        return true;
    }

    public static boolean event(String name) {
        if (config == null) {
            Log.w(TAG, "event before init: " + name);
            return false;
        }
        events.add(name);
        return true;
    }

    public static void setFCMDeviceToken(String token) {}
}
