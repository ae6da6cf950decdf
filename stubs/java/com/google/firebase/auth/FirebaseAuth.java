// Stand-in for Firebase Authentication's FirebaseAuth: a local email sign-in, for running the
// app without Google's service.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * Signs in any well-formed address with a non-empty password. The uid is a name-based UUID of
 * the lowercased address, so the same address always gets the same uid. The signed-in user is
 * kept in the app's SharedPreferences, so it stays signed in when the process restarts.
 *
 * One instance lives per Application (a new process or a new Robolectric test starts afresh).
 */
public class FirebaseAuth {
    private static final String PREFS = "firebase_auth_stand_in";
    private static final String KEY_EMAIL = "email";
    private static FirebaseAuth sInstance;

    private final Application mApplication;
    private FirebaseUser mCurrentUser;

    private FirebaseAuth(Application application) {
        mApplication = application;
        String email = application == null ? null : prefs().getString(KEY_EMAIL, null);
        mCurrentUser = email == null ? null : userFor(email);
    }

    /** The sign-in of the current Application. */
    public static synchronized FirebaseAuth getInstance() {
        Application application = ActivityThread.currentApplication();
        if (sInstance == null || sInstance.mApplication != application) {
            sInstance = new FirebaseAuth(application);
        }
        return sInstance;
    }

    /** The signed-in user, or null. */
    public FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    public void signOut() {
        mCurrentUser = null;
        if (mApplication != null) {
            prefs().edit().remove(KEY_EMAIL).apply();
        }
    }

    /** Fails, with a message, for a malformed address or an empty password. */
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String address = email == null ? "" : email.trim();
        if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            return Tasks.forException(new IllegalArgumentException(
                    "The email address is badly formatted."));
        }
        if (password == null || password.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("The password is empty."));
        }
        mCurrentUser = userFor(address);
        if (mApplication != null) {
            prefs().edit().putString(KEY_EMAIL, address).apply();
        }
        return Tasks.forResult(new AuthResult(mCurrentUser));
    }

    private static FirebaseUser userFor(String email) {
        String key = email.toLowerCase(Locale.ROOT);
        UUID uid = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
        return new FirebaseUser(uid.toString(), email);
    }

    private SharedPreferences prefs() {
        return mApplication.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
