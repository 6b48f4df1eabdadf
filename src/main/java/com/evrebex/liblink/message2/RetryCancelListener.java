/*
 * Click handler for the retry dialog's cancel button. It closes the dialog, logs the network kind,
 * and posts a sticky reconnect-cancel event. It then drops HostConnection's pending messages and
 * disconnects, reaching the manager through dialog.task.
 */
package com.evrebex.liblink.message2;

import android.view.View;

import de.greenrobot.event.EventBus;

import com.evrebex.liblink.message.RetryState;

/***
 * 重试取消监听器
 */
class RetryCancelListener implements View.OnClickListener
{
    final RetryDialog dialog;

    RetryCancelListener(RetryDialog dialog) {
        this.dialog = dialog;
    }

    /***
     * 点击事件，消失掉重连对话框，取消连接
     *
     * @param view
     */
    @Override
    public void onClick(View view)
    {
        // 取消对话框
        dialog.dismiss();
        dialog.task.manager.logDisconnectReason();
        // 发送取消重连消息
        EventBus.getDefault().postSticky(RetryState.onReconnectCancel);
        // 取消连接
        dialog.task.manager.connectionMonitor.cancelPendingMessages();
        // 断开连接
        dialog.task.manager.disconnect();
    }

}
