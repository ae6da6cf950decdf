// Stand-in for CameraView 1.x's CameraUtils: decodes a picture, for running the app without a
// camera.
package com.otaliastudios.cameraview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

/** Picture helpers. */
public class CameraUtils {

    /** Receives a decoded picture on the main thread. */
    public interface BitmapCallback {
        void onBitmapReady(Bitmap bitmap);
    }

    /** Decodes JPEG bytes and hands the bitmap (null if they aren't an image) to the callback. */
    public static void decodeBitmap(byte[] source, final BitmapCallback callback) {
        final Bitmap bitmap = BitmapFactory.decodeByteArray(source, 0, source.length);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onBitmapReady(bitmap);
            }
        });
    }
}
