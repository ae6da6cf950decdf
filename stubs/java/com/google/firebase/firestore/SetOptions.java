// Stand-in for Firebase Firestore's SetOptions: set() with merge on the in-memory store, for
// running the app without Google's service.
package com.google.firebase.firestore;

/** How set() writes: SetOptions.merge() keeps the fields the object does not carry. */
public final class SetOptions {
    private static final SetOptions MERGE = new SetOptions(true);

    final boolean mMerge;

    private SetOptions(boolean merge) {
        mMerge = merge;
    }

    public static SetOptions merge() {
        return MERGE;
    }
}
