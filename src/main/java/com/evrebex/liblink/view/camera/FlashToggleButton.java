package com.evrebex.liblink.view.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.evrebex.liblink.R;

/**
 * The camera screen's flash button; it shows whether the flash is on.
 */
public class FlashToggleButton extends ImageButton {

    private boolean flashOn;

    public FlashToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFlashOn(false);
    }

    public boolean isFlashOn() {
        return flashOn;
    }

    public void setFlashOn(boolean on) {
        flashOn = on;
        setImageResource(on ? R.drawable.link_camera_flash_on : R.drawable.link_camera_flash_off);
        setContentDescription(getContext().getString(on ? R.string.link_camera_flash_on
                : R.string.link_camera_flash_off));
    }

    /** Switches the state and returns the new one. */
    public boolean toggle() {
        setFlashOn(!flashOn);
        return flashOn;
    }
}
