/*
 * Test helper that drives NewCameraActivity under Robolectric. It grants the camera permission,
 * builds and shows the activity, and raises the preview surface's callbacks. Other methods read
 * the controller's private camera by reflection, click views, feed a taken picture, dispatch
 * synthetic touches and build JPEG photos. Most actions end by idling the main looper, so posted
 * work has run before the test checks anything.
 */
package com.evrebex.liblink.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.evrebex.liblink.camera.BaseCameraController;
import com.evrebex.liblink.camera.CameraWrapper;
import com.evrebex.link.R;
import com.evrebex.link.activities.NewCameraActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

/** Opens the camera screen with a camera the test plays, and makes its photos. */
class CameraScreen {

    final ActivityController<NewCameraActivity> controller;
    final NewCameraActivity activity;

    CameraScreen() {
        // The permission is granted before the activity is built, so it is already held while
        // setup runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        controller = Robolectric.buildActivity(NewCameraActivity.class).setup().visible();
        activity = controller.get();
        surface(true);
    }

    /** The preview's surface comes up (or goes), as the platform would tell it. */
    void surface(boolean created) {
        // Each callback registered on the fake holder receives the event with that same holder.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(activity.surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            if (created) {
                callback.surfaceCreated(holder);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
        idle();
    }

    Camera camera() throws Exception {
        // The field is declared on BaseCameraController, so it is looked up there. A null wrapper
        // yields null.
        Field field = BaseCameraController.class.getDeclaredField("camera");
        field.setAccessible(true);
        CameraWrapper wrapper = (CameraWrapper) field.get(activity.cameraController);
        return wrapper == null ? null : wrapper.device;
    }

    ShadowCamera shadowCamera() throws Exception {
        return shadowOf(camera());
    }

    /** The picture the edit view shows. */
    Bitmap shown() {
        // Assumes the edit view holds a BitmapDrawable. Any other drawable makes the cast throw.
        return ((BitmapDrawable) activity.cropImageView.getDrawable()).getBitmap();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Takes a photo in the current mode: the shot is the given JPEG. */
    void shoot(byte[] jpeg) throws Exception {
        click(R.id.link_camera_take_picture_button);
        // After the shutter click, onPictureTaken is called directly with the given bytes.
        activity.cameraController.onPictureTaken(jpeg, camera());
        // Polls until the edit bar is shown and the edit view has a drawable. A false result from
        // waitFor fails the test.
        assertTrue(HostLink.waitFor(() -> activity.findViewById(R.id.link_camera_edit_bar).isShown()
                && activity.cropImageView.getDrawable() != null));
    }

    /** A finger drawn over the view in 40 ms. */
    static void drag(View view, int fromX, int fromY, int toX, int toY) {
        long t = SystemClock.uptimeMillis();
        // All events share down time t. The two moves go to the midpoint and then to the end, so
        // the view sees two steps before UP ends the gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2,
                (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, toY, 0));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A 400 x 300 dark grey photo whose top right quarter is red. */
    static byte[] photo() {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff1e1e1e);
        for (int y = 0; y < 150; y++) {
            for (int x = 200; x < 400; x++) {
                bitmap.setPixel(x, y, 0xffe61e1e);
            }
        }
        return jpeg(bitmap);
    }

    static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Compresses at quality 95 into memory. These bytes are what shoot passes to the
        // controller.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }
}
