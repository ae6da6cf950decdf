// Stand-in for Firebase Storage's StorageReference: a path in the app's own storage folder, for
// running the app without Google's service.
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A slash-separated path in the storage, "" for the root. */
public class StorageReference {
    private final FirebaseStorage mStorage;
    private final String mPath;

    StorageReference(FirebaseStorage storage, String path) {
        mStorage = storage;
        mPath = path;
    }

    /** The reference at path below this one; path may hold several segments. */
    public StorageReference child(String path) {
        String child = path.replaceAll("^/+|/+$", "").replaceAll("/{2,}", "/");
        return new StorageReference(mStorage, mPath.isEmpty() ? child : mPath + "/" + child);
    }

    /**
     * Copies the file behind uri (content:// or file://, read through the app's ContentResolver)
     * to this path. The task fails when the file can't be read or the path is the root or leads
     * out of the storage folder.
     */
    public UploadTask putFile(Uri uri) {
        try {
            File target = new File(mStorage.mRoot, mPath);
            if (mPath.isEmpty() || !target.getCanonicalPath()
                    .startsWith(mStorage.mRoot.getCanonicalPath() + File.separator)) {
                throw new IllegalArgumentException("Can't upload to \"" + mPath + "\"");
            }
            InputStream in = mStorage.mApplication.getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new FileNotFoundException("Can't read " + uri);
            }
            try {
                target.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return new UploadTask(new UploadTask.TaskSnapshot(Uri.fromFile(target)), null);
        } catch (IOException | RuntimeException e) {
            return new UploadTask(null, e);
        }
    }
}
