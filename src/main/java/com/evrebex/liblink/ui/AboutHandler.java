package com.evrebex.liblink.ui;

import android.os.Handler;
import android.os.Message;

/**
 * Handles the delayed tap reset; 291 equals AboutFragment's resetMessageId 0x123.
 */
class AboutHandler extends Handler {
    final AboutFragment fragment;

    AboutHandler(AboutFragment aboutFragment) {
        this.fragment = aboutFragment;
    }

    @Override
    public void handleMessage(Message msg) {
        int what = msg.what;
        // resets the tap counter once the taps stop
        if (what == 291) {
            fragment.tapCount = 0;
        }
    }
}
