/*
 * Stand-in for Firebase Authentication (com.google.firebase.auth), a sign-in service that is not served here.
 * Plain stand-in: accounts made through it (e-mail, salted password hash, uid) are kept in the app's own files for
 * this device, sign-in succeeds only with the right password, no mail is sent, and the current user can be deleted.
 * Errors carry the service's own messages.
 */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {
    public FirebaseAuthException(String errorCode, String message) {
        super(message);
    }
}
