/*
 * Handles the startup screen's delayed message: it opens the remote control unless the first-start
 * guide is showing and the channel config does not skip it.
 */
package com.evrebex.link.activities;

import android.os.Handler;
import android.os.Message;

import com.evrebex.liblink.util.ChannelConfig;

class StartupHandler extends Handler {
    final RemoteControlHDStartupActivity activity;

    StartupHandler(RemoteControlHDStartupActivity startup_activity) {
        super();
        activity = startup_activity;
    }

    @Override
    public void handleMessage(Message message) {
        if (!activity.firstStartShown || ChannelConfig.shouldSkipGuide())
            activity.goToRemoteControl();
    }
}
