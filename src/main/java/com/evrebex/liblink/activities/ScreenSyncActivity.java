package com.evrebex.liblink.activities;

/**
 * Shows the PC's screen stream like the remote screen, without sending touches.
 */
public class ScreenSyncActivity extends BaseRemoteScreenActivity {

    @Override
    protected boolean isTouchEnabled() {
        return false;
    }
}
