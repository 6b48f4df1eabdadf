/*
 * Message detail page built on the browser base activity. On launch it reads the message load id
 * from the intent, cancels the notification posted under that id and reports which entrance opened
 * the page. When the page is closed or receives a new intent, it broadcasts inside the app that
 * the message was read. That broadcast is sent only once the web view reports loading status 2.
 */
package com.evrebex.link.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.evrebex.liblink.activities.BrowserActivity;
import com.evrebex.liblink.util.EventReporter;

public class MessageDetailActivity extends BrowserActivity {
    private long loadId;

    @Override
    protected void handleIntent() {
        // -1 marks a launch without an id; sendReadBroadcast then never sends anything.
        loadId = this.launchIntent.getLongExtra("WEB_LOAD_ID", -1);

        Context appContext = getApplicationContext();
        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context
                .NOTIFICATION_SERVICE);

        // The long id is narrowed to int and used as the notification id, so with no extra this
        // cancels id -1.
        notificationManager.cancel((int) loadId);
        String notificationType = this.launchIntent.getStringExtra("NOTIFICATION_ENTRANCE");
        // A missing entrance extra is reported with a fixed fallback label instead of null.
        if (notificationType == null) {
            EventReporter.onEventWithLabel(this, "NotificationActivity", "\u672a\u77e5");
        } else {
            EventReporter.onEventWithLabel(this, "NotificationActivity", notificationType);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The read broadcast goes out before super handles the new intent, so it uses the loadId
        // already held.
        sendReadBroadcast();
        super.onNewIntent(intent);
    }

    @Override
    protected void onRecognizeQrCode() {
        EventReporter.onEventWithLabel(this, "NotificationActivity", "\u8bc6\u522b\u4e8c\u7ef4\u7801");
    }

    @Override
    protected void onClose() {
        sendReadBroadcast();
        super.onClose();
    }

    /**
     * Sends only when an id was given and the web view status is 2. setPackage keeps the broadcast
     * inside this app. FROM_NOTIFICATION is copied from the launch intent and defaults to false.
     */
    private void sendReadBroadcast() {
        //发送消息已读的广播
        if (loadId != -1 && 2 == webView.getLoadingStatus()) {
            Intent intent = new Intent("com.evrebex.link.ACTION_READ_MESSAGE");
            intent.setPackage(getPackageName());
            intent.putExtra("WEB_LOAD_ID", loadId);
            intent.putExtra("FROM_NOTIFICATION", launchIntent.getBooleanExtra("FROM_NOTIFICATION", false));
            sendBroadcast(intent);
        }
    }
}
