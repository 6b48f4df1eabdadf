/*
 * Draws the scan overlay: a mask around a centred square, the square's outline, and the latest
 * candidate points. Points arrive from the decode thread through addPossibleResultPoint and are
 * drawn on the UI thread, so both sides lock the same list. Point positions are mapped from
 * preview-frame coordinates into view coordinates using CameraManager's preview size and display
 * orientation.
 */
package com.renvivex.Zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.renvivex.Zxing.camera.CameraManager;
import com.renvivex.qrscanlib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lies over the camera preview: darkens all but a centred square frame and marks the points
 * the decoder reports as it finds them.
 */
public final class ViewfinderView extends View {

    /**
     * Once the list passes this size, its oldest point is dropped, so at most twenty of the newest
     * points remain.
     */
    private static final int MAX_POINTS = 20;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int maskColor;
    private final int frameColor;
    private final int pointColor;
    private final List<ResultPoint> possibleResultPoints = new ArrayList<>();

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maskColor = context.getResources().getColor(R.color.viewfinder_mask);
        frameColor = context.getResources().getColor(R.color.viewfinder_frame);
        pointColor = context.getResources().getColor(R.color.possible_result_points);
    }

    /** Clears the marked points and redraws. */
    public void drawViewfinder() {
        synchronized (possibleResultPoints) {
            possibleResultPoints.clear();
        }
        invalidate();
    }

    /** Called from the decode thread. */
    public void addPossibleResultPoint(ResultPoint point) {
        synchronized (possibleResultPoints) {
            possibleResultPoints.add(point);
            if (possibleResultPoints.size() > MAX_POINTS) {
                possibleResultPoints.remove(0);
            }
        }
        // Uses postInvalidate rather than invalidate because this runs off the UI thread.
        postInvalidate();
    }

    /** The square the user is asked to hold the code in, in view coordinates. */
    public Rect getFramingRect() {
        // The side is five eighths of the shorter view side. A 1080 x 1920 view gives a side of
        // 675, left 202 and top 622.
        int side = Math.min(getWidth(), getHeight()) * 5 / 8;
        int left = (getWidth() - side) / 2;
        int top = (getHeight() - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        Rect frame = getFramingRect();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(maskColor);
        // The four fills cover everything outside the frame without overlap: the full-width band
        // above, the two side strips, and the full-width band below.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
        paint.setColor(frameColor);
        canvas.drawRect(frame, paint);

        CameraManager camera = CameraManager.get();
        // With no manager, or no preview size read yet, only the mask and the frame are drawn.
        if (camera == null || camera.getPreviewWidth() == 0) {
            return;
        }
        // The preview fills this view turned by the display orientation; map frame points to it.
        float w = camera.getPreviewWidth();
        float h = camera.getPreviewHeight();
        int orientation = camera.getDisplayOrientation();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(pointColor);
        synchronized (possibleResultPoints) {
            for (ResultPoint p : possibleResultPoints) {
                float x = p.getX();
                float y = p.getY();
                // At orientation 90, preview point (x, y) lands at view fraction ((h - y) / h, x /
                // w). With a 640 x 480 preview, (320, 120) maps to (0.75, 0.5).
                float fx = orientation == 0 ? x / w : orientation == 90 ? (h - y) / h
                        : orientation == 180 ? (w - x) / w : y / h;
                float fy = orientation == 0 ? y / h : orientation == 90 ? x / w
                        : orientation == 180 ? (h - y) / h : (w - x) / w;
                canvas.drawCircle(fx * width, fy * height, 6f, paint);
            }
        }
    }
}
