/*
 * Handles the PC installer button in the remote control title bar. It reports the click with a
 * fixed label and then asks the activity to acquire the PC installer.
 */
package com.evrebex.link.activities;

import android.view.View;

import com.evrebex.liblink.util.EventReporter;

class UpdateClickListener implements View.OnClickListener {
    final RemoteControlActivity activity;

    UpdateClickListener(RemoteControlActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        EventReporter.onEventWithLabel(activity, "RemoteControlActivity", "\u83b7\u53d6\u5b89\u88c5\u5305");
        activity.acquirePcInstaller();
    }
}
