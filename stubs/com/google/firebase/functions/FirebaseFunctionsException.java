/*
 * Stand-in for Cloud Functions for Firebase (com.google.firebase.functions), the app's backend, which is not served
 * and whose server can't be had. A small working replacement: getHttpsCallable(name).call(data) runs the named
 * callable in Backend, which keeps the accounts (per e-mail) and their subscription state in the app's own files.
 */
package com.google.firebase.functions;

import com.google.firebase.FirebaseException;

public class FirebaseFunctionsException extends FirebaseException {
    public enum Code { INVALID_ARGUMENT, NOT_FOUND, FAILED_PRECONDITION, INTERNAL }

    public FirebaseFunctionsException(String message, Code code) {
        super(message);
    }
}
