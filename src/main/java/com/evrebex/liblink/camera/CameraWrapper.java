package com.evrebex.liblink.camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.evrebex.liblink.util.AppLog;

import java.io.IOException;

/**
 * One opened device camera as the controller uses it, with its preview size and the angle the
 * sensor is mounted at.
 */
public class CameraWrapper {

    private static final String TAG = "CameraWrapper";

    public final Camera device;
    private final int displayRotation;
    private int sensorOrientation = 90;
    int width;
    int height;

    private CameraWrapper(Camera device, int displayRotation) {
        this.device = device;
        this.displayRotation = displayRotation;
    }

    /** Opens the first back camera; null when there is none or it is in use. */
    static CameraWrapper open(int displayRotation) {
        try {
            Camera camera = Camera.open();
            return camera == null ? null : new CameraWrapper(camera, displayRotation);
        } catch (RuntimeException e) {
            AppLog.log(TAG, "camera not opened: " + e);
            return null;
        }
    }

    /** Sets NV21 preview frames for the callback and turns the preview upright on the display. */
    public void configure(int facing, Camera.PreviewCallback callback) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                sensorOrientation = info.orientation;
                break;
            }
        }
        Camera.Parameters parameters = device.getParameters();
        parameters.setPreviewFormat(ImageFormat.NV21);
        device.setParameters(parameters);
        width = parameters.getPreviewSize().width;
        height = parameters.getPreviewSize().height;
        device.setDisplayOrientation((sensorOrientation - displayRotation * 90 + 360) % 360);
        device.setPreviewCallback(callback);
    }

    public void setPreviewDisplay(SurfaceHolder holder) {
        try {
            device.setPreviewDisplay(holder);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void setPreviewCallback(Camera.PreviewCallback callback) {
        device.setPreviewCallback(callback);
    }

    public Camera.Parameters getParameters() {
        return device.getParameters();
    }

    public void setParameters(Camera.Parameters parameters) {
        device.setParameters(parameters);
    }

    /** Turns the photo for a device held orientation quarter turns clockwise from upright. */
    public void setRotation(int orientation) {
        Camera.Parameters parameters = device.getParameters();
        parameters.setRotation((sensorOrientation + orientation * 90) % 360);
        device.setParameters(parameters);
    }

    public void startPreview() {
        device.startPreview();
    }

    public void stopPreview() {
        device.stopPreview();
    }

    public void autoFocus(Camera.AutoFocusCallback callback) {
        device.autoFocus(callback);
    }

    public void takePicture(Camera.PictureCallback jpeg) {
        device.takePicture(null, null, jpeg);
    }

    public void release() {
        device.release();
    }
}
