// Stand-in for Firebase Storage's FirebaseStorage: file storage in a folder of the app's own,
// for running the app without Google's service.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.app.Application;

import java.io.File;

/**
 * Stores uploads under the app's files dir, in "storage/<reference path>".
 *
 * One instance lives per Application (a new process or a new Robolectric test gets its own; the
 * files stay where the app's files stay).
 */
public class FirebaseStorage {
    private static FirebaseStorage sInstance;

    final Application mApplication;
    final File mRoot;

    private FirebaseStorage(Application application) {
        mApplication = application;
        mRoot = new File(application.getFilesDir(), "storage");
    }

    /** The storage of the current Application. */
    public static synchronized FirebaseStorage getInstance() {
        Application application = ActivityThread.currentApplication();
        if (sInstance == null || sInstance.mApplication != application) {
            sInstance = new FirebaseStorage(application);
        }
        return sInstance;
    }

    /** The root of the storage. */
    public StorageReference getReference() {
        return new StorageReference(this, "");
    }
}
