/*
 * Stand-in for the Umeng push SDK's notification click handler: the push service is not reachable
 * here. PushAgent calls it when a posted push notification is tapped; subclasses override it.
 */
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengNotificationClickHandler {

    public void dealWithCustomAction(Context context, UMessage message) {
    }
}
