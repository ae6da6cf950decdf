// Stand-in for CameraView 1.x's CameraListener: the camera's callbacks, for running the app
// without a camera.
package com.otaliastudios.cameraview;

/** Callbacks of a CameraView, run on the main thread; override the ones needed. */
public abstract class CameraListener {

    /** A picture taken by capturePicture(), as JPEG bytes. */
    public void onPictureTaken(byte[] jpeg) {
    }
}
