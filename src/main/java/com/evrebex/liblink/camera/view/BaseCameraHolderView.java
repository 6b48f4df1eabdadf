package com.evrebex.liblink.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.evrebex.liblink.R;

/**
 * The camera screen's mode selector: three mode labels (top, middle, bottom for the video, photo and
 * automatic modes) that slide to their mode's position, and the take-picture button, which the photo
 * and automatic modes use.
 */
public abstract class BaseCameraHolderView extends LinearLayout
        implements ViewTreeObserver.OnGlobalLayoutListener {

    protected View topView;
    protected View middleView;
    protected View bottomView;
    /** Y of the label layout for each mode, by mode minus baseIndex; set after the first layout. */
    protected int[] positions;
    protected int baseIndex;
    private LinearLayout modeLayout;
    private View takePictureButton;
    private int selected;
    private boolean takePictureClickable = true;

    public BaseCameraHolderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setDefaultMode();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        modeLayout = (LinearLayout) findViewById(R.id.link_camera_mode_layout);
        topView = findViewById(R.id.link_camera_mode_video);
        middleView = findViewById(R.id.link_camera_mode_photo);
        bottomView = findViewById(R.id.link_camera_mode_auto);
        takePictureButton = findViewById(R.id.link_camera_take_picture_button);
        modeLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        positionLayout(modeLayout, this);
    }

    /** Sets baseIndex, the number of the video mode. */
    protected abstract void setDefaultMode();

    /** Fills positions from the laid-out labels and stops listening to layouts. */
    protected abstract void positionLayout(LinearLayout targetLayout,
                                           ViewTreeObserver.OnGlobalLayoutListener onGlobalListener);

    /** Shows the given mode number. */
    public abstract void dispatchMode(int mode);

    protected void enterVideoMode() {
        select(0);
    }

    protected void enterPhotoMode() {
        select(1);
    }

    protected void enterAutomaticMode() {
        select(2);
    }

    /** True in the photo and automatic modes while the take-picture button is enabled. */
    public boolean canTakePicture() {
        return selected != 0 && takePictureClickable;
    }

    public void setTakePictureClickAble(boolean clickable) {
        takePictureClickable = clickable;
        takePictureButton.setAlpha(clickable ? 1f : 0.4f);
    }

    private void select(int index) {
        selected = index;
        View[] labels = {topView, middleView, bottomView};
        for (int i = 0; i < labels.length; i++) {
            labels[i].setAlpha(i == index ? 1f : 0.5f);
        }
        takePictureButton.setVisibility(index == 0 ? INVISIBLE : VISIBLE);
        if (positions != null) {
            modeLayout.setY(positions[index]);
        }
    }
}
