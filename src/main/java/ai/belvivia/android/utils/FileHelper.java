package ai.belvivia.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Reads picked images and shrinks them before they are saved for upload.
 */
public class FileHelper {
    private static final int MAX_IMAGE_SIDE = 1024;

    /**
     * Reads every byte behind uri through the content resolver.
     */
    public static byte[] getByteArrayFromFile(Context context, Uri uri) throws IOException {
        InputStream is = context.getContentResolver().openInputStream(uri);
        if (is == null) {
            throw new IOException("Cannot open " + uri);
        }
        try {
            return IOUtils.toByteArray(is);
        } finally {
            is.close();
        }
    }

    /**
     * Scales the image so its longest side is at most 1024 pixels and re-encodes it as JPEG. Bytes
     * that do not decode as an image are returned unchanged.
     */
    public static byte[] reduceImageForUpload(byte[] imageBytes) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        if (bitmap == null) {
            return imageBytes;
        }
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest > MAX_IMAGE_SIDE) {
            float scale = (float) MAX_IMAGE_SIDE / longest;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
