/*
 * Stand-in for Firebase Authentication (com.google.firebase.auth), a sign-in service that is not served here.
 * Plain stand-in: accounts made through it (e-mail, salted password hash, uid) are kept in the app's own files for
 * this device, sign-in succeeds only with the right password, no mail is sent, and the current user can be deleted.
 * Errors carry the service's own messages.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid;
    private final String email;

    FirebaseUser(FirebaseAuth auth, String uid, String email) {
        this.auth = auth;
        this.uid = uid;
        this.email = email;
    }

    public String getUid() { return uid; }

    public String getEmail() { return email; }

    /** Deletes this account from the store and signs it out. */
    public Task<Void> delete() { return auth.deleteAccount(this); }
}
