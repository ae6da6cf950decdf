// Stand-in for Firebase Firestore's DocumentSnapshot: a copy of one document of the in-memory
// store, for running the app without Google's service.
package com.google.firebase.firestore;

import com.google.gson.JsonObject;

/** A document as it was when read; mData is null when there was no document. */
public class DocumentSnapshot {
    private final String mId;
    final JsonObject mData;

    DocumentSnapshot(String id, JsonObject data) {
        mId = id;
        mData = data;
    }

    public String getId() {
        return mId;
    }

    public boolean exists() {
        return mData != null;
    }

    /** The document as a new object of the class (fields by name), or null when it does not exist. */
    public <T> T toObject(Class<T> valueType) {
        return mData == null ? null : FirebaseFirestore.GSON.fromJson(mData, valueType);
    }
}
