// Stand-in for Firebase Authentication's AuthResult: the outcome of the local sign-in, for
// running the app without Google's service.
package com.google.firebase.auth;

/** What a successful sign-in gives: the signed-in user. */
public class AuthResult {
    private final FirebaseUser mUser;

    AuthResult(FirebaseUser user) {
        mUser = user;
    }

    public FirebaseUser getUser() {
        return mUser;
    }
}
