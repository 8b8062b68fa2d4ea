/*
 * Stand-in for Cloud Functions for Firebase (com.google.firebase.functions), the app's backend, which is not served
 * and whose server can't be had. A small working replacement: getHttpsCallable(name).call(data) runs the named
 * callable in Backend, which keeps the accounts (per e-mail) and their subscription state in the app's own files.
 */
package com.google.firebase.functions;

import android.annotation.SuppressLint;
import android.content.Context;

public class FirebaseFunctions {
    private static FirebaseFunctions instance;

    private final Context context;
    private final Backend backend;

    private FirebaseFunctions(Context context) {
        this.context = context;
        this.backend = new Backend(context);
    }

    /** A new Application (each Robolectric test has one) gets a fresh view of its own files. */
    public static synchronized FirebaseFunctions getInstance() {
        Context app = application();
        if (instance == null || instance.context != app) instance = new FirebaseFunctions(app);
        return instance;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(backend, name);
    }

    @SuppressLint("PrivateApi")
    private static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("FirebaseFunctions needs a running application", e);
        }
    }
}
