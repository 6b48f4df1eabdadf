/*
 * Runnable passed to Activity.runOnUiThread by showRetryDialog; it builds a new retry dialog on
 * that activity, stores it in the manager and shows it.
 */
package com.evrebex.liblink.message2;

import android.app.Activity;

import com.evrebex.liblink.R;

/***
 * 显示重连对话框任务
 */
class ShowRetryDialogTask implements Runnable
{
    final ReconnectManager manager;
    final Activity activity;

    /***
     * 构造器
     *
     * @param manager ReconnectManager包装类
     * @param activity Activity实例
     */
    ShowRetryDialogTask(ReconnectManager manager, Activity activity)
    {
        this.manager = manager;
        this.activity = activity;
    }

    /***
     * 运行显示重连对话框任务
     */
    @Override
    public void run()
    {
        manager.retryDialog = new RetryDialog(this, activity, R.string.link_connect_retry);
        // The back key and outside touches cannot close it, so only the cancel button or
        // DismissRetryDialogTask does.
        manager.retryDialog.setCancelable(false);
        manager.retryDialog.setCanceledOnTouchOutside(false);
        manager.retryDialog.show();
    }
}
