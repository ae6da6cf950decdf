/*
 * Saves an image from a URL into the public Pictures folder, off the main thread. doInBackground
 * fetches the file through Glide's download cache. It then copies the file into Pictures/<app
 * name>/Swap under a name stamped with the current time. onPostExecute gives the result to the
 * media scanner so the photo shows up in the gallery. A null result means the save failed, and
 * then nothing is scanned.
 */
package ai.belvivia.android.utils;

import ai.belvivia.android.R;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class FileDownloadTask extends AsyncTask<String, Void, File> {
    private Context context;

    public FileDownloadTask(Context context) {
        this.context = context;
    }

    @Override
    protected File doInBackground(String... strings) {
        // Only the first argument is used, so the task must be started with at least one URL.
        String url = strings[0];

        File source;
        File destination;
        try {
            // downloadOnly at SIZE_ORIGINAL keeps the full-size image file in Glide's cache and
            // does not decode it to a bitmap.
            FutureTarget<File> future = Glide.with(context)
                    .load(url)
                    .downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);

            // This blocks the worker thread until the download finishes. Failures surface as
            // exceptions, which the outer catch turns into a null result.
            source = future.get();

            Date dateNow = new Date();
            // The pattern gives names such as IMG_<8-digit date>_<6-digit time>.jpg. Two saves in
            // the same second therefore get the same name, and the second overwrites the first.
            SimpleDateFormat sdFormat = new SimpleDateFormat("yyyyMMdd_HHmmss",
                    Locale.getDefault());
            String timeStamp = sdFormat.format(dateNow);

            String path = getOutputMediaFolderPath("Swap") + File.separator;
            destination = new File(path + "IMG_" + timeStamp + ".jpg");

            InputStream is = null;
            OutputStream os = null;
            try {
                is = new FileInputStream(source);
                os = new FileOutputStream(destination);

                IOUtils.copy(is, os);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(context, "exception : " + e.getMessage(),
                        Toast.LENGTH_LONG).show();
            } finally {
                // Closing in finally releases both streams even when the copy throws. closeQuietly
                // ignores streams that are still null.
                IOUtils.closeQuietly(os);
                IOUtils.closeQuietly(is);
            }

            // FileProvider.getUriForFile throws IllegalArgumentException for a file outside the
            // provider's configured paths. The outer catch then makes the task return null.
            ImageFileProvider.getUriForFile(context,
                    "ai.belvivia.android.provider", destination);

            return destination;
        } catch (Exception e) {
            destination = null;
            Log.w("SHARE", "Sharing " + url + " failed", e);
        }

        return destination;
    }

    @Override
    protected void onPostExecute(File file) {
        // Runs on the main thread; the media scanner takes only file URIs.
        if (file != null) {
            Uri mImageUri = Uri.fromFile(file);
            addPhotoToGallery(mImageUri);
        }
    }

    private boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();

        return state.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Builds Pictures/<app name>/<subfolder>, making missing folders as it goes. "Swap" maps to
     * the Swap subfolder, and any other value maps to Media. Returns null if storage is not
     * mounted or a folder cannot be made.
     */
    private String getOutputMediaFolderPath(String location) {
        if (isExternalStorageAvailable()) {
            File rootMediaStorageDir = new File(
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), context.getString(R.string.app_name));
            if (!rootMediaStorageDir.exists()) {
                if (!rootMediaStorageDir.mkdirs()) {
                    Toast.makeText(context, "Failed to make root directory", Toast.LENGTH_SHORT)
                            .show();
                    return null;
                }
            }

            File mediaStorageDir;
            switch (location) {
                case "Swap":
                    mediaStorageDir = new File(rootMediaStorageDir, "Swap");
                    if (!mediaStorageDir.exists()) {
                        if (!mediaStorageDir.mkdirs()) {
                            Toast.makeText(context, "Failed to make NewLook directory",
                                    Toast.LENGTH_SHORT).show();
                            return null;
                        }
                    }
                    return mediaStorageDir.getAbsolutePath();
                default:
                    mediaStorageDir = new File(rootMediaStorageDir, "Media");
                    if (!mediaStorageDir.exists()) {
                        if (!mediaStorageDir.mkdirs()) {
                            Toast.makeText(context, "Failed to make Media directory",
                                    Toast.LENGTH_SHORT).show();
                            return null;
                        }
                    }
                    return mediaStorageDir.getAbsolutePath();
            }

        } else {
            return null;
        }
    }

    /**
     * Asks the media scanner to index the file so it appears in gallery apps, then shows the saved
     * path.
     */
    private void addPhotoToGallery(Uri imageUri) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(imageUri);
        context.sendBroadcast(mediaScanIntent);
        Toast.makeText(context, "Saved to " + imageUri.getPath(), Toast.LENGTH_SHORT).show();
    }
}
