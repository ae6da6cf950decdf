/*
 * Shares a remote image through the system share sheet. doInBackground fetches the image through
 * Glide's download cache. It copies the image to the fixed path Pictures/<app
 * name>/Swap/IMG_SHARE.jpg. onPostExecute turns that file into a content URI through
 * ImageFileProvider and opens a chooser with the image and a promotional text. On any failure the
 * result is null and no chooser opens.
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

import org.apache.commons.io.IOUtils;

public class FileShareTask extends AsyncTask<String, Void, File> {
    private Context context;

    public FileShareTask(Context context) {
        this.context = context;
    }

    @Override
    protected File doInBackground(String... strings) {
        // Only the first URL is read.
        String url = strings[0];

        File source;
        File destination;
        try {
            FutureTarget<File> future = Glide.with(context)
                    .load(url)
                    .downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);

            // Blocks until Glide has the full-size file cached; failures are caught below and give
            // a null result.
            source = future.get();

            String path = getOutputMediaFolderPath("Swap") + File.separator;
            // The fixed name means each share overwrites the previous copy; one file serves every
            // share.
            destination = new File(path + "IMG_SHARE" + ".jpg");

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
                // Both streams are closed whether or not the copy succeeded.
                IOUtils.closeQuietly(os);
                IOUtils.closeQuietly(is);
            }

            return destination;
        } catch (Exception e) {
            destination = null;
            Log.w("SHARE", "Sharing " + url + " failed", e);
        }

        return destination;
    }

    @Override
    protected void onPostExecute(File file) {
        if (file != null) {
            // A content URI from the provider lets the receiving app read the file. getUriForFile
            // throws IllegalArgumentException if the file lies outside the provider's configured
            // paths.
            Uri mImageUri = ImageFileProvider.getUriForFile(context,
                    "ai.belvivia.android.provider", file);
            share(mImageUri);
        }
    }

    private boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();

        return state.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Same folder logic as in FileDownloadTask: "Swap" or else Media under Pictures/<app name>,
     * and null when storage is not mounted or a folder cannot be made.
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

    private void share(Uri imageUri) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        final String text = "See how you look on various hairstyles with BelviVia!";
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_SUBJECT, "BelviVia");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        // The chooser lets the user pick the target app every time, instead of going to a
        // remembered default.
        context.startActivity(Intent.createChooser(intent, "Share image"));
    }
}
