/*
 * Click listener for the startup screen: it first records that the first start is done, then moves
 * on to the remote control screen.
 */
package com.evrebex.link.activities;

import android.view.View;

class StartupClickListener implements View.OnClickListener {
    final RemoteControlHDStartupActivity activity;

    StartupClickListener(RemoteControlHDStartupActivity startup_activity) {
        activity = startup_activity;
    }

    @Override
    public void onClick(View view) {
        activity.markFirstStartDone();
        activity.goToRemoteControl();
    }
}
