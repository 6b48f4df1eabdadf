/*
 * Stand-in for the Umeng push SDK's message handler: the push service is not reachable here.
 * PushAgent hands it each delivered message; it posts the message's notification, numbered by the
 * count of notifications posted (field f). Subclasses override dealWithNotificationMessage.
 */
package com.umeng.message;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.umeng.message.entity.UMessage;

import java.util.HashMap;

public class UmengMessageHandler {

    private static final String CHANNEL_ID = "push";

    /** Notifications posted so far; the latest one's notification id. */
    private int f;

    public void dealWithNotificationMessage(Context context, UMessage message) {
        f++;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push",
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        Intent click = new Intent(PushAgent.ACTION_CLICK).setPackage(context.getPackageName())
                .putExtra("title", message.title)
                .putExtra("text", message.text)
                .putExtra("custom", message.custom)
                .putExtra("extra", new HashMap<>(message.extra));
        manager.notify(f, builder.setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(message.title)
                .setContentText(message.text)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(context, f, click,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build());
    }
}
