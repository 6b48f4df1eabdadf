/*
 * Camera controller that adds three numbered modes to the base controller, starting in mode 2.
 * applyMode runs the base step and then the setup for the current mode. surfaceCreated keeps the
 * holder and, if a camera is already open, configures it as back-facing, attaches the surface and
 * starts preview in the current mode. If any of that throws a runtime exception, the camera is
 * released.
 */
package com.evrebex.link.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.evrebex.liblink.camera.BaseCameraController;

public class CameraController extends BaseCameraController {


    public CameraController(Context context, int defaultCameraId) {
        super(context, defaultCameraId);

        mode = 2;
    }

    @Override
    protected void applyMode() {
        super.applyMode();
        // Modes other than 2, 3 and 4 get no setup here, and this method leaves activeMode
        // unchanged for them.
        switch (mode) {
            case 2:
                setVideoMode();
                activeMode = videoMode;
                break;
            case 3:
                setPhotoMode();
                activeMode = photoMode;
                break;
            case 4:
                setAutomaticMode();
                activeMode = automaticMode;
                break;
            default:
                break;
        }
    }

    @Override
    public void stop() {
        synchronized (this) {
            // With no camera open, only the local release runs and the base stop is skipped. The
            // check runs under the lock, but super.stop() runs outside it.
            if (camera == null) {
                releaseCamera();
                return;
            }
        }
        super.stop();
    }

    @Override
    public synchronized void surfaceCreated(SurfaceHolder holder) {
        this.holder = holder;
        if (camera != null) {
            try {
                camera.configure(Camera.CameraInfo.CAMERA_FACING_BACK, callback);
                camera.setPreviewDisplay(this.holder);
                startPreview(mode);
            } catch (RuntimeException e) {
                e.printStackTrace();
                releaseCamera();
            }
        }
    }

    @Override
    public synchronized void focusAt(float x, float y) {
        super.focusAt(x, y);
    }


    @Override
    protected boolean isPreviewMode() {
        return mode == 2;
    }

    @Override
    protected synchronized void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.releaseCamera();
    }

}
