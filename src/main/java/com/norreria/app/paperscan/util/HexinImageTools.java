/*
 * Paper-detection helper that keeps the last detected corner points and maps them between camera
 * image space and screen space. Detecting on a preview frame or on JPEG data updates lastPts.
 * correctedPts then rotates those points by the preview rotation about the image center, scales
 * them to the screen, and keeps a backup that resetLastEditPts restores. setPts and resetPts remap
 * four corners between the screen rectangle and another rectangle for quarter turns, and
 * enCorrectedPts maps screen points back to picture size.
 */
package com.norreria.app.paperscan.util;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;

import com.evrebex.liblink.AppConfig;

public class HexinImageTools extends HexinUtil {

    private int previewWidth, previewHeight;

    /**
     * Screen bounds are read from AppConfig once, when the object is built.
     */
    private final Rect screenRect = new Rect(0, 0, AppConfig.screenWidth,
            AppConfig.screenHeight);

    private Rect mLastSrcRect;
    private int mLastRotation;

    private Point[] correctedPts;
    private Point[] mBackupCorrectedPts;
    private int previewRotation;
    private int pictureWidth;
    private int pictureHeight;

    public HexinImageTools(Context context) {

        super(context.getApplicationContext());
    }

    public void setPreviewRotation(int rotation) {
        previewRotation = rotation;
    }

    public Point[] getCorrectedPts() {
        return correctedPts;
    }

    @Override
    public Point[] detectPaper(byte[] data, int width, int height) {

        // Passes the previous points and 0 to the base detector, then rebuilds the screen-space
        // copies from the new result.
        lastPts = detectPaper(data, width, height, lastPts, 0);


        correctedPts(width, height);
        return lastPts;
    }

    public Point[] detectPaper(byte[] data) {
        // Uses the size from setPreviewSize; both values are 0 until it is called.
        return detectPaper(data, previewWidth, previewHeight);
    }

    @Override
    public Point[] detectPaperJpeg(byte[] data) {
        lastPts = detectPaperJpeg(data, lastPts, 0);
        correctedPts(pictureWidth, pictureHeight);
        return lastPts;
    }

    public byte[] enhancePaper(byte[] data) {
        return super.enhancePaper(data, lastPts);
    }

    public byte[] enhancePhoto(byte[] data) {
        return super.enhancePhoto(data, lastPts);
    }

    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    public void setPictureSize(int width, int height) {
        pictureWidth = width;
        pictureHeight = height;
    }

    private synchronized void correctedPts(int width, int height) {
        if (lastPts == null) {
            correctedPts = null;
            mBackupCorrectedPts = null;
        } else {
            correctedPts = copyPts(lastPts);
            // A zero width or height leaves the points unscaled and unrotated, which avoids
            // dividing by zero below.
            if (width != 0 && height != 0) {
                for (Point point : correctedPts) {
                    rotatePoint(point, new Point(width / 2, height / 2),
                            previewRotation);
                    // Example: with rotation 0, a 1280x720 preview and a 1920x1080 screen, the
                    // point (640, 360) becomes (960, 540).
                    point.x = point.x * AppConfig.screenWidth / width;
                    point.y = point.y * AppConfig.screenHeight / height;
                }
            }
            // A copy of its own, taken once the points are on screen, so edits to the returned
            // points leave the backup as detected.
            mBackupCorrectedPts = copyPts(correctedPts);
        }
    }

    /**
     * pts is only checked for null. The current screen points are what get mapped from the screen
     * rectangle into result, and (rotation + 360) % 360 turns -90 into 270.
     */
    public Point[] setPts(Point[] pts, int rotation, Rect result) {
        if (correctedPts == null || pts == null)
            return null;
        Point[] newPts = new Point[4];
        for (int i = 0; i < newPts.length; i++) {
            newPts[i] = new Point();
        }
        return doPointMatchToRect(correctedPts, newPts, screenRect, result,
                (rotation + 360) % 360);
    }

    public void resetLastEditPts() {
        correctedPts = copyPts(mBackupCorrectedPts);
        mLastSrcRect = null;
    }

    public Point[] resetPts(Point[] pts, int rotation, Rect source) {
        Point[] result;
        if (pts == null) {
            result = null;
        } else {
            result = new Point[4];
            for (int i = 0; i < result.length; i++) {
                result[i] = new Point();
            }
            result = doPointMatchToRect(pts, result, source, screenRect,
                    (rotation + 360) % 360);
        }

        return result;
    }

    /**
     * Remaps four corners from source to target for 90, 180 and 270 degrees, shifting the corner
     * index along with the turn. Any other angle returns a copy of pts and ignores result, so pts
     * needs at least four points.
     */
    private Point[] doPointMatchToRect(Point[] pts, Point[] result,
                                       Rect source, Rect target, int rotation) {
        switch (rotation) {
            case 90:
                for (int i = 0; i < result.length; i++) {
                    // At 90 degrees, corner i takes corner (i + 3) % 4, so result 0 comes from pts
                    // 3. Source x scales into target y, and flipped source y scales into target x.
                    int index = (i + 3) % 4;
                    result[i].y = (pts[index].x - source.left)
                            * target.height() / source.width();
                    result[i].x = (source.height() - pts[index].y)
                            * target.width() / source.height() + target.left;
                }
                break;
            case 180:
                for (int i = 0; i < result.length; i++) {
                    int index = (i + 2) % 4;
                    // The half turn mirrors both axes within the source size only, with no scaling
                    // to the target and no offset.
                    result[i].x = source.width() - pts[index].x;
                    result[i].y = source.height() - pts[index].y;
                }
                break;
            case 270:
                for (int i = 0; i < result.length; i++) {
                    int index = (i + 1) % 4;
                    result[i].x = pts[index].y * target.width()
                            / source.height() + target.left;
                    result[i].y = target.height() - (pts[index].x - source.left)
                            * target.height() / source.width();
                }
                break;
            default:
                result = copyPts(pts);
                break;
        }
        return result;
    }

    public Point[] enCorrectedPts(Point[] pts) {
        Point[] results;
        if (pts == null) {
            results = null;
        } else {
            results = copyPts(pts);
            for (Point point : results) {
                rotatePoint(point, new Point(AppConfig.screenWidth / 2,
                        AppConfig.screenHeight / 2), previewRotation);

                // Rotates about the screen center, then scales to picture size; while the picture
                // size is still 0, every coordinate becomes 0.
                point.x = point.x * pictureWidth / AppConfig.screenWidth;
                point.y = point.y * pictureHeight / AppConfig.screenHeight;

            }
        }
        return results;
    }

    private Point[] copyPts(Point[] pts) {
        Point[] results;
        if (pts == null) {
            results = null;
        } else {
            int size = pts.length;
            results = new Point[size];
            for (int i = 0; i < size; i++) {
                results[i] = new Point(pts[i].x, pts[i].y);
            }
        }
        return results;
    }

    private void rotatePoint(Point point, Point rotationCenter,
                             float rotationAngleDegree) {
        // rotate specified degrees around rotation center
        float dx, dy;
        // Converts degrees to radians and applies the standard rotation about the center; the int
        // casts truncate toward zero.
        float rotationAngle = (float) (rotationAngleDegree * Math.PI / 180.0);
        float cosAlpha = (float) Math.cos(rotationAngle);
        float sinAlpha = (float) Math.sin(rotationAngle);
        dx = point.x - rotationCenter.x;
        dy = point.y - rotationCenter.y;
        point.x = (int) (cosAlpha * dx - sinAlpha * dy + rotationCenter.x);
        point.y = (int) (sinAlpha * dx + cosAlpha * dy + rotationCenter.y);
    }


    /**
     * Clears all held points, so resets and setPts see null until the next detection.
     */
    public void onDestroy() {
        correctedPts = null;
        mBackupCorrectedPts = null;
        lastPts = null;
    }
}
