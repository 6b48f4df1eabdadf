package com.evrebex.liblink.push;

import android.content.Context;

import com.evrebex.liblink.RemoteControlBaseApplication;
import com.umeng.message.entity.UMessage;

/**
 * The app's push handler: once the notification is shown, the app hears of the message with the
 * notification's number.
 */
public class PushMessageHandler extends ReflectiveFieldReader {

    @Override
    public void dealWithNotificationMessage(Context context, UMessage message) {
        super.dealWithNotificationMessage(context, message);
        RemoteControlBaseApplication.getApp().dispatchNotification(context, message, readIntField());
    }
}
