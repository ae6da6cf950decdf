// Stand-in for CameraView 1.x's GestureAction: what a mapped gesture does, for running the app
// without a camera.
package com.otaliastudios.cameraview;

/** What a gesture does on a CameraView. */
public enum GestureAction {
    ZOOM, FOCUS_WITH_MARKER, CAPTURE
}
