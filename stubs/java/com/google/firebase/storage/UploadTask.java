// Stand-in for Firebase Storage's UploadTask: the outcome of a copy into the app's own storage
// folder, for running the app without Google's service.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * An upload, finished when made (the copy is done by putFile). Its listeners run on the main
 * thread, as with Firebase: every call goes to a completed Task.
 */
public class UploadTask {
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

    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        mTask.addOnSuccessListener(listener);
        return this;
    }

    public UploadTask addOnFailureListener(OnFailureListener listener) {
        mTask.addOnFailureListener(listener);
        return this;
    }
}
