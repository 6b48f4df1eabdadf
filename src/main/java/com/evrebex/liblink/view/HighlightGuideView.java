package com.evrebex.liblink.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evrebex.liblink.R;

/**
 * A first-start guide over the screen: it dims everything but one spot (the PC installer button),
 * which it draws and explains. A tap on the spot calls the icon listener, a tap elsewhere the click
 * listener.
 */
public class HighlightGuideView extends View {

    private final Rect highlight;
    private final Drawable icon;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnClickListener iconListener;

    public HighlightGuideView(Context context, Rect highlight) {
        super(context);
        this.highlight = highlight;
        icon = context.getDrawable(R.drawable.link_main_aquire_pc_installer);
        icon.setBounds(highlight);
        paint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
        setVisibility(GONE);
    }

    public void show() {
        setVisibility(VISIBLE);
        bringToFront();
    }

    public void dismiss() {
        setVisibility(GONE);
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /** True while the guide shows: it keeps Back until it is closed. */
    public boolean consumeBack() {
        return getParent() != null && getVisibility() == VISIBLE;
    }

    public void setOnHighlightIconClickListener(OnClickListener listener) {
        iconListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xB0000000);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        canvas.drawRect(highlight, paint);
        icon.draw(canvas);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(getContext().getString(R.string.link_guide_pc_installer), paint.getTextSize(),
                highlight.bottom + 2 * paint.getTextSize(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && iconListener != null
                && highlight.contains((int) event.getX(), (int) event.getY())) {
            iconListener.onClick(this);
            return true;
        }
        return super.onTouchEvent(event);
    }
}
