// Stand-in for Firebase Firestore's FieldValue: a value that update() works out from the stored
// document, for running the app without Google's service.
package com.google.firebase.firestore;

/** A value worked out when update() writes it. */
public class FieldValue {
    final long mIncrement;

    private FieldValue(long increment) {
        mIncrement = increment;
    }

    /** Adds n to the stored number (a missing field counts as 0) at the time of the write. */
    public static FieldValue increment(long n) {
        return new FieldValue(n);
    }
}
