// Stand-in for Firebase Firestore's DocumentReference: a document of the in-memory store, for
// running the app without Google's service.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * A document path. Every write happens at once; the returned task is already complete, and its
 * listeners run on the main thread as with Firestore.
 */
public class DocumentReference {
    private final FirebaseFirestore mFirestore;
    private final String mPath;

    DocumentReference(FirebaseFirestore firestore, String path) {
        mFirestore = firestore;
        mPath = path;
    }

    public String getId() {
        return mPath.substring(mPath.lastIndexOf('/') + 1);
    }

    /** A sub-collection of this document, e.g. Feed/<id>/Comments. */
    public CollectionReference collection(String path) {
        return new CollectionReference(mFirestore, mPath + "/" + FirebaseFirestore.trimSlashes(path));
    }

    /** Replaces the document with the object's fields. */
    public Task<Void> set(Object object) {
        return write(object, false);
    }

    /**
     * With SetOptions.merge(), writes only the fields the object carries (non-null) and keeps the
     * others; the document is made if missing.
     */
    public Task<Void> set(Object object, SetOptions options) {
        return write(object, options.mMerge);
    }

    private Task<Void> write(Object object, boolean merge) {
        try {
            mFirestore.write(mPath, FirebaseFirestore.toDocument(object), merge, false);
            return Tasks.forResult(null);
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * Sets single fields: update(field, value, field2, value2, ...). Fails when the document
     * does not exist.
     */
    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        try {
            if (moreFieldsAndValues.length % 2 != 0) {
                throw new IllegalArgumentException("A field without a value in update()");
            }
            // The lock keeps other writes out between reading an increment's base and writing.
            synchronized (mFirestore) {
                JsonObject current = mFirestore.read(mPath);
                JsonObject fields = new JsonObject();
                fields.add(field, toValue(current, field, value));
                for (int i = 0; i < moreFieldsAndValues.length; i += 2) {
                    fields.add((String) moreFieldsAndValues[i],
                            toValue(current, (String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]));
                }
                mFirestore.write(mPath, fields, true, true);
            }
            return Tasks.forResult(null);
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    /** The stored form of value; FieldValue.increment adds to the number the document holds. */
    private static JsonElement toValue(JsonObject current, String field, Object value) {
        if (!(value instanceof FieldValue)) {
            return FirebaseFirestore.GSON.toJsonTree(value);
        }
        JsonElement old = current == null ? null : current.get(field);
        long base = old == null || old.isJsonNull() ? 0 : old.getAsLong();
        return new JsonPrimitive(base + ((FieldValue) value).mIncrement);
    }

    /** Deletes the document (its sub-collections stay, as in Firestore). */
    public Task<Void> delete() {
        mFirestore.write(mPath, null, false, false);
        return Tasks.forResult(null);
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(getId(), mFirestore.read(mPath)));
    }
}
