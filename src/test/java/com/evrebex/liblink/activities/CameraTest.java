/*
 * Drives the camera screen under Robolectric through the CameraScreen helper. It covers stored and
 * locked capture modes, swipe mode changes, sending the live preview or a taken photo to a stub
 * host, page detection in automatic mode, and camera key, flash and release handling. Tests that
 * need a host connect it through HostLink into a temporary folder, where the host stores what it
 * receives. Several tests change static state: the base flag, the channel name and the shared
 * message channel. tearDown resets that state after each test so the next one starts from the
 * defaults.
 */
package com.evrebex.liblink.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.View;

import com.evrebex.liblink.AppConfig;
import com.evrebex.liblink.RemoteControlBaseApplication;
import com.evrebex.liblink.channel.MessageChannel;
import com.evrebex.liblink.util.ChannelConfig;
import com.evrebex.liblink.util.PrefsUtil;
import com.evrebex.link.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import host.StubHost;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards; the stub host writes the
     * files it receives here.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Only tests that connect a host set this; it stays null otherwise, which tearDown checks
     * before stopping it.
     */
    private StubHost host;

    @After
    public void tearDown() {
        // Restores the statics the tests change, so a base or restricted setting from one test
        // does not carry into the next.
        RemoteControlBaseApplication.sIsBase = false;
        ChannelConfig.channel = "common";
        // The message channel is a singleton, so the connection HostLink.connect opened is closed
        // here rather than by any screen.
        MessageChannel.getInstance().close();
        if (host != null) {
            host.stop();
        }
    }

    /** A grey 640 x 480 NV21 frame: luminance page in (160..480, 120..360), ground around it. */
    private static byte[] frame(int ground, int page) {
        // NV21 stores a full-size luminance plane followed by a half-size chroma plane: 640*480 =
        // 307200 luminance bytes plus 153600 chroma bytes gives 460800.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        // 128 is neutral chroma, so the chroma bytes leave the picture grey; the loop below
        // overwrites only the luminance plane.
        Arrays.fill(nv21, (byte) 128);
        for (int i = 0; i < 640 * 480; i++) {
            // Row-major index: for example, i = 640*130 + 200 gives x = 200 and y = 130, a pixel
            // inside the page.
            int x = i % 640, y = i / 640;
            // The bounds are half-open, so the page covers x 160..479 and y 120..359, which are
            // the corners the automatic-mode test expects.
            nv21[i] = (byte) (x >= 160 && x < 480 && y >= 120 && y < 360 ? page : ground);
        }
        return nv21;
    }

    @Test
    public void opensInTheStoredModeAndStoresItOnLeaving() throws Exception {
        // The mode is stored before the screen is created, so creating the screen must read it
        // back as 3.
        PrefsUtil.put("last_camera_mode", 3);
        CameraScreen screen = new CameraScreen();
        assertEquals(3, screen.activity.cameraMode);
        assertTrue(screen.activity.findViewById(R.id.link_camera_take_picture_button).isShown());
        // The auto button switches to mode 4, and destroying the screen must write 4 back to the
        // preferences.
        screen.click(R.id.link_camera_mode_auto);
        screen.controller.pause().stop().destroy();
        assertEquals(4, PrefsUtil.getInt("last_camera_mode", 0));

        RemoteControlBaseApplication.sIsBase = true;
        screen = new CameraScreen();
        // With the base flag set, the screen opens in mode 2 even though 4 is stored, and leaving
        // still leaves 4 stored.
        assertEquals(2, screen.activity.cameraMode);
        screen.controller.pause().stop().destroy();
        assertEquals(4, PrefsUtil.getInt("last_camera_mode", 0));
    }

    @Test
    public void modesStopAtTheEndsAndPhotoModesAreRefusedWhereLocked() throws Exception {
        CameraScreen screen = new CameraScreen();
        View preview = screen.activity.surfaceView;
        // Each upward drag on the preview steps the mode up. Three drags end at 4 and go no
        // further; three downward drags end at 2 and go no lower.
        for (int i = 0; i < 3; i++) {
            CameraScreen.drag(preview, 100, 300, 100, 100);
        }
        assertEquals(4, screen.activity.cameraMode);
        for (int i = 0; i < 3; i++) {
            CameraScreen.drag(preview, 100, 100, 100, 300);
        }
        assertEquals(2, screen.activity.cameraMode);

        // Under the restricted channel, the video button brings the mode from 4 to 2. The photo
        // button and an upward swipe then leave it at 2.
        screen.click(R.id.link_camera_mode_auto);
        ChannelConfig.channel = "restricted";
        screen.click(R.id.link_camera_mode_video);
        screen.click(R.id.link_camera_mode_photo);
        CameraScreen.drag(preview, 100, 300, 100, 100);
        assertEquals(2, screen.activity.cameraMode);

        ChannelConfig.channel = "common";
        RemoteControlBaseApplication.sIsBase = true;
        // In the base app the photo button is refused as well. A hint toast is shown instead, and
        // waitFor idles the main looper until it appears.
        screen.click(R.id.link_camera_mode_photo);
        assertEquals(2, screen.activity.cameraMode);
        String hint = screen.activity.getString(R.string.link_camera_photo_mode_hit);
        assertTrue(HostLink.waitFor(() -> hint.equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void videoModeSendsThePreviewToTheHostAsPictures() throws Exception {
        host = HostLink.connect(folder.getRoot());
        CameraScreen screen = new CameraScreen();
        // Feeds one preview frame of uniform luminance 200 to the camera's preview callback; the
        // host saves the resulting picture as live.jpg.
        screen.shadowCamera().invokePreviewCallback(frame(200, 200));
        File live = new File(folder.getRoot(), "live.jpg");
        // Waits for both the saved file and a second text at the host, which is the header for
        // that picture.
        assertTrue(StubHost.waitFor(() -> live.isFile() && host.texts().size() > 1, 5000));
        JSONObject header = new JSONObject(host.texts().get(1));
        assertEquals(9, header.getInt("act"));
        // The header's size must equal the number of bytes the host stored.
        assertEquals(live.length(), header.getInt("size"));
        Bitmap picture = BitmapFactory.decodeFile(live.getPath());
        assertEquals(640, picture.getWidth());
        assertEquals(480, picture.getHeight());
        // Luminance 200 with neutral chroma decodes to grey near 200; the tolerance of 6 covers
        // JPEG rounding.
        assertEquals(200, Color.green(picture.getPixel(320, 240)), 6);
    }

    @Test
    public void cameraModeTakesThePhotoAndSendsItToTheHost() throws Exception {
        host = HostLink.connect(folder.getRoot());
        CameraScreen screen = new CameraScreen();
        screen.click(R.id.link_camera_mode_photo);
        screen.click(R.id.link_camera_take_picture_button);
        // The shutter first starts autofocus and shows a progress dialog. It also hides the flash
        // button and turns the send button a quarter left (-90 degrees).
        assertTrue(screen.shadowCamera().hasRequestedAutoFocus());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, screen.activity.flashButton.getVisibility());
        assertEquals(-90f, screen.activity.findViewById(R.id.link_camera_edit_send).getRotation(), 0);

        byte[] jpeg = CameraScreen.photo();
        // The test delivers the picture callback itself, with the JPEG from CameraScreen.photo().
        screen.activity.cameraController.onPictureTaken(jpeg, screen.camera());
        assertTrue(HostLink.waitFor(() -> screen.activity.cropImageView.getDrawable() != null));
        // Once the photo reaches the crop view, the progress dialog is dismissed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The photo is written into the cache directory. The host stores the sent copy under the
        // same name, and its bytes must equal the JPEG unchanged.
        String name = screen.activity.getCacheDir().list()[0];
        screen.click(R.id.link_camera_edit_send);
        String sent = screen.activity.getString(R.string.link_camera_sent);
        assertTrue(HostLink.waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast())));
        assertArrayEquals(jpeg, Files.readAllBytes(new File(folder.getRoot(), name).toPath()));
    }

    @Test
    public void automaticModeFindsThePageAndCutsTheShotToIt() throws Exception {
        CameraScreen screen = new CameraScreen();
        screen.click(R.id.link_camera_mode_auto);
        // A dark ground of 30 around a bright page of 220 gives the detector a clear rectangle.
        screen.shadowCamera().invokePreviewCallback(frame(30, 220));
        // The corners come in the order top-left, top-right, bottom-right, bottom-left, scaled
        // from the 640 x 480 frame to screen pixels. On a 1280-wide screen, for example, x 479
        // maps to 479*1280/640 = 958; 4 pixels of slack are allowed.
        Point[] corners = screen.activity.paperTools.getCorrectedPts();
        int[] xs = {160, 479, 479, 160};
        int[] ys = {120, 120, 359, 359};
        for (int i = 0; i < 4; i++) {
            assertEquals(xs[i] * AppConfig.screenWidth / 640, corners[i].x, 4);
            assertEquals(ys[i] * AppConfig.screenHeight / 480, corners[i].y, 4);
        }

        // The shot's red quarter is the bright page on the dark ground: the edit view gets it, in grey.
        screen.shoot(CameraScreen.photo());
        Bitmap page = screen.shown();
        // The shot's red quarter is 200 x 150. A grey result has red equal to green, and red above
        // 60 shows the page is bright.
        assertEquals(200, page.getWidth(), 4);
        assertEquals(150, page.getHeight(), 4);
        int color = page.getPixel(100, 75);
        assertTrue(Color.red(color) > 60 && Color.red(color) == Color.green(color));
    }

    @Test
    public void cameraKeyIsSwallowedPauseTurnsTheFlashOffAndAReleasedCameraRestarts() throws Exception {
        CameraScreen screen = new CameraScreen();
        // 27 is KeyEvent.KEYCODE_CAMERA; a true return means the screen consumed the key.
        assertTrue(screen.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 27)));

        Camera first = screen.camera();
        // The shadow parameters list off and torch as supported flash modes, so the flash button
        // can switch to torch.
        shadowOf(first.getParameters()).setSupportedFlashModes("off", "torch");
        screen.click(R.id.link_camera_flashbutton);
        assertEquals("torch", first.getParameters().getFlashMode());
        // Pausing turns the torch off and also resets the flash button's state.
        screen.controller.pause();
        assertEquals("off", first.getParameters().getFlashMode());
        assertFalse(screen.activity.flashButton.isFlashOn());

        // Stopping releases the camera and hides the surface view.
        screen.controller.stop();
        assertTrue(shadowOf(first).isReleased());
        assertEquals(View.GONE, screen.activity.surfaceView.getVisibility());
        // The surface is reported gone before the restart and back after resume; only then is the
        // new camera previewing.
        screen.surface(false);
        screen.controller.restart().resume();
        assertEquals(View.VISIBLE, screen.activity.surfaceView.getVisibility());
        screen.surface(true);
        assertTrue(screen.shadowCamera().isPreviewing());
    }
}
