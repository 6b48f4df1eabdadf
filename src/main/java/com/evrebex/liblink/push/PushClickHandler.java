/*
 * Routes the custom click action of a tapped Umeng push notification to
 * RemoteControlBaseApplication.dispatchNotificationClick, passing the context and message on
 * unchanged.
 */
package com.evrebex.liblink.push;

import android.content.Context;

import com.evrebex.liblink.RemoteControlBaseApplication;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

/**
 * Hands a tapped push notification to the app.
 */
public class PushClickHandler extends UmengNotificationClickHandler {

    @Override
    public void dealWithCustomAction(Context context, UMessage message) {
        RemoteControlBaseApplication.getApp().dispatchNotificationClick(context, message);
    }
}
