package com.evrebex.liblink.view.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * The photo's edit view: an ImageView drawn through the matrix its controller sets, with a crop
 * frame inside the image's displayed rectangle. The user drags the frame's edges or, from
 * inside, the whole frame.
 */
public class CropImageView extends ImageView {

    /** Reach of an edge for a touch, and the frame's smallest side, in pixels. */
    private static final int TOUCH_ZONE = 48;
    private static final int LEFT = 1;
    private static final int TOP = 2;
    private static final int RIGHT = 4;
    private static final int BOTTOM = 8;
    private static final int MOVE = 16;

    private final Paint framePaint = new Paint();
    private Rect bounds;
    private Rect cropRect;
    private boolean cropEnabled;
    private int dragging;
    private int lastX;
    private int lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(3);
        framePaint.setColor(Color.WHITE);
    }

    public void setCropEnabled(boolean enabled) {
        cropEnabled = enabled;
        invalidate();
    }

    public boolean isCropEnabled() {
        return cropEnabled;
    }

    /** True once the view is laid out, so a crop frame can be placed on it. */
    public boolean isCropReady() {
        return getWidth() > 0 && getHeight() > 0;
    }

    public void resetCrop() {
        bounds = null;
        cropRect = null;
        invalidate();
    }

    /** The crop frame; the displayed rectangle while there is none. */
    public Rect getCurrentRect() {
        return cropRect == null ? getDisplayRect() : new Rect(cropRect);
    }

    /** Where the image is shown; the whole view while no region is set. */
    public Rect getDisplayRect() {
        return bounds == null ? new Rect(0, 0, getWidth(), getHeight()) : new Rect(bounds);
    }

    /**
     * The image is shown in rect; the frame covers it whole. The angle (the image's turn from its
     * base) needs no handling here, as rect is already the turned image's.
     */
    public void setCropRegion(Rect rect, int angle) {
        bounds = new Rect(rect);
        cropRect = new Rect(rect);
        invalidate();
    }

    /** As {@link #setCropRegion(Rect, int)}, but a frame the user set follows the image by matrix. */
    public void setCropRegion(Matrix matrix, Rect rect, int angle) {
        RectF frame = cropRect == null || cropRect.equals(bounds) ? null : new RectF(cropRect);
        setCropRegion(rect, angle);
        if (frame != null) {
            matrix.mapRect(frame);
            Rect moved = new Rect();
            frame.round(moved);
            if (moved.intersect(rect)) {
                cropRect = moved;
            }
        }
    }

    /**
     * The frame's corners (clockwise from the top left) in the image's own frame: relative to
     * area, the image's displayed rectangle, and turned back by angle (0, 90, 180 or 270,
     * clockwise).
     */
    public Point[] getCropPoints(Rect area, int angle) {
        Rect r = getCurrentRect();
        Point[] points = {new Point(r.left, r.top), new Point(r.right, r.top),
                new Point(r.right, r.bottom), new Point(r.left, r.bottom)};
        for (Point point : points) {
            int height = area.height();
            int width = area.width();
            point.offset(-area.left, -area.top);
            for (int turned = 0; turned < angle; turned += 90) {
                point.set(height - point.y, point.x);
                int side = width;
                width = height;
                height = side;
            }
        }
        return points;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cropEnabled && cropRect != null) {
            canvas.save();
            canvas.clipOutRect(cropRect);
            canvas.drawColor(0x99000000);
            canvas.restore();
            canvas.drawRect(cropRect, framePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!cropEnabled || cropRect == null) {
            return super.onTouchEvent(event);
        }
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = (Math.abs(x - cropRect.left) < TOUCH_ZONE ? LEFT : 0)
                        | (Math.abs(x - cropRect.right) < TOUCH_ZONE ? RIGHT : 0)
                        | (Math.abs(y - cropRect.top) < TOUCH_ZONE ? TOP : 0)
                        | (Math.abs(y - cropRect.bottom) < TOUCH_ZONE ? BOTTOM : 0);
                if (dragging == 0 && cropRect.contains(x, y)) {
                    dragging = MOVE;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                drag(x - lastX, y - lastY);
                break;
            default:
                dragging = 0;
                break;
        }
        lastX = x;
        lastY = y;
        return true;
    }

    private void drag(int dx, int dy) {
        Rect r = new Rect(cropRect);
        if (dragging == MOVE) {
            r.offset(Math.max(bounds.left - r.left, Math.min(dx, bounds.right - r.right)),
                    Math.max(bounds.top - r.top, Math.min(dy, bounds.bottom - r.bottom)));
        } else {
            r.left += (dragging & LEFT) != 0 ? dx : 0;
            r.right += (dragging & RIGHT) != 0 ? dx : 0;
            r.top += (dragging & TOP) != 0 ? dy : 0;
            r.bottom += (dragging & BOTTOM) != 0 ? dy : 0;
            r.set(Math.max(r.left, bounds.left), Math.max(r.top, bounds.top),
                    Math.min(r.right, bounds.right), Math.min(r.bottom, bounds.bottom));
        }
        if (r.width() >= TOUCH_ZONE && r.height() >= TOUCH_ZONE) {
            cropRect = r;
            invalidate();
        }
    }
}
