package com.evrebex.liblink.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Bitmap operations of the photo's edit view.
 */
public class ImageUtils {

    private static final String TAG = "ImageUtils";

    /** The rectangle an image of width x height takes when fitted whole and centred in the screen. */
    public static Rect computeFitRect(int width, int height, int screenWidth, int screenHeight) {
        float scale = Math.min((float) screenWidth / width, (float) screenHeight / height);
        int w = Math.round(width * scale);
        int h = Math.round(height * scale);
        int left = (screenWidth - w) / 2;
        int top = (screenHeight - h) / 2;
        return new Rect(left, top, left + w, top + h);
    }

    /** The bitmap turned by degrees (clockwise); the same bitmap for whole turns. */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Writes the bitmap as a JPEG file; false when it could not be written. */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        try (OutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            AppLog.log(TAG, "saving " + path + " failed: " + e);
            return false;
        }
    }
}
