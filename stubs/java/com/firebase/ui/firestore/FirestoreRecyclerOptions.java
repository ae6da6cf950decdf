// Stand-in for FirebaseUI's FirestoreRecyclerOptions: what the Firestore list adapter shows, for
// running the app without Google's service.
package com.firebase.ui.firestore;

import com.google.firebase.firestore.Query;

/** The query a FirestoreRecyclerAdapter lists and the class each document becomes. */
public class FirestoreRecyclerOptions<T> {
    final Query mQuery;
    final Class<T> mModelClass;

    private FirestoreRecyclerOptions(Query query, Class<T> modelClass) {
        mQuery = query;
        mModelClass = modelClass;
    }

    /** Builds the options: new Builder<T>().setQuery(query, T.class).build(). */
    public static class Builder<T> {
        private Query mQuery;
        private Class<T> mModelClass;

        public Builder<T> setQuery(Query query, Class<T> modelClass) {
            mQuery = query;
            mModelClass = modelClass;
            return this;
        }

        public FirestoreRecyclerOptions<T> build() {
            if (mQuery == null) {
                throw new IllegalStateException("No query: call setQuery() first");
            }
            return new FirestoreRecyclerOptions<>(mQuery, mModelClass);
        }
    }
}
