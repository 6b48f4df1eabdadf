/*
 * WaitingDialog that ShowRetryDialogTask builds while a reconnect runs. It keeps that task so its
 * cancel button's listener can reach ReconnectManager through it.
 */
package com.evrebex.liblink.message2;

import android.content.Context;

import com.evrebex.liblink.R;
import com.evrebex.liblink.dialog.WaitingDialog;

/***
 * 重连对话框
 */
class RetryDialog extends WaitingDialog
{
    final ShowRetryDialogTask task;

    /***
     * 构造器
     *
     * @param task ShowRetryDialogTask任务
     * @param context 上下文
     * @param messageResId 消息资源ID
     */
    RetryDialog(ShowRetryDialogTask task, Context context, int messageResId) {
        super(context, messageResId);
        this.task = task;
    }

    /***
     * 初始化UI
     */
    @Override
    protected void initView()
    {
        // The base view is set up first, then the cancel button is added.
        super.initView();
        /*注册监听器*/
        addButton(R.string.link_common_cancel, new RetryCancelListener(this));
    }
}
