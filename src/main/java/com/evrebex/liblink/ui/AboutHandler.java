package com.evrebex.liblink.ui;

import android.os.Handler;
import android.os.Message;

/**
 * Handles the delayed tap reset, AboutFragment's resetMessageId.
 */
class AboutHandler extends Handler {
    final AboutFragment fragment;

    AboutHandler(AboutFragment aboutFragment) {
        this.fragment = aboutFragment;
    }

    @Override
    public void handleMessage(Message msg) {
        // resets the tap counter once the taps stop
        if (msg.what == fragment.resetMessageId) {
            fragment.tapCount = 0;
        }
    }
}
