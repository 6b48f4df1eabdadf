package com.norreria.app.paperscan.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the vendor's native paper-detection library. A small Java replacement: it finds a
 * bright page on a darker ground in a picture's luminance and gives the page's four corners
 * (clockwise from the top left, in the picture's pixels), and it crops a JPEG to such corners
 * and stretches its contrast.
 */
public class HexinUtil {

    /** Corners of the last detection; null when no page was found. */
    public Point[] lastPts;

    public HexinUtil(Context context) {
    }

    public Point[] detectPaper(byte[] data, int width, int height) {
        lastPts = detectPaper(data, width, height, lastPts, 0);
        return lastPts;
    }

    /**
     * data is an NV21 preview frame, whose first width x height bytes are the luminance. The
     * earlier corners and the flags are tracking hints of the native library; this replacement
     * detects each frame afresh.
     */
    public Point[] detectPaper(byte[] data, int width, int height, Point[] lastPts, int flags) {
        return findCorners(data, width, height);
    }

    public Point[] detectPaperJpeg(byte[] data) {
        lastPts = detectPaperJpeg(data, lastPts, 0);
        return lastPts;
    }

    /** As {@link #detectPaper(byte[], int, int, Point[], int)} for a JPEG picture. */
    public Point[] detectPaperJpeg(byte[] data, Point[] lastPts, int flags) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            return null;
        }
        int[] pixels = pixels(bitmap);
        byte[] luma = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            luma[i] = (byte) luma(pixels[i]);
        }
        return findCorners(luma, bitmap.getWidth(), bitmap.getHeight());
    }

    /** The JPEG cut to the corners (the whole picture without them) as a grey, high-contrast page. */
    public byte[] enhancePaper(byte[] data, Point[] pts) {
        return crop(data, pts, true);
    }

    /** The JPEG cut to the corners (the whole picture without them) with its colours stretched. */
    public byte[] enhancePhoto(byte[] data, Point[] pts) {
        return crop(data, pts, false);
    }

    /**
     * Splits the luminance by Otsu's threshold and takes the bright pixels that lie furthest
     * towards each corner. Null for a flat picture or when the bright part is not page-sized.
     */
    private static Point[] findCorners(byte[] luma, int width, int height) {
        int step = Math.max(1, Math.max(width, height) / 200);
        int[] histogram = new int[256];
        int count = 0;
        for (int y = 0; y < height; y += step) {
            for (int x = 0; x < width; x += step) {
                histogram[luma[y * width + x] & 0xff]++;
                count++;
            }
        }
        if (rank(histogram, count - 1) - rank(histogram, 0) < 48) {
            return null;
        }
        int threshold = otsu(histogram, count);
        Point tl = new Point(), tr = new Point(), br = new Point(), bl = new Point();
        int minSum = Integer.MAX_VALUE, maxSum = Integer.MIN_VALUE;
        int minDiff = Integer.MAX_VALUE, maxDiff = Integer.MIN_VALUE;
        int bright = 0;
        for (int y = 0; y < height; y += step) {
            for (int x = 0; x < width; x += step) {
                if ((luma[y * width + x] & 0xff) <= threshold) {
                    continue;
                }
                bright++;
                if (x + y < minSum) {
                    minSum = x + y;
                    tl.set(x, y);
                }
                if (x + y > maxSum) {
                    maxSum = x + y;
                    br.set(x, y);
                }
                if (x - y > maxDiff) {
                    maxDiff = x - y;
                    tr.set(x, y);
                }
                if (x - y < minDiff) {
                    minDiff = x - y;
                    bl.set(x, y);
                }
            }
        }
        if (bright < count / 20 || bright > count * 19 / 20) {
            return null;
        }
        return new Point[]{tl, tr, br, bl};
    }

    private static int otsu(int[] histogram, int count) {
        long sum = 0;
        for (int i = 0; i < 256; i++) {
            sum += (long) i * histogram[i];
        }
        long sumBelow = 0;
        int below = 0;
        int threshold = 0;
        double best = -1;
        for (int t = 0; t < 256 && below < count; t++) {
            below += histogram[t];
            sumBelow += (long) t * histogram[t];
            int above = count - below;
            if (below == 0 || above == 0) {
                continue;
            }
            double gap = (double) sumBelow / below - (double) (sum - sumBelow) / above;
            double between = (double) below * above * gap * gap;
            if (between > best) {
                best = between;
                threshold = t;
            }
        }
        return threshold;
    }

    /** The value the given number of darker samples lie below. */
    private static int rank(int[] histogram, int rank) {
        int seen = 0;
        for (int i = 0; i < 256; i++) {
            seen += histogram[i];
            if (seen > rank) {
                return i;
            }
        }
        return 255;
    }

    /** Maps the quadrilateral onto a rectangle and stretches the darkest and brightest 1 % apart, unless they lie close. */
    private static byte[] crop(byte[] data, Point[] pts, boolean paper) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] source = pixels(bitmap);
        Point[] q = pts != null ? pts : new Point[]{new Point(0, 0), new Point(w - 1, 0),
                new Point(w - 1, h - 1), new Point(0, h - 1)};
        int outWidth = Math.max(2, Math.max(distance(q[0], q[1]), distance(q[3], q[2])) + 1);
        int outHeight = Math.max(2, Math.max(distance(q[0], q[3]), distance(q[1], q[2])) + 1);
        int[] out = new int[outWidth * outHeight];
        int[] histogram = new int[256];
        for (int v = 0; v < outHeight; v++) {
            float fv = (float) v / (outHeight - 1);
            for (int u = 0; u < outWidth; u++) {
                float fu = (float) u / (outWidth - 1);
                float x = (1 - fu) * (1 - fv) * q[0].x + fu * (1 - fv) * q[1].x + fu * fv * q[2].x
                        + (1 - fu) * fv * q[3].x;
                float y = (1 - fu) * (1 - fv) * q[0].y + fu * (1 - fv) * q[1].y + fu * fv * q[2].y
                        + (1 - fu) * fv * q[3].y;
                int color = source[clamp(Math.round(y), h) * w + clamp(Math.round(x), w)];
                out[v * outWidth + u] = color;
                histogram[luma(color)]++;
            }
        }
        int low = rank(histogram, out.length / 100);
        int range = rank(histogram, out.length - 1 - out.length / 100) - low;
        if (range < 48) {
            // A flat picture (a blank page) keeps its values.
            low = 0;
            range = 255;
        }
        for (int i = 0; i < out.length; i++) {
            int c = out[i];
            if (paper) {
                int grey = stretch(luma(c), low, range);
                out[i] = Color.rgb(grey, grey, grey);
            } else {
                out[i] = Color.rgb(stretch(Color.red(c), low, range), stretch(Color.green(c), low, range),
                        stretch(Color.blue(c), low, range));
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Bitmap.createBitmap(out, outWidth, outHeight, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        return bytes.toByteArray();
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    private static int luma(int color) {
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
    }

    private static int stretch(int value, int low, int range) {
        return clamp((value - low) * 255 / range, 256);
    }

    private static int clamp(int value, int size) {
        return Math.max(0, Math.min(size - 1, value));
    }

    private static int distance(Point a, Point b) {
        return (int) Math.hypot(a.x - b.x, a.y - b.y);
    }
}
