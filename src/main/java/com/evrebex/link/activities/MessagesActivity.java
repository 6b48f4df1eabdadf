/*
 * Message list screen. The base class obtains its detail intent from createDetailIntent, which
 * here opens MessageDetailActivity.
 */
package com.evrebex.link.activities;

import android.content.Intent;

import com.evrebex.liblink.activities.BaseMessagesActivity;

/**
 * 消息页面
 */
public class MessagesActivity extends BaseMessagesActivity {

    @Override
    protected Intent createDetailIntent() {
        return new Intent(this, MessageDetailActivity.class);
    }
}
