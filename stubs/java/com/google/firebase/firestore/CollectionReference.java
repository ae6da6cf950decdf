// Stand-in for Firebase Firestore's CollectionReference: a collection of the in-memory store, for
// running the app without Google's service.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** A collection: a query over all its documents, and the way to its documents. */
public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path);
    }

    /** A reference to a new document with a random 20-character id. Nothing is written yet. */
    public DocumentReference document() {
        return document(FirebaseFirestore.newId());
    }

    public DocumentReference document(String id) {
        return new DocumentReference(mFirestore, mPath + "/" + FirebaseFirestore.trimSlashes(id));
    }

    /** Writes the object as a new document with a random id. */
    public Task<DocumentReference> add(Object object) {
        DocumentReference reference = document();
        Task<Void> written = reference.set(object);
        // set() completes at once, so its outcome can be read here.
        return written.isSuccessful()
                ? Tasks.forResult(reference)
                : Tasks.<DocumentReference>forException(written.getException());
    }
}
