// Stand-in for CameraView 1.x's Gesture: the touch gestures a camera view can map, for running
// the app without a camera.
package com.otaliastudios.cameraview;

/** Touch gestures on a CameraView, mapped to actions with CameraView.mapGesture. */
public enum Gesture {
    PINCH, TAP, LONG_TAP
}
