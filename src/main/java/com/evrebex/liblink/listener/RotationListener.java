package com.evrebex.liblink.listener;

/**
 * Told when the angle the screen's content is shown at changes.
 */
public interface RotationListener {

    void onRotationChanged(int rotation);
}
