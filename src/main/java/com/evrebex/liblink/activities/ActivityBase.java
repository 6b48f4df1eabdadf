package com.evrebex.liblink.activities;

import android.app.Activity;

import com.evrebex.liblink.message2.ReconnectManager;

/**
 * Base of the library's screens. A resumed screen lets the reconnect manager start a reconnect
 * that was put off while the app was in the background.
 */
public class ActivityBase extends Activity {

    private boolean idle = true;

    /** True while the screen is not in front. */
    public boolean isIdle() {
        return idle;
    }

    @Override
    protected void onResume() {
        super.onResume();
        idle = false;
        ReconnectManager.getInstance().onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        idle = true;
    }
}
