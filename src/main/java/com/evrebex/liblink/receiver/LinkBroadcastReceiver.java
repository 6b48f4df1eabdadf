/*
 * Handles the local "read message" broadcast by marking the message named in its id extra as read.
 * When the broadcast came from a notification, it also clears the stored unread flag and, if a
 * session is connected, brings up the remote control screen.
 */
package com.evrebex.liblink.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evrebex.liblink.message2.SessionManager;
import com.evrebex.liblink.message2.MessageManager;
import com.evrebex.liblink.util.PrefsUtil;

/**
 * 处理接受到的本地广播信息
 */
public class LinkBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.evrebex.link.ACTION_READ_MESSAGE".equals(intent.getAction())) {
            long msgId = intent.getLongExtra("WEB_LOAD_ID", -1);
            boolean fromNotification = intent.getBooleanExtra("FROM_NOTIFICATION", false);
            // The id extra defaults to -1 when it is absent, so that value means there is no
            // message to mark.
            if (msgId != -1) {
                MessageManager.getInstance().markAsRead(msgId);
            }

            //opened from the notification: clear the unread flag before opening the remote control page
            if (fromNotification) {
                PrefsUtil.put("exist_unread_info", false);

                if (SessionManager.getInstance().isConnected()) {
                    Intent startIntent = new Intent();
                    startIntent.setClassName(context, "com.evrebex.link.activities.RemoteControlActivity");
                    // NEW_TASK is required to start an activity from a receiver's non-activity
                    // context, and SINGLE_TOP reuses the screen if it is already on top.
                    startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.getApplicationContext().startActivity(startIntent);
                }

            }
        }
    }
}
