/*
 * Subclasses provide the camera controller, the surface, the flash button, the crop view and the
 * mode holder. They then call initViews and bindHolderView before initCameraMode, because
 * applyMode uses both the holder and the controller. The controller calls back with preview
 * frames, taken photos and camera closing. One worker thread stores photos and encodes frames, and
 * results return to the UI thread. Edit state lives in the shared CropImageController singleton. A
 * main-looper handler passes orientation and layout events to the subclass as message 1.
 */
package com.evrebex.liblink.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;

import com.evrebex.liblink.AppConfig;
import com.evrebex.liblink.R;
import com.evrebex.liblink.camera.BaseCameraController;
import com.evrebex.liblink.camera.RotateController;
import com.evrebex.liblink.camera.view.BaseCameraHolderView;
import com.evrebex.liblink.camera.view.CameraSurfaceView;
import com.evrebex.liblink.channel.MessageChannel;
import com.evrebex.liblink.dialog.WaitingDialog;
import com.evrebex.liblink.message.TransferResult;
import com.evrebex.liblink.message2.CropImageController;
import com.evrebex.liblink.util.AppLog;
import com.evrebex.liblink.util.EventReporter;
import com.evrebex.liblink.util.ImageCache;
import com.evrebex.liblink.view.ToastHelper;
import com.evrebex.liblink.view.camera.CropImageView;
import com.evrebex.liblink.view.camera.FlashToggleButton;
import com.norreria.app.paperscan.util.HexinImageTools;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The phone-as-camera screen. Video mode sends the live picture to the PC host (act 9: a JSON
 * header, then a binary frame with the JPEG); camera and automatic mode take a photo, which the
 * edit view shows and then sends to the host as a file (act 5). Automatic mode finds the page in
 * the preview and cuts the photo to it. Swiping the preview up or down changes the mode; a tap
 * focuses.
 */
public abstract class BaseCameraActivity extends ActivityBase
        implements View.OnClickListener, BaseCameraController.Listener {

    private static final String TAG = "CameraActivity";
    /**
     * Request code checked in onRequestPermissionsResult, so results of any other permission
     * request are ignored.
     */
    private static final int REQUEST_CAMERA = 1;

    /**
     * Must be assigned by the subclass before initViews. setupCamera opens it, onStop stops it,
     * and it receives this activity's callbacks and the surface's holder events.
     */
    protected BaseCameraController cameraController;
    protected CameraSurfaceView surfaceView;
    protected FlashToggleButton flashButton;
    protected CropImageView cropImageView;
    /** The mode the holder view shows. */
    protected int captureState = 2;
    /**
     * Created in initViews around the shared editor, the flash button, the file button and the
     * shutter button.
     */
    protected RotateController rotateController;
    /** The device's orientation in quarter turns clockwise from upright. */
    protected int orientation;
    /** 2 video, 3 camera, 4 automatic. */
    protected int cameraMode = 2;
    /**
     * May stay null. Every use here checks it first: it is dismissed when storing or sending ends
     * and released in onDestroy.
     */
    public WaitingDialog waitingDialog;
    /**
     * Reset to false each time the preview is restored.
     */
    protected boolean isTakingPicture;
    /**
     * Joined with commas and reported once in onDestroy, and only if any were added; for example
     * ["a","b"] is reported as "a,b".
     */
    protected final List<String> eventLabels = new ArrayList<>();
    /**
     * Gets preview frames in automatic mode and the JPEG when a photo is stored. Its onDestroy
     * runs whenever a mode other than automatic is applied, and again when the screen is
     * destroyed.
     */
    protected HexinImageTools paperTools;
    /**
     * Every message goes to onHandleMessage on the main thread and counts as handled. Orientation
     * changes and the first layout both send message 1 here.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), msg -> {
        onHandleMessage(msg);
        return true;
    });
    private BaseCameraHolderView modeHolder;
    private ViewGroup editBar;
    /**
     * Enabled only between onResume and onPause, so turns are tracked only while the screen is in
     * front.
     */
    private OrientationEventListener orientationListener;
    /**
     * A single thread, so storing photos and encoding frames run one at a time in the order
     * submitted. It is shut down in onDestroy.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set where frames arrive and cleared on the worker. It is volatile so the worker's reset is
     * seen by the next frame.
     */
    private volatile boolean frameBusy;
    /**
     * Enhanced form of the last stored photo. It is written on the worker in storePhoto and read
     * on the UI thread when enhance is tapped.
     */
    private byte[] enhancedJpeg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.initScreenSize(this);
        paperTools = new HexinImageTools(this);
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int degrees) {
                // Rounds to the nearest quarter turn. For example, 44 gives (89/90)%4 = 0, 45
                // gives 1, 200 gives 2, and 316 gives 361/90 = 4, which wraps to 0.
                int step = ((degrees + 45) / 90) % 4;
                // Unknown readings are skipped. Message 1 goes out only when the quarter changes,
                // so small wobbles within one quarter send nothing.
                if (degrees != ORIENTATION_UNKNOWN && step != orientation) {
                    orientation = step;
                    handler.sendEmptyMessage(1);
                }
            }
        };
    }

    /** Message 1: the device turned, or the screen is laid out. */
    protected abstract void onHandleMessage(Message msg);

    protected abstract boolean isVideoMode();

    /** Wires the views; the subclass has set cameraController and the view fields before. */
    protected void initViews() {
        editBar = (ViewGroup) findViewById(R.id.link_camera_edit_bar);
        int[] ids = {R.id.link_camera_flashbutton, R.id.link_camera_file_button,
                R.id.link_camera_edit_cancel, R.id.link_camera_edit_rotate, R.id.link_camera_edit_crop,
                R.id.link_camera_edit_enhance, R.id.link_camera_edit_restore, R.id.link_camera_edit_send};
        // Each id must exist in the subclass's layout; otherwise findViewById returns null and
        // this call throws.
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
        rotateController = new RotateController(CropImageController.getInstance(), flashButton,
                findViewById(R.id.link_camera_file_button), findViewById(R.id.link_camera_take_picture_button));
        // The controller sends frames, photos and close events back here. As the holder's
        // callback, it also learns when the surface is created or destroyed.
        cameraController.setListener(this);
        surfaceView.getHolder().addCallback(cameraController);
        final GestureDetector gestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down keeps the detector tracking the gesture. Without it, taps
                // and flings on the preview would not be reported.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                cameraController.focusAt(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only mostly vertical flings count. An upward fling has negative velocityY and
                // moves to the next mode: from video (2), up goes to camera (3).
                if (Math.abs(velocityY) > Math.abs(velocityX)) {
                    if (velocityY < 0) {
                        nextMode();
                    } else {
                        previousMode();
                    }
                }
                return true;
            }
        });
        // Because onDown returns true, the surface consumes every touch it gets.
        surfaceView.setOnTouchListener((v, event) -> gestures.onTouchEvent(event));
    }

    protected void bindHolderView(BaseCameraHolderView holderView) {
        // Kept for applyMode, restorePreview and showEditView, so this must run before
        // initCameraMode.
        modeHolder = holderView;
        holderView.findViewById(R.id.link_camera_mode_video).setOnClickListener(this);
        holderView.findViewById(R.id.link_camera_mode_photo).setOnClickListener(this);
        holderView.findViewById(R.id.link_camera_mode_auto).setOnClickListener(this);
        holderView.findViewById(R.id.link_camera_take_picture_button).setOnClickListener(this);
    }

    public void switchToVideoMode() {
        cameraMode = 2;
        applyMode();
    }

    public void switchToCameraMode() {
        cameraMode = 3;
        applyMode();
    }

    public void switchToAutomaticMode() {
        cameraMode = 4;
        applyMode();
    }

    public void nextMode() {
        // From automatic (4) this asks for 5, which switchToMode ignores, so the modes do not wrap
        // around.
        switchToMode(cameraMode + 1);
    }

    public void previousMode() {
        switchToMode(cameraMode - 1);
    }

    /** Shows the stored mode and runs message 1 once the screen is laid out. */
    protected void initCameraMode() {
        applyMode();
        modeHolder.post(() -> handler.sendEmptyMessage(1));
    }

    private void switchToMode(int mode) {
        // Values other than 2, 3 and 4 fall through with no effect. This is what stops nextMode
        // and previousMode at the ends.
        if (mode == 2) {
            switchToVideoMode();
        } else if (mode == 3) {
            switchToCameraMode();
        } else if (mode == 4) {
            switchToAutomaticMode();
        }
    }

    private void applyMode() {
        // captureState is kept equal to cameraMode. The holder's display follows, then the preview
        // restarts in the new mode.
        captureState = cameraMode;
        modeHolder.dispatchMode(cameraMode);
        cameraController.startPreview(cameraMode);
        // Leaving automatic mode, or re-applying any other mode, releases the paper tools.
        if (cameraMode != 4) {
            paperTools.onDestroy();
        }
    }

    protected boolean isCameraReady() {
        return cameraController.isOpen();
    }

    /** Opens the camera once the permission is granted and shows the preview. */
    protected void setupCamera() {
        // Without the permission it only asks and returns. Opening resumes from
        // onRequestPermissionsResult once the user grants it.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            return;
        }
        cameraController.open();
        // The surface is shown only after the camera is open, so its holder events reach a
        // controller that is already open.
        surfaceView.setVisibility(View.VISIBLE);
    }

    protected void restartCamera() {
        setupCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CAMERA) {
            return;
        }
        // An empty result, as when the request is cancelled, counts as a denial. By default a
        // denial closes the screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setupCamera();
        } else {
            onPermissionDenied();
        }
    }

    public void onPermissionDenied() {
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        CropImageController editor = CropImageController.getInstance();
        if (id == R.id.link_camera_flashbutton) {
            // The button's toggle result is handed to the controller, so the light and the icon
            // change together.
            cameraController.setFlashOn(flashButton.toggle());
        } else if (id == R.id.link_camera_file_button) {
            startActivity(createFileTransferIntent());
        } else if (id == R.id.link_camera_mode_video) {
            switchToVideoMode();
        } else if (id == R.id.link_camera_mode_photo) {
            switchToCameraMode();
        } else if (id == R.id.link_camera_mode_auto) {
            switchToAutomaticMode();
        } else if (id == R.id.link_camera_edit_cancel) {
            closeEditView();
        } else if (id == R.id.link_camera_edit_rotate) {
            editor.rotateLeft();
        } else if (id == R.id.link_camera_edit_crop) {
            // The first tap shows the frame, the second cuts the photo to it.
            if (cropImageView.isCropEnabled()) {
                editor.cropToDisplay();
                editor.saveAndApply(false);
            } else {
                editor.saveAndApply(true);
            }
        } else if (id == R.id.link_camera_edit_enhance) {
            // The decoded enhanced photo is cached before loadEnhanced runs, so it is in place
            // under this key when the editor loads.
            ImageCache.getInstance().put("enhance_cut", decode(enhancedJpeg));
            editor.loadEnhanced();
        } else if (id == R.id.link_camera_edit_restore) {
            editor.restoreOriginal();
        } else if (id == R.id.link_camera_edit_send) {
            sendPhoto();
        }
    }

    protected abstract void showWaitingDialog(int message);

    protected abstract Intent createFileTransferIntent();

    /** Turns the edit view's buttons. */
    protected void setUiRotation(int degrees) {
        // Only the bar's children turn. The bar keeps its layout while each button's icon rotates
        // in place.
        for (int i = 0; i < editBar.getChildCount(); i++) {
            editBar.getChildAt(i).setRotation(degrees);
        }
    }

    protected void onCameraReleased() {
        // With the camera released the light is off, so the icon is reset to match.
        flashButton.setFlashOn(false);
    }

    /** Leaves the edit view for the preview. */
    protected void restorePreview() {
        isTakingPicture = false;
        editBar.setVisibility(View.GONE);
        modeHolder.setVisibility(View.VISIBLE);
        flashButton.setVisibility(View.VISIBLE);
        modeHolder.setTakePictureClickAble(true);
        // The buttons are turned back to upright before the edit bar is next shown.
        setUiRotation(0);
        // The preview restarts in the mode that was active before the photo.
        cameraController.startPreview(cameraMode);
    }

    @Override
    public void onPreviewFrame(byte[] data, int width, int height) {
        // When isVideoMode says yes, frames are streamed. In automatic mode they go to page
        // detection instead, and in camera mode they are dropped.
        if (isVideoMode()) {
            sendPreviewFrame(data, width, height);
        } else if (cameraMode == 4) {
            // The size is passed with each frame so the detector reads the data with the current
            // dimensions.
            paperTools.setPreviewSize(width, height);
            paperTools.detectPaper(data);
        }
    }

    @Override
    public void onPictureTaken(final byte[] jpeg) {
        // The mode is read on the UI thread before the work is queued. A switch made while the
        // photo is being stored then does not change how that photo is handled.
        final int mode = cameraMode;
        worker.execute(() -> {
            String path = null;
            try {
                path = storePhoto(jpeg, mode);
            } catch (IOException e) {
                // A failed write leaves path null, and showEditView then reports the failure and
                // restores the preview.
                AppLog.log(TAG, "photo not stored: " + e);
            }
            final String stored = path;
            // Views may only be touched on the UI thread, so the result is posted back there.
            runOnUiThread(() -> showEditView(stored));
        });
    }

    @Override
    public void onCameraClosed() {
        onCameraReleased();
    }

    /**
     * Writes the photo (in automatic mode cut to the page) to a file and puts it, and its
     * enhanced form, in the cache for the edit view. Null when the picture does not decode.
     */
    private String storePhoto(byte[] jpeg, int mode) throws IOException {
        byte[] photo = jpeg;
        if (mode == 4) {
            // Detection runs on the full JPEG first, and then the page cut is made from it. A null
            // cut keeps the uncut photo.
            paperTools.detectPaperJpeg(jpeg);
            byte[] page = paperTools.enhancePaper(jpeg);
            if (page != null) {
                photo = page;
            }
        }
        Bitmap shot = decode(photo);
        // A picture that does not decode returns before any file is written.
        if (shot == null) {
            return null;
        }
        // Named by the current time in milliseconds inside the app's cache directory.
        File file = new File(getCacheDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
        // The stream is closed even when the write fails, and the IOException still reaches
        // onPictureTaken.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(photo);
        }
        enhancedJpeg = paperTools.enhancePhoto(photo, null);
        // Keyed by the file path, which is the same path later passed to loadImage.
        ImageCache.getInstance().put(file.getPath(), shot);
        ImageCache.getInstance().put("enhance", decode(enhancedJpeg));
        return file.getPath();
    }

    private void showEditView(String path) {
        // The dialog is dismissed whether or not storing succeeded.
        if (waitingDialog != null) {
            waitingDialog.dismiss();
        }
        if (path == null) {
            ToastHelper.show(this, R.string.link_camera_capture_failed);
            restorePreview();
            return;
        }
        modeHolder.setVisibility(View.GONE);
        editBar.setVisibility(View.VISIBLE);
        cropImageView.setVisibility(View.VISIBLE);
        // The crop frame starts off, so the first crop tap shows it.
        cropImageView.setCropEnabled(false);
        CropImageController editor = CropImageController.getInstance();
        editor.setCropView(cropImageView);
        // The rotation is set and reset before loadImage, so each new photo starts without turns
        // left over from the previous one.
        editor.setDisplayRotation(-90);
        editor.resetUserRotation();
        editor.loadImage(path);
    }

    private boolean isEditing() {
        // The edit bar's visibility is the only edit-state flag here. The back button relies on
        // it.
        return editBar.getVisibility() == View.VISIBLE;
    }

    private void closeEditView() {
        // The editor is released first, then the preview restarts.
        CropImageController.getInstance().release(true);
        restorePreview();
    }

    /** Saves the edited photo and sends the file to the host. */
    private void sendPhoto() {
        showWaitingDialog(R.string.link_camera_sending);
        // saveAs hands over the saved path, and a FileSender thread sends that file. Its callback
        // runs on the main thread.
        CropImageController.getInstance().saveAs(path -> new BaseFileTransferActivity.FileSender(new File(path),
                result -> {
                    // Progress updates are skipped, so only the final outcome closes the dialog.
                    if (result.error == TransferResult.TransferError.PROCESS_UPDATE) {
                        return;
                    }
                    if (waitingDialog != null) {
                        waitingDialog.dismiss();
                    }
                    ToastHelper.show(this, result.error == TransferResult.TransferError.TRANSMIT_SUCCESS
                            ? R.string.link_camera_sent : R.string.link_camera_send_failed);
                    // The edit view closes after both success and failure, and the toast tells
                    // which one happened.
                    closeEditView();
                }).start());
    }

    /** Sends the frame as a JPEG unless the one before is still under way. */
    private void sendPreviewFrame(final byte[] data, final int width, final int height) {
        final MessageChannel channel = MessageChannel.getInstance();
        // A frame that arrives while one is being encoded or sent, or while the link is closed, is
        // dropped rather than queued. At most one frame is in progress at a time.
        if (frameBusy || !channel.isOpen()) {
            return;
        }
        // Set on the calling thread before the task is queued, so the very next frame already sees
        // it as busy.
        frameBusy = true;
        worker.execute(() -> {
            try {
                byte[] jpeg = nv21ToJpeg(data, width, height);
                channel.send(new JSONObject().put("act", 9).put("width", width).put("height", height)
                        .put("size", jpeg.length).toString(), false);
                // One type byte followed by the JPEG; a 20000-byte JPEG becomes a 20001-byte frame
                // starting with 9.
                byte[] frame = new byte[jpeg.length + 1];
                frame[0] = 9;
                System.arraycopy(jpeg, 0, frame, 1, jpeg.length);
                channel.send(frame, true);
            } catch (Exception e) {
                AppLog.log(TAG, "frame not sent: " + e);
            } finally {
                // Cleared even after a failure, so streaming goes on with later frames.
                frameBusy = false;
            }
        });
    }

    /**
     * NV21 holds width*height luma bytes, then interleaved V,U pairs at half resolution, each pair
     * shared by a 2x2 block. For width 4, height 2 and pixel (3,1): luma index is 7, chroma is 8 +
     * 0*4 + (3&~1 = 2) = 10, so V is at 10 and U at 11.
     */
    private static byte[] nv21ToJpeg(byte[] nv21, int width, int height) {
        int[] colors = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = nv21[y * width + x] & 0xff;
                int chroma = width * height + (y >> 1) * width + (x & ~1);
                int v = (nv21[chroma] & 0xff) - 128;
                int u = (nv21[chroma + 1] & 0xff) - 128;
                // Standard YUV-to-RGB weights. With u = v = 0, all three channels equal luma,
                // giving gray.
                colors[y * width + x] = Color.rgb(clamp(luma + 1.402f * v),
                        clamp(luma - 0.344f * u - 0.714f * v), clamp(luma + 1.772f * u));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 70, out);
        return out.toByteArray();
    }

    private static int clamp(float value) {
        // Truncates toward zero, then limits to 0..255; 300.7 gives 255 and -5.2 gives -5, which
        // becomes 0.
        return Math.max(0, Math.min(255, (int) value));
    }

    private static Bitmap decode(byte[] jpeg) {
        // BitmapFactory returns null when the bytes are not an image it can decode.
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Orientation is tracked only while the screen is resumed.
        orientationListener.enable();
    }

    @Override
    protected void onPause() {
        orientationListener.disable();
        // The flash icon is set off whenever the screen leaves the front.
        flashButton.setFlashOn(false);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // The camera is stopped whenever the screen is hidden. setupCamera or restartCamera opens
        // it again.
        cameraController.stop();
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // In the edit view, back returns to the preview instead of leaving the screen.
        if (isEditing()) {
            closeEditView();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (waitingDialog != null) {
            waitingDialog.release();
        }
        CropImageController.getInstance().release(true);
        paperTools.onDestroy();
        // Tasks already queued still run, while new ones are rejected.
        worker.shutdown();
        if (!eventLabels.isEmpty()) {
            EventReporter.report(this, TAG, TextUtils.join(",", eventLabels));
        }
        super.onDestroy();
    }
}
