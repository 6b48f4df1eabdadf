/*
 * Handles a click on the first-boot guide. It dismisses the highlight through the activity and
 * then stores that first boot is over, so later launches skip the guide.
 */
package com.evrebex.link.activities;

import android.view.View;

class DismissGuideClickListener implements View.OnClickListener {
    final RemoteControlActivity activity;

    DismissGuideClickListener(RemoteControlActivity activity) {this.activity = activity;}

    @Override
    public void onClick(View view) {
        //移除操作
        activity.dismissHighlight();
        activity.markFirstBootDone();
    }
}
