/*
 * Stand-in for Firebase Authentication (com.google.firebase.auth), a sign-in service that is not served here.
 * Plain stand-in: accounts made through it (e-mail, salted password hash, uid) are kept in the app's own files for
 * this device, sign-in succeeds only with the right password, no mail is sent, and the current user can be deleted.
 * Errors carry the service's own messages.
 */
package com.google.firebase.auth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Patterns;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseAuth {
    private static final String STORE = "firebase_auth_accounts";
    private static final String CURRENT = "__current_user__";
    private static final char[] ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
    private static FirebaseAuth instance;

    private final Context context;
    private final SharedPreferences store;
    private final SecureRandom random = new SecureRandom();
    private FirebaseUser currentUser;

    private FirebaseAuth(Context context) {
        this.context = context;
        store = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        String email = store.getString(CURRENT, null);
        JSONObject account = email == null ? null : account(email);
        currentUser = account == null ? null : new FirebaseUser(this, account.optString("uid"), email);
    }

    public static synchronized FirebaseAuth getInstance() {
        // Unlike the library, which ties its instance to the default FirebaseApp, this stub builds
        // one for the running Application (found by reflection), so no FirebaseApp setup is
        // needed, and builds a new one when that Application changes.
        if (instance == null || instance.isStale()) instance = new FirebaseAuth(application());
        return instance;
    }

    public FirebaseUser getCurrentUser() { return currentUser; }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        String key = normalise(email);
        if (!isWellFormed(key)) return failed("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
        if (password == null || password.length() < 6) {
            return failed("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]");
        }
        if (account(key) != null) return failed("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.");
        String salt = randomId(16);
        JSONObject account = new JSONObject();
        try {
            account.put("uid", randomId(28));
            account.put("salt", salt);
            account.put("hash", hash(salt, password));
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
        store.edit().putString(key, account.toString()).apply();
        return signedIn(key, account);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String key = normalise(email);
        if (!isWellFormed(key)) return failed("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
        JSONObject account = account(key);
        if (account == null) {
            return failed("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.");
        }
        if (password == null || !hash(account.optString("salt"), password).equals(account.optString("hash"))) {
            return failed("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.");
        }
        return signedIn(key, account);
    }

    /** Checks the address as the service does; no mail can be sent from here, so none is. */
    public Task<Void> sendPasswordResetEmail(String email) {
        String key = normalise(email);
        if (!isWellFormed(key)) return failed("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
        if (account(key) == null) {
            return failed("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.");
        }
        return Tasks.forResult(null);
    }

    Task<Void> deleteAccount(FirebaseUser user) {
        String key = normalise(user.getEmail());
        JSONObject account = account(key);
        if (account == null || !account.optString("uid").equals(user.getUid())) {
            return failed("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.");
        }
        SharedPreferences.Editor edit = store.edit().remove(key);
        if (currentUser != null && currentUser.getUid().equals(user.getUid())) {
            currentUser = null;
            edit.remove(CURRENT);
        }
        edit.apply();
        return Tasks.forResult(null);
    }

    private Task<AuthResult> signedIn(String key, JSONObject account) {
        FirebaseUser user = new FirebaseUser(this, account.optString("uid"), key);
        currentUser = user;
        store.edit().putString(CURRENT, key).apply();
        // Tasks.forResult here, and Tasks.forException in failed(), give tasks that are already
        // complete, so listeners run at once without the network round trip that the real
        // service's tasks wait on.
        return Tasks.forResult(new AuthResult() {});
    }

    private JSONObject account(String key) {
        String json = store.getString(key, null);
        if (json == null) return null;
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    private static <T> Task<T> failed(String code, String message) {
        return Tasks.forException(new FirebaseAuthException(code, message));
    }

    private static String normalise(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    private static boolean isWellFormed(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private String randomId(int length) {
        StringBuilder id = new StringBuilder(length);
        for (int i = 0; i < length; i++) id.append(ID_CHARS[random.nextInt(ID_CHARS.length)]);
        return id.toString();
    }

    private static String hash(String salt, String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new Application (each Robolectric test has one) gets a fresh view of its own files. */
    private boolean isStale() {
        return context != application();
    }

    @SuppressLint("PrivateApi")
    static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("FirebaseAuth needs a running application", e);
        }
    }
}
