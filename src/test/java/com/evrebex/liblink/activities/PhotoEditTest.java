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
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.evrebex.liblink.AppConfig;
import com.evrebex.liblink.util.ImageUtils;
import com.evrebex.link.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/** The photo's edit view on the camera screen, with a 400 x 300 shot whose top right quarter is red. */
@RunWith(RobolectricTestRunner.class)
public class PhotoEditTest {

    private CameraScreen screen;

    @Before
    public void takePhoto() throws Exception {
        screen = new CameraScreen();
        screen.click(R.id.link_camera_mode_photo);
        screen.shoot(CameraScreen.photo());
    }

    private Bitmap shown() {
        return ((BitmapDrawable) screen.activity.cropImageView.getDrawable()).getBitmap();
    }

    /** Sends the photo (no host here: the sending fails) and returns the files then in the folder. */
    private String[] send() throws Exception {
        screen.click(R.id.link_camera_edit_send);
        assertTrue(CameraScreen.waitFor(() -> !screen.activity.findViewById(R.id.link_camera_edit_bar).isShown()));
        String[] files = screen.activity.getCacheDir().list();
        Arrays.sort(files);
        return files;
    }

    @Test
    public void photoIsShownTurnedAndFittedToTheScreen() {
        assertEquals(400, shown().getWidth());
        RectF shownRect = new RectF(0, 0, 400, 300);
        screen.activity.cropImageView.getImageMatrix().mapRect(shownRect);
        // Turned a quarter left, the photo is 300 wide and fills the screen's width.
        Rect fit = ImageUtils.computeFitRect(300, 400, AppConfig.screenWidth, AppConfig.screenHeight);
        assertEquals(AppConfig.screenWidth, fit.width());
        assertEquals(fit.left, shownRect.left, 1);
        assertEquals(fit.top, shownRect.top, 1);
        assertEquals(fit.right, shownRect.right, 1);
        assertEquals(fit.bottom, shownRect.bottom, 1);
    }

    @Test
    public void unchangedPhotoKeepsItsFileAndATurnedOneIsSavedAnew() throws Exception {
        String[] before = screen.activity.getCacheDir().list();
        assertEquals(Arrays.asList(before), Arrays.asList(send()));

        screen.shoot(CameraScreen.photo());
        screen.click(R.id.link_camera_edit_rotate);
        String[] after = send();
        assertEquals(3, after.length);
        String shot = after[1].substring(0, after[1].length() - 4);
        assertTrue(after[2], after[2].matches(shot + "\\d{13}\\.jpg"));
        // Pixels turned by a matrix are not drawn under Robolectric's legacy graphics: sizes are checked.
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(screen.activity.getCacheDir(), after[2]).getPath(), size);
        assertEquals(300, size.outWidth);
        assertEquals(400, size.outHeight);
    }

    @Test
    public void photoCutToTheRedQuarterKeepsThatQuarterOnly() throws Exception {
        screen.click(R.id.link_camera_edit_crop);
        Rect frame = screen.activity.cropImageView.getCurrentRect();
        // The quarter left turned: screen x 0..160 (photo y 0..150), upper half (photo x 200..400).
        drag(frame.right, frame.bottom, frame.left + frame.width() / 2, frame.top + frame.height() / 2);
        screen.click(R.id.link_camera_edit_crop);
        String[] files = send();
        assertEquals(2, files.length);
        Bitmap saved = BitmapFactory.decodeFile(new File(screen.activity.getCacheDir(), files[1]).getPath());
        assertEquals(200, saved.getWidth(), 2);
        assertEquals(150, saved.getHeight(), 2);
        for (int y = 3; y < saved.getHeight() - 3; y += 4) {
            for (int x = 3; x < saved.getWidth() - 3; x += 4) {
                int color = saved.getPixel(x, y);
                assertTrue(x + "," + y, Color.red(color) > 170 && Color.green(color) < 70);
            }
        }
    }

    private void drag(int fromX, int fromY, int toX, int toY) {
        View view = screen.activity.cropImageView;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void enhancedPictureAndBackToTheShot() throws Exception {
        Bitmap shot = shown();
        screen.click(R.id.link_camera_edit_enhance);
        Bitmap enhanced = shown();
        assertNotSame(shot, enhanced);
        // The grey ground is stretched to black; the shot keeps its grey.
        assertTrue(Color.red(enhanced.getPixel(100, 200)) < 20);
        assertEquals(60, Color.red(shot.getPixel(100, 200)), 4);
        screen.click(R.id.link_camera_edit_restore);
        assertSame(shot, shown());
    }

    @Test
    public void leavingReleasesTheBitmapsAndANewPhotoLoads() throws Exception {
        Bitmap shot = shown();
        screen.activity.onBackPressed();
        CameraScreen.idle();
        assertTrue(shot.isRecycled());
        assertEquals(View.GONE, screen.activity.cropImageView.getVisibility());
        assertTrue(screen.activity.findViewById(R.id.link_camera_take_picture_button).isShown());

        Bitmap small = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        small.eraseColor(Color.BLUE);
        screen.shoot(CameraScreen.jpeg(small));
        assertEquals(200, shown().getWidth());
        assertFalse(shown().isRecycled());
        assertTrue(screen.activity.cropImageView.isShown());
    }
}
