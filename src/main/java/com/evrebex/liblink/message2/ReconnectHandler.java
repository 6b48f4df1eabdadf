package com.evrebex.liblink.message2;

import android.os.Handler;
import android.os.Message;

import de.greenrobot.event.EventBus;

import com.evrebex.liblink.message.RetryState;

/**
 * 重连处理者
 */
class ReconnectHandler extends Handler
{
    final ReconnectManager manager;

    /***
     * 构造器
     *
     * @param manager ReconnectManager包装对象
     */
    ReconnectHandler(ReconnectManager manager) {
        // The no-argument constructor binds to the looper of the thread that creates
        // ReconnectManager.
        super();
        this.manager = manager;
    }

    /***
     * 处理消息
     *
     * @param msg 消息对象
     */
    @Override
    public void handleMessage(Message msg)
    {
        // 重连超时消息
        if (msg.what == manager.retryMessageWhat)
        {
            // Reached 15 minutes after idle detection, unless scheduleAttempt removed the message.
            manager.reconnecting = false;
            // 取消连接
            manager.connectionMonitor.cancelPendingMessages();
            manager.logDisconnectReason();
            EventBus.getDefault().postSticky(RetryState.onServerOffline);
            // 断开连接
            manager.disconnect();
        }
    }
}
