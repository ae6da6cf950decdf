// Stand-in for CameraView 1.x's CameraView: a camera preview with no camera behind it, for
// running the app without a camera device.
package com.otaliastudios.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * A dark view standing for the preview. While started, capturePicture() hands every listener a
 * JPEG on the main thread: the bytes of the file named by the system property "camera.picture"
 * when it is set, else a plain 640x480 frame of one colour. A long tap mapped to CAPTURE takes a
 * picture too; zoom and focus have no lens to move.
 */
public class CameraView extends FrameLayout {
    /** The system property naming a JPEG file to use as every picture. */
    private static final String PICTURE_PROPERTY = "camera.picture";
    private static final String TAG = "CameraView";
    private static final int FRAME_COLOR = 0xFF9C7B62;

    private final Map<Gesture, GestureAction> mGestures = new EnumMap<>(Gesture.class);
    private final List<CameraListener> mListeners = new ArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mStarted;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (mGestures.get(Gesture.LONG_TAP) == GestureAction.CAPTURE) {
                    capturePicture();
                    return true;
                }
                return false;
            }
        });
    }

    public void mapGesture(Gesture gesture, GestureAction action) {
        mGestures.put(gesture, action);
    }

    public void addCameraListener(CameraListener listener) {
        mListeners.add(listener);
    }

    /** Opens the camera; pictures can be taken until stop(). */
    public void start() {
        mStarted = true;
    }

    public void stop() {
        mStarted = false;
    }

    /** Closes the camera and forgets the listeners. */
    public void destroy() {
        stop();
        mListeners.clear();
    }

    /** Takes a picture if the camera is started; the listeners get it on the main thread. */
    public void capturePicture() {
        if (!mStarted) {
            Log.w(TAG, "capturePicture() while the camera is stopped");
            return;
        }
        final byte[] jpeg = takePicture();
        final List<CameraListener> listeners = new ArrayList<>(mListeners);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CameraListener listener : listeners) {
                    listener.onPictureTaken(jpeg);
                }
            }
        });
    }

    private static byte[] takePicture() {
        String path = System.getProperty(PICTURE_PROPERTY);
        if (path != null && !path.isEmpty()) {
            try {
                return Files.readAllBytes(new File(path).toPath());
            } catch (IOException e) {
                Log.e(TAG, "Can't read " + PICTURE_PROPERTY + " " + path + ", using a plain frame", e);
            }
        }
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        frame.eraseColor(FRAME_COLOR);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        frame.recycle();
        return jpeg.toByteArray();
    }
}
