/*
 * Camera screen built on BaseCameraActivity, with the mode held in cameraMode: 2 for video, 3 for
 * camera and 4 for automatic. onCreate inflates the layout, binds the views, sets up the camera
 * and then restores the mode. The mode is saved to preferences on destroy and read back on create,
 * unless RemoteControlBaseApplication.sIsBase is set. Mode switches and stepping run only when the
 * camera is ready and, except for video, when isCameraLocked is false. Taking a picture shows a
 * rotated waiting dialog, which CameraDismissListener clears. After the camera is released, the
 * surface is hidden and the camera restarts on the next onStart.
 */
package com.evrebex.link.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.evrebex.liblink.AppConfig;
import com.evrebex.liblink.RemoteControlBaseApplication;
import com.evrebex.liblink.activities.BaseCameraActivity;
import com.evrebex.liblink.camera.view.CameraSurfaceView;
import com.evrebex.liblink.dialog.WaitingDialog;
import com.evrebex.liblink.util.ChannelConfig;
import com.evrebex.liblink.util.EventReporter;
import com.evrebex.liblink.util.PrefsUtil;
import com.evrebex.liblink.view.ToastHelper;
import com.evrebex.liblink.view.camera.CropImageView;
import com.evrebex.liblink.view.camera.FlashToggleButton;
import com.evrebex.link.R;
import com.evrebex.link.camera.CameraController;
import com.evrebex.link.camera.view.CameraHolderView;

public class NewCameraActivity extends BaseCameraActivity {
    private CameraHolderView holderView;
    /**
     * Set by onCameraReleased and cleared after onStart restarts the camera, so each release
     * causes at most one restart.
     */
    private boolean pendingRestart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.link_newcamera_main);
        initViews();
        setupCamera();

        initCameraMode();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppConfig.initScreenSize(this);
    }

    @Override
    protected void onHandleMessage(Message msg) {
        switch (msg.what) {
            // Message 1 pushes captureState to the holder view and rotates the preview by -90
            // degrees per orientation step. For example, orientation 1 gives -90 and orientation 2
            // gives -180, each with a fixed -90 offset.
            case 1:
                holderView.dispatchMode(captureState);
                rotateController.rotatePreviewTo(orientation * -90);
                rotateController.setOffsetRotation(-90);
                break;
            default:
                break;
        }
    }

    @Override
    protected boolean isVideoMode() {
        // Only mode 2 counts as video; 3 and 4 are set by the camera and automatic switches.
        return cameraMode == 2;
    }

    @Override
    protected void initViews() {
        // The controller is built once, from the display rotation at that moment, and reused if
        // initViews runs again.
        if (cameraController == null) {
            cameraController = new CameraController(getApplicationContext(), getWindowManager()
                    .getDefaultDisplay().getRotation());
        }
        surfaceView = (CameraSurfaceView) findViewById(R.id.link_camera_surfaceview);
        holderView = (CameraHolderView) findViewById(R.id.link_camera_holder_view);
        flashButton = (FlashToggleButton) findViewById(R.id.link_camera_flashbutton);
        cropImageView = (CropImageView) findViewById(R.id.link_camera_edit_display_view);

        bindHolderView(holderView);
        super.initViews();
    }

    @Override
    public void switchToVideoMode() {
        // Switching to the current mode does nothing. Video needs only a ready camera and skips
        // the lock check that the other modes apply.
        if (cameraMode == 2) {
            return;
        }
        if (isCameraReady()) {
            cameraMode = 2;
            super.switchToVideoMode();
        }
    }

    @Override
    public void switchToCameraMode() {
        if (cameraMode == 3) {
            return;
        }
        // isCameraLocked can show a toast, and the && means it is evaluated only when the camera
        // is ready.
        if (isCameraReady() && !isCameraLocked()) {
            cameraMode = 3;
            super.switchToCameraMode();
        }
    }

    @Override
    public void switchToAutomaticMode() {
        if (cameraMode == 4) {
            return;
        }
        if (isCameraReady() && !isCameraLocked()) {
            cameraMode = 4;
            super.switchToAutomaticMode();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the take-picture button is handled here; all other clicks go to the base class.
        if (v.getId() == R.id.link_camera_take_picture_button) {
            takePicture();
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected void showWaitingDialog(int message) {
        // The dialog cannot be dismissed by an outside touch. It is rotated -90 degrees, the same
        // value takePicture passes to setUiRotation.
        waitingDialog = new WaitingDialog(this, message);
        waitingDialog.setCanceledOnTouchOutside(false);
        waitingDialog.setRotationDegrees(-90);

        // On dismiss the listener releases this dialog and sets waitingDialog back to null.
        waitingDialog.setOnDismissListener(new CameraDismissListener(this));
        waitingDialog.show();
    }

    @Override
    protected Intent createFileTransferIntent() {
        return new Intent(this, FileTransferActivity.class);
    }


    private void takePicture() {
        // prepareCapture runs on every click, even when the holder view then refuses the picture.
        cameraController.prepareCapture();

        // When canTakePicture is false nothing else happens: there is no dialog, no
        // isTakingPicture flag and no event.
        if (holderView.canTakePicture()) {
            //设置点击拍照后的等待对话框
            showWaitingDialog(R.string.link_camera_processing2);
            // The flash button is hidden and the shutter disabled while this capture is in
            // progress.
            flashButton.setVisibility(View.GONE);
            holderView.setTakePictureClickAble(false);
            cameraController.setRotation(orientation);

            isTakingPicture = true;

            setUiRotation(-90);
            rotateController.rotateTo(-90);
            EventReporter.onEventWithLabel(this, "CameraActivity", "\u62cd\u7167");
            EventReporter.onEvent(this, cameraController.getCurrentCamera().getReportLabel());

            // Besides being reported, the label is kept in eventLabels.
            eventLabels.add("\u62cd\u7167");
        }
    }

    @Override
    protected void onCameraReleased() {
        super.onCameraReleased();
        // The surface is hidden and pendingRestart is set, so the next onStart restarts the
        // camera.
        surfaceView.setVisibility(View.GONE);
        pendingRestart = true;
    }

    @Override
    protected void restorePreview() {
        // Uses -90 degrees per orientation step, the same mapping as message 1, before the base
        // class restores the preview.
        rotateController.rotateTo(-orientation * 90);
        super.restorePreview();
    }

    @Override
    public void onPermissionDenied() {
        ToastHelper.showResource(getApplicationContext(), R.string.link_camera_permission_denied);
        super.onPermissionDenied();
    }

    @Override
    protected void initCameraMode() {
        // With sIsBase set, the mode is always video and the stored mode is never read; onDestroy
        // also skips saving it. Otherwise, 2 is the default when nothing is stored.
        if (!RemoteControlBaseApplication.sIsBase) {
            cameraMode = PrefsUtil.getInt("last_camera_mode", 2);
        } else {
            cameraMode = 2;
        }
        super.initCameraMode();
    }

    @Override
    public void nextMode() {
        // Modes 4 and 2 act as the ends of the range: nextMode stops at 4 and previousMode stops
        // at 2.
        if (cameraMode == 4) {
            return;
        }
        if (isCameraReady() && !isCameraLocked()) {
            super.nextMode();
        }
    }

    @Override
    public void previousMode() {
        if (cameraMode == 2) {
            return;
        }
        if (isCameraReady() && !isCameraLocked()) {
            super.previousMode();
        }
    }

    /**
     * Full-featured channels are never locked. Otherwise the result is true for a restricted
     * channel, with no message, or when sIsBase is set, which shows a hint toast on every check.
     * For example, a channel that is not full featured and not restricted, with sIsBase false,
     * gives false.
     */
    private boolean isCameraLocked() {
        boolean result = false;
        if (!ChannelConfig.isFullFeatured()) {
            if (ChannelConfig.isRestricted()) {
                result = true;
            } else if (RemoteControlBaseApplication.sIsBase) {
                String message = this.getString(R.string.link_camera_photo_mode_hit);
                ToastHelper.show(getApplicationContext(), message);
                result = true;
            }
        }
        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only onCameraReleased sets this flag; it is cleared after restartCamera returns.
        if (pendingRestart) {
            restartCamera();
            pendingRestart = false;
        }
    }

    @Override
    protected void onPause() {
        // The flash is switched off on every pause, before the base class pauses.
        cameraController.setFlashOn(false);
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //拦截相机按键
        if (keyCode == KeyEvent.KEYCODE_CAMERA) {
            // Returning true consumes the hardware camera key, so neither the base class nor the
            // default key handling sees it.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Saved before super.onDestroy and skipped when sIsBase is set, matching the read in
        // initCameraMode.
        if (!RemoteControlBaseApplication.sIsBase) {
            PrefsUtil.put("last_camera_mode", cameraMode);
        }
        super.onDestroy();
    }
}
