/*
 * Stand-in for the Umeng push SDK's agent: the push service is not reachable here. It keeps the
 * app's handlers; deliverMessage hands a pushed message to the message handler as the service
 * would, and a tap on the notification posted for it reaches the click handler.
 */
package com.umeng.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.umeng.message.entity.UMessage;

import java.util.Map;

public class PushAgent {

    static final String ACTION_CLICK = "com.umeng.message.NOTIFICATION_CLICK";

    private static PushAgent instance;

    private final Context context;
    private UmengMessageHandler messageHandler = new UmengMessageHandler();
    private UmengNotificationClickHandler clickHandler = new UmengNotificationClickHandler();

    private PushAgent(Context context) {
        this.context = context;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            @SuppressWarnings("unchecked")
            public void onReceive(Context c, Intent intent) {
                UMessage message = new UMessage();
                message.title = intent.getStringExtra("title");
                message.text = intent.getStringExtra("text");
                message.custom = intent.getStringExtra("custom");
                message.extra.putAll((Map<String, String>) intent.getSerializableExtra("extra"));
                clickHandler.dealWithCustomAction(c, message);
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_CLICK);
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /** The agent of the given application (a new application gets a new agent). */
    public static synchronized PushAgent getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new PushAgent(app);
        }
        return instance;
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        messageHandler = handler;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        clickHandler = handler;
    }

    /** Delivers a pushed message, as the push service would. */
    public void deliverMessage(UMessage message) {
        messageHandler.dealWithNotificationMessage(context, message);
    }
}
