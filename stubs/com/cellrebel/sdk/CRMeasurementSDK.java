/*
 * Stand-in for the CellRebel measurement SDK (com.cellrebel.sdk), a network-measurement service that is not served
 * here. Plain stand-in: it keeps the client key and whether measuring was started; it measures and sends nothing.
 */
package com.cellrebel.sdk;

import android.content.Context;

public class CRMeasurementSDK {
    private static String clientKey;
    private static boolean measuring;

    private CRMeasurementSDK() {}

    public static void init(Context context, String key) {
        clientKey = key;
    }

    /** Starts only after init, as the SDK needs its client key. */
    public static void startMeasuring(Context context) {
        measuring = clientKey != null;
    }
}
