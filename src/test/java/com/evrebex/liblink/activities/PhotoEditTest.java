/*
 * Exercises the photo edit view that follows a shot in photo mode. It covers how the turned photo
 * fits the screen, when sending reuses the photo's file or saves a new one, cropping to the red
 * quarter in two phone orientations, enhancing and restoring, and releasing bitmaps on leaving.
 * Before each test a host is connected into a temporary folder, the camera screen is put in photo
 * mode and a shot is taken. send then sends the photo and checks that the host stored the newest
 * file from the cache folder.
 */
package com.evrebex.liblink.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.OrientationEventListener;

import com.evrebex.liblink.AppConfig;
import com.evrebex.liblink.channel.MessageChannel;
import com.evrebex.liblink.util.ImageUtils;
import com.evrebex.link.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

import host.StubHost;

/** The edit view of a 400 x 300 shot whose top right quarter is red. */
@RunWith(RobolectricTestRunner.class)
public class PhotoEditTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StubHost host;
    private CameraScreen screen;
    /**
     * The app writes the photos it sends here. Sorting the names puts a derived name after the one
     * it extends, because '.' sorts before any digit.
     */
    private File dir;

    @Before
    public void takePhoto() throws Exception {
        host = HostLink.connect(folder.getRoot());
        screen = new CameraScreen();
        dir = screen.activity.getCacheDir();
        screen.click(R.id.link_camera_mode_photo);
        screen.shoot(CameraScreen.photo());
    }

    @After
    public void tearDown() {
        MessageChannel.getInstance().close();
        host.stop();
    }

    /** Sends the photo to the host and lists the photo folder; the newest file is the host's copy. */
    private String[] send() throws Exception {
        screen.click(R.id.link_camera_edit_send);
        // The edit view hides once sending is done, which marks the end of the send.
        assertTrue(HostLink.waitFor(() -> !screen.activity.cropImageView.isShown()));
        String[] files = dir.list();
        Arrays.sort(files);
        assertTrue(new File(folder.getRoot(), files[files.length - 1]).isFile());
        return files;
    }

    @Test
    public void photoIsShownTurnedAndFittedToTheScreen() {
        RectF shown = new RectF(0, 0, 400, 300);
        // Maps the photo's 400 x 300 rectangle through the view's matrix to where it is drawn.
        screen.activity.cropImageView.getImageMatrix().mapRect(shown);
        // Turned a quarter left, the photo is 300 wide and fills the screen's width.
        Rect fit = ImageUtils.computeFitRect(300, 400, AppConfig.screenWidth, AppConfig.screenHeight);
        assertEquals(AppConfig.screenWidth, fit.width());
        assertEquals(fit.top, shown.top, 1);
        assertEquals(fit.bottom, shown.bottom, 1);
        assertEquals(fit.right, shown.right, 1);
    }

    @Test
    public void unchangedPhotoKeepsItsFileAndATurnedOneIsSavedAnew() throws Exception {
        // The unchanged photo is sent from its own file, so only one file exists.
        assertEquals(1, send().length);
        screen.shoot(CameraScreen.photo());
        screen.click(R.id.link_camera_edit_rotate);
        String[] files = send();
        // The second shot adds its file, and the turned copy adds a third, named as the second
        // plus 13 digits.
        assertEquals(3, files.length);
        assertTrue(files[2], files[2].matches(files[1].replace(".jpg", "") + "\\d{13}\\.jpg"));
        // Pixels turned by a matrix stay blank under Robolectric's legacy graphics: the size is checked.
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(folder.getRoot(), files[2]).getPath(), size);
        // A quarter turn swaps the sides, so 400 x 300 becomes 300 x 400.
        assertEquals(300, size.outWidth);
        assertEquals(400, size.outHeight);
    }

    @Test
    public void photoCutToTheRedQuarterKeepsThatQuarterOnly() throws Exception {
        screen.click(R.id.link_camera_edit_crop);
        Rect frame = screen.activity.cropImageView.getCurrentRect();
        // Turned left, the quarter is the shown photo's top left quarter: drag the frame's corner there.
        CameraScreen.drag(screen.activity.cropImageView, frame.right, frame.bottom, frame.centerX(), frame.centerY());
        // Cuts, sends and checks the result for the frame dragged to the quarter in the default
        // orientation.
        cutAndSendRedQuarter();
        // With the phone turned a quarter, the restored photo shows the quarter at the bottom left.
        screen.shoot(CameraScreen.photo());
        // orientationListener is private. Reporting 90 degrees makes the screen treat the phone as
        // turned a quarter.
        ReflectionHelpers.<OrientationEventListener>getField(screen.activity, "orientationListener").onOrientationChanged(90);
        // Lets the main looper apply the new orientation before the restore.
        CameraScreen.idle();
        screen.click(R.id.link_camera_edit_restore);
        screen.click(R.id.link_camera_edit_crop);
        frame = screen.activity.cropImageView.getCurrentRect();
        // Dragging the top right corner to the centre leaves the frame on the bottom left quarter.
        CameraScreen.drag(screen.activity.cropImageView, frame.right, frame.top, frame.centerX(), frame.centerY());
        cutAndSendRedQuarter();
    }

    private void cutAndSendRedQuarter() throws Exception {
        // A second click on crop applies the frame that the first click opened.
        screen.click(R.id.link_camera_edit_crop);
        String[] files = send();
        Bitmap saved = BitmapFactory.decodeFile(new File(folder.getRoot(), files[files.length - 1]).getPath());
        // The red quarter of the 400 x 300 shot is 200 x 150, with 2 pixels of slack for the cut.
        assertEquals(200, saved.getWidth(), 2);
        assertEquals(150, saved.getHeight(), 2);
        // Samples every fourth pixel and stays 3 pixels inside the edges, so rounding at the cut's
        // border does not count.
        for (int y = 3; y < saved.getHeight() - 3; y += 4) {
            for (int x = 3; x < saved.getWidth() - 3; x += 4) {
                int color = saved.getPixel(x, y);
                assertTrue(x + "," + y, Color.red(color) > 200 && Color.green(color) < 60);
            }
        }
    }

    @Test
    public void enhancedPictureAndBackToTheShot() throws Exception {
        Bitmap shot = screen.shown();
        screen.click(R.id.link_camera_edit_enhance);
        Bitmap enhanced = screen.shown();
        assertNotSame(shot, enhanced);
        // The grey ground is stretched to black.
        assertEquals(30, Color.red(shot.getPixel(100, 200)), 4);
        assertTrue(Color.red(enhanced.getPixel(100, 200)) < 20);
        screen.click(R.id.link_camera_edit_restore);
        // Restore hands back the very same bitmap, not a copy.
        assertSame(shot, screen.shown());
    }

    @Test
    public void leavingReleasesTheBitmapsAndANewPhotoLoads() throws Exception {
        Bitmap shot = screen.shown();
        // Back leaves the edit view: the shot's bitmap is recycled and the shutter button shows
        // again.
        screen.activity.onBackPressed();
        CameraScreen.idle();
        assertTrue(shot.isRecycled());
        assertFalse(screen.activity.cropImageView.isShown());
        assertTrue(screen.activity.findViewById(R.id.link_camera_take_picture_button).isShown());

        // A new 200 x 100 shot loads, is shown at its own width and is not recycled.
        screen.shoot(CameraScreen.jpeg(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        assertEquals(200, screen.shown().getWidth());
        assertFalse(screen.shown().isRecycled());
    }
}
