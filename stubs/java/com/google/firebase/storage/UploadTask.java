// Stand-in for Firebase Storage's UploadTask: the outcome of a copy into the app's own storage
// folder, for running the app without Google's service.
package com.google.firebase.storage;

import android.app.Activity;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.Executor;

/**
 * An upload, finished when made (the copy is done by putFile). Its listeners run on the main
 * thread, as with Firebase: every call goes to a completed Task.
 */
public class UploadTask extends Task<UploadTask.TaskSnapshot> {
    private final Task<TaskSnapshot> mTask;

    UploadTask(TaskSnapshot snapshot, Exception failure) {
        mTask = failure == null ? Tasks.forResult(snapshot) : Tasks.<TaskSnapshot>forException(failure);
    }

    /** What a finished upload tells: where the stored copy can be read. */
    public static class TaskSnapshot {
        private final Uri mDownloadUrl;

        TaskSnapshot(Uri downloadUrl) {
            mDownloadUrl = downloadUrl;
        }

        /** A file:// Uri of the stored copy. */
        public Uri getDownloadUrl() {
            return mDownloadUrl;
        }
    }

    @Override
    public boolean isComplete() {
        return mTask.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return mTask.isSuccessful();
    }

    @Override
    public boolean isCanceled() {
        return mTask.isCanceled();
    }

    @Override
    public TaskSnapshot getResult() {
        return mTask.getResult();
    }

    @Override
    public <X extends Throwable> TaskSnapshot getResult(@NonNull Class<X> type) throws X {
        return mTask.getResult(type);
    }

    @Override
    public Exception getException() {
        return mTask.getException();
    }

    @Override
    public UploadTask addOnSuccessListener(@NonNull OnSuccessListener<? super TaskSnapshot> l) {
        mTask.addOnSuccessListener(l);
        return this;
    }

    @Override
    public UploadTask addOnSuccessListener(@NonNull Executor executor,
                                           @NonNull OnSuccessListener<? super TaskSnapshot> l) {
        mTask.addOnSuccessListener(executor, l);
        return this;
    }

    @Override
    public UploadTask addOnSuccessListener(@NonNull Activity activity,
                                           @NonNull OnSuccessListener<? super TaskSnapshot> l) {
        mTask.addOnSuccessListener(activity, l);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(@NonNull OnFailureListener l) {
        mTask.addOnFailureListener(l);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(@NonNull Executor executor,
                                           @NonNull OnFailureListener l) {
        mTask.addOnFailureListener(executor, l);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(@NonNull Activity activity,
                                           @NonNull OnFailureListener l) {
        mTask.addOnFailureListener(activity, l);
        return this;
    }
}
