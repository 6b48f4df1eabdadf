/*
 * Opens the message list from the badge in the remote control title bar. Before starting
 * MessagesActivity, it reports the click, stores in preferences that no unread messages exist and
 * resets the badge count to zero.
 */
package com.evrebex.link.activities;

import android.content.Intent;
import android.view.View;

import com.evrebex.liblink.util.EventReporter;
import com.evrebex.liblink.util.PrefsUtil;
import com.evrebex.liblink.view.BadgeView;

class NotificationClickListener implements View.OnClickListener {
    final RemoteControlActivity activity;
    final BadgeView badgeView;

    NotificationClickListener(RemoteControlActivity activity, BadgeView badgeView) {
        this.activity = activity;
        this.badgeView = badgeView;
    }

    @Override
    public void onClick(View view) {
        EventReporter.onEvent(activity, "Notification");
        PrefsUtil.put("exist_unread_info", false);
        badgeView.setHintCount(0);
        Intent intent = new Intent(activity, MessagesActivity.class);
        activity.startActivity(intent);
    }
}
