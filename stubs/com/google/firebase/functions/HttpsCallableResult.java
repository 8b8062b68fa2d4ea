/*
 * Stand-in for Cloud Functions for Firebase (com.google.firebase.functions), the app's backend, which is not served
 * and whose server can't be had. A small working replacement: getHttpsCallable(name).call(data) runs the named
 * callable in Backend, which keeps the accounts (per e-mail) and their subscription state in the app's own files.
 */
package com.google.firebase.functions;

public class HttpsCallableResult {
    private final Object data;

    HttpsCallableResult(Object data) {
        this.data = data;
    }

    /** The callable's answer, decoded as the SDK does: maps are HashMaps. */
    public Object getData() { return data; }
}
