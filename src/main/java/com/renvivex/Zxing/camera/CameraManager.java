package com.renvivex.Zxing.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.renvivex.Zxing.focus.AutoFocusCallbackHandler;

import java.io.IOException;

/**
 * Owns the camera: opens it on the preview surface, turns the preview with the display and hands
 * single preview frames and focus results to the handlers that ask for them.
 */
public final class CameraManager implements Camera.PreviewCallback {

    private static CameraManager cameraManager;

    private final AutoFocusCallbackHandler autoFocusCallback = new AutoFocusCallbackHandler();
    private Camera camera;
    private boolean previewing;
    private int displayRotation;
    private int previewWidth;
    private int previewHeight;
    private Handler previewHandler;
    private int previewMessage;

    /** Creates the single instance on first use; later calls only update the rotation. */
    public static void init(Context context, int rotation) {
        if (cameraManager == null) {
            cameraManager = new CameraManager();
        }
        cameraManager.setDisplayRotation(rotation);
    }

    public static CameraManager get() {
        return cameraManager;
    }

    /** Takes a Surface.ROTATION_* value and turns the preview to match. */
    public void setDisplayRotation(int rotation) {
        displayRotation = rotation;
        if (camera != null) {
            camera.setDisplayOrientation(getDisplayOrientation());
        }
    }

    /** Degrees the preview is turned clockwise; the back camera's sensor is mounted at 90. */
    public int getDisplayOrientation() {
        int degrees = displayRotation == Surface.ROTATION_90 ? 90
                : displayRotation == Surface.ROTATION_180 ? 180
                : displayRotation == Surface.ROTATION_270 ? 270 : 0;
        return (90 - degrees + 360) % 360;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    /** Opens the camera (once) and shows its preview on the holder's surface. */
    public void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("No camera");
            }
        }
        camera.setPreviewDisplay(holder);
        camera.setDisplayOrientation(getDisplayOrientation());
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
    }

    public void closeDriver() {
        if (camera != null) {
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** Closes the camera and drops the instance; the next init makes a new one. */
    public void release() {
        closeDriver();
        if (cameraManager == this) {
            cameraManager = null;
        }
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(null);
            camera.cancelAutoFocus();
            camera.stopPreview();
            previewHandler = null;
            autoFocusCallback.setHandler(null, 0);
            previewing = false;
        }
    }

    /** The next preview frame goes to handler as message what, arg1/arg2 width/height, obj the NV21 bytes. */
    public void requestPreviewFrame(Handler handler, int message) {
        if (camera != null && previewing) {
            previewHandler = handler;
            previewMessage = message;
            camera.setOneShotPreviewCallback(this);
        }
    }

    /** Focuses once; the result reaches handler through AutoFocusCallbackHandler. */
    public void requestAutoFocus(Handler handler, int message) {
        if (camera != null && previewing) {
            autoFocusCallback.setHandler(handler, message);
            camera.autoFocus(autoFocusCallback);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Handler handler = previewHandler;
        previewHandler = null;
        if (handler != null) {
            handler.obtainMessage(previewMessage, previewWidth, previewHeight, data).sendToTarget();
        }
    }
}
