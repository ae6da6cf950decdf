// Stand-in for Firebase Authentication's FirebaseUser: the signed-in account of the local
// sign-in, for running the app without Google's service.
package com.google.firebase.auth;

/** A signed-in account: its uid and the address it signed in with. */
public class FirebaseUser {
    private final String mUid;
    private final String mEmail;

    FirebaseUser(String uid, String email) {
        mUid = uid;
        mEmail = email;
    }

    public String getUid() {
        return mUid;
    }

    public String getEmail() {
        return mEmail;
    }
}
