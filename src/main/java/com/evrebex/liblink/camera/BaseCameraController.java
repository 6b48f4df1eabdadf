package com.evrebex.liblink.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.evrebex.liblink.AppConfig;

import java.util.Collections;
import java.util.List;

/**
 * Drives the device camera for the camera screen: opens it, shows the preview on the screen's
 * surface, hands preview frames and photos to its {@link Listener}, focuses and sets the flash.
 * The video, photo and automatic modes each carry their focus mode and report label.
 */
public abstract class BaseCameraController implements SurfaceHolder.Callback,
        Camera.AutoFocusCallback, Camera.PictureCallback {

    /** Receives what the camera gives, on the thread that opened it. */
    public interface Listener {
        void onPreviewFrame(byte[] data, int width, int height);

        void onPictureTaken(byte[] jpeg);

        void onCameraClosed();
    }

    private final int displayRotation;
    protected int mode;
    protected final CameraMode videoMode = new CameraMode("camera_video",
            Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
    protected final CameraMode photoMode = new CameraMode("camera_photo",
            Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    protected final CameraMode automaticMode = new CameraMode("camera_auto",
            Camera.Parameters.FOCUS_MODE_AUTO);
    protected CameraMode activeMode = videoMode;
    protected CameraWrapper camera;
    protected SurfaceHolder holder;
    protected final Camera.PreviewCallback callback = (data, device) -> onFrame(data);
    private Listener listener;
    private boolean flashOn;
    private boolean capturing;

    /** displayRotation is the display's Surface.ROTATION_* value, which the preview turns against. */
    public BaseCameraController(Context context, int displayRotation) {
        this.displayRotation = displayRotation;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    /** Opens the camera; the preview starts once the surface exists (at once if it does). */
    public synchronized void open() {
        if (camera == null) {
            camera = CameraWrapper.open(displayRotation);
        }
        if (camera != null && holder != null) {
            surfaceCreated(holder);
        }
    }

    /** Switches to mode and (re)starts the preview when the camera and the surface are there. */
    public synchronized void startPreview(int mode) {
        this.mode = mode;
        capturing = false;
        boolean showing = camera != null && holder != null;
        if (showing) {
            camera.stopPreview();
        }
        applyMode();
        if (showing) {
            camera.startPreview();
        }
    }

    protected void applyMode() {
        setParameters(null);
    }

    protected void setVideoMode() {
        setParameters(videoMode.focusMode);
    }

    protected void setPhotoMode() {
        setParameters(photoMode.focusMode);
    }

    protected void setAutomaticMode() {
        setParameters(automaticMode.focusMode);
    }

    public void stop() {
        releaseCamera();
    }

    /** Focuses on the screen point (x, y). */
    public void focusAt(float x, float y) {
        if (camera == null || holder == null || capturing) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getMaxNumFocusAreas() > 0) {
            int cx = (int) (x * 2000 / AppConfig.screenWidth) - 1000;
            int cy = (int) (y * 2000 / AppConfig.screenHeight) - 1000;
            Rect area = new Rect(clamp(cx - 100), clamp(cy - 100), clamp(cx + 100), clamp(cy + 100));
            parameters.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
            camera.setParameters(parameters);
        }
        camera.autoFocus(this);
    }

    /** True in the mode whose preview frames are the product (no photos are taken there). */
    protected abstract boolean isPreviewMode();

    /** Called once the device camera is let go; tells the listener. */
    protected void releaseCamera() {
        capturing = false;
        flashOn = false;
        listener.onCameraClosed();
    }

    /** Takes a photo after focusing; nothing in the preview mode or while a photo is under way. */
    public synchronized void prepareCapture() {
        if (camera == null || holder == null || isPreviewMode() || capturing) {
            return;
        }
        capturing = true;
        camera.autoFocus(this);
    }

    @Override
    public synchronized void onAutoFocus(boolean success, Camera device) {
        if (capturing && camera != null) {
            camera.takePicture(this);
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera device) {
        listener.onPictureTaken(data);
    }

    /** The device's orientation in quarter turns, which the photo is turned by. */
    public synchronized void setRotation(int orientation) {
        if (camera != null) {
            camera.setRotation(orientation);
        }
    }

    public CameraMode getCurrentCamera() {
        return activeMode;
    }

    public synchronized void setFlashOn(boolean on) {
        flashOn = on;
        setParameters(null);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public synchronized void surfaceDestroyed(SurfaceHolder holder) {
        this.holder = null;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    private void onFrame(byte[] data) {
        CameraWrapper current = camera;
        if (current != null) {
            listener.onPreviewFrame(data, current.width, current.height);
        }
    }

    /** Sets the focus mode (when given) and the flash, each only where the camera supports it. */
    private void setParameters(String focusMode) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (focusMode != null && supports(parameters.getSupportedFocusModes(), focusMode)) {
            parameters.setFocusMode(focusMode);
        }
        String flash = flashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        if (supports(parameters.getSupportedFlashModes(), flash)) {
            parameters.setFlashMode(flash);
        }
        camera.setParameters(parameters);
    }

    private static boolean supports(List<String> values, String value) {
        return values != null && values.contains(value);
    }

    private static int clamp(int value) {
        return Math.max(-1000, Math.min(1000, value));
    }
}
