/*
 * Handles a tap on the highlighted icon of the first-boot guide. It reports the tap with a fixed
 * label, closes the guide and marks first boot as done, then asks the activity to acquire the PC
 * installer.
 */
package com.evrebex.link.activities;

import android.view.View;

import com.evrebex.liblink.util.EventReporter;

class GuideUpdateClickListener implements View.OnClickListener {
    final RemoteControlActivity activity;

    GuideUpdateClickListener(RemoteControlActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        EventReporter.onEventWithLabel(activity, "RemoteControlActivity", "\u5f15\u5bfc\u9875\u83b7\u53d6\u5b89\u88c5\u5305");
        //移除操作
        activity.dismissHighlight();
        activity.markFirstBootDone();
        activity.acquirePcInstaller();
    }
}
