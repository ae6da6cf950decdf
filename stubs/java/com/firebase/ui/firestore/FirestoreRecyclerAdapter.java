// Stand-in for FirebaseUI's FirestoreRecyclerAdapter: a RecyclerView adapter over a live query of
// the in-memory Firestore stand-in, for running the app without Google's service.
package com.firebase.ui.firestore;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the documents of a query as objects of the model class. Between startListening() and
 * stopListening() it runs the query again after every write to the store and tells the
 * RecyclerView, so a new document shows as soon as it is written.
 */
public abstract class FirestoreRecyclerAdapter<T, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {
    private static final String TAG = "FirestoreRecyclerAdapter";

    private final FirestoreRecyclerOptions<T> mOptions;
    private final List<T> mItems = new ArrayList<>();
    private boolean mListening;

    private final Runnable mOnWrite = new Runnable() {
        @Override
        public void run() {
            load();
        }
    };

    public FirestoreRecyclerAdapter(FirestoreRecyclerOptions<T> options) {
        mOptions = options;
    }

    /** Binds the model of the row at position. */
    protected abstract void onBindViewHolder(VH holder, int position, T model);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        onBindViewHolder(holder, position, mItems.get(position));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /** Runs the query now and after every write, until stopListening(). */
    public void startListening() {
        if (!mListening) {
            mListening = true;
            mOptions.mQuery.getFirestore().addWriteListener(mOnWrite);
            load();
        }
    }

    /** Stops following the query and empties the list. */
    public void stopListening() {
        mListening = false;
        mOptions.mQuery.getFirestore().removeWriteListener(mOnWrite);
        mItems.clear();
        notifyDataSetChanged();
    }

    private void load() {
        mOptions.mQuery.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                // Results that arrive after stopListening() are dropped.
                if (!mListening) {
                    return;
                }
                if (!task.isSuccessful()) {
                    Log.e(TAG, "Query failed", task.getException());
                    return;
                }
                mItems.clear();
                for (DocumentSnapshot document : task.getResult()) {
                    mItems.add(document.toObject(mOptions.mModelClass));
                }
                notifyDataSetChanged();
                onDataChanged();
            }
        });
    }

    /** Called after each query result has been shown, an empty one too. */
    public void onDataChanged() {
    }
}
