/*
 * View that places a layout at one of three vertical positions, one for each camera mode 2, 3 and
 * 4. positionLayout reads the top, middle and bottom view heights once and stores one position per
 * mode, indexed by mode minus baseIndex. dispatchMode sends a mode number to the matching enter
 * method.
 */
package com.evrebex.link.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.evrebex.liblink.camera.view.BaseCameraHolderView;

public class CameraHolderView extends BaseCameraHolderView {
    private final int videoMode;
    private final int photoMode;
    private final int automaticMode;

    public CameraHolderView(Context context) {
        this(context, null, 0);
    }

    public CameraHolderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraHolderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        videoMode = 2;
        photoMode = 3;
        automaticMode = 4;
    }

    @Override
    protected void setDefaultMode() {
        // With a base index of 2, modes 2, 3 and 4 land in slots 0, 1 and 2 of the three-slot
        // positions array.
        baseIndex = 2;
    }

    @Override
    protected void positionLayout(LinearLayout targetLayout, ViewTreeObserver.OnGlobalLayoutListener onGlobalListener) {
        int topHeight = topView.getHeight();
        int middleHeight = middleView.getHeight();
        int bottomHeight = bottomView.getHeight();

        int location = (int) targetLayout.getY();
        // Offsets are taken from the layout's current Y, and integer halves truncate. With top
        // 100, middle 80 and bottom 60, video sits 70 above it, photo 20 below and automatic 90
        // below.
        int videoLocation = location - (middleHeight + bottomHeight) / 2;
        int photoLocation = location + (topHeight - bottomHeight) / 2;
        int automaticLocation = location + (topHeight + middleHeight) / 2;

        positions = new int[3];
        positions[videoMode - baseIndex] = videoLocation;
        positions[photoMode - baseIndex] = photoLocation;
        positions[automaticMode - baseIndex] = automaticLocation;

        ViewTreeObserver obs = targetLayout.getViewTreeObserver();
        // The listener is removed so positions are computed once. The layout then starts at the
        // video mode's position.
        obs.removeGlobalOnLayoutListener(onGlobalListener);
        targetLayout.setY(positions[videoMode - baseIndex]);
    }

    @Override
    public void dispatchMode(int mode) {
        // Any mode other than 3 or 4 falls back to the video mode.
        switch (mode) {
            case 3:
                enterPhotoMode();
                break;
            case 4:
                enterAutomaticMode();
                break;
            default:
                enterVideoMode();
                break;
        }
    }

}
