/*
 * Stand-in for Cloud Functions for Firebase (com.google.firebase.functions), the app's backend, which is not served
 * and whose server can't be had. A small working replacement: getHttpsCallable(name).call(data) runs the named
 * callable in Backend, which keeps the accounts (per e-mail) and their subscription state in the app's own files.
 */
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class HttpsCallableReference {
    private final Backend backend;
    private final String name;

    HttpsCallableReference(Backend backend, String name) {
        this.backend = backend;
        this.name = name;
    }

    /** Runs the callable with the data (a Map, a JSONObject, a plain value or null); listeners hear on the main thread. */
    public Task<HttpsCallableResult> call(Object data) {
        try {
            return Tasks.forResult(new HttpsCallableResult(backend.handle(name, data)));
        } catch (FirebaseFunctionsException e) {
            return Tasks.forException(e);
        } catch (RuntimeException e) {
            return Tasks.forException(new FirebaseFunctionsException("INTERNAL", FirebaseFunctionsException.Code.INTERNAL));
        }
    }

    public Task<HttpsCallableResult> call() {
        return call(null);
    }
}
