package com.evrebex.liblink.camera;

import android.view.View;

import com.evrebex.liblink.listener.RotationListener;

/**
 * Turns the camera screen's controls with the device. Turns of the preview also reach the
 * listener, shifted by the offset between the controls and the shown picture.
 */
public class RotateController {

    private final RotationListener listener;
    private final View[] views;
    private int offset;

    public RotateController(RotationListener listener, View... views) {
        this.listener = listener;
        this.views = views;
    }

    public void setOffsetRotation(int offset) {
        this.offset = offset;
    }

    /** Turns the controls to degrees while the preview runs and tells the listener. */
    public void rotatePreviewTo(int degrees) {
        rotateTo(degrees);
        listener.onRotationChanged(degrees + offset);
    }

    public void rotateTo(int degrees) {
        for (View view : views) {
            view.setRotation(degrees);
        }
    }
}
