/*
 * Runnable posted on ReconnectManager's handler; it dismisses a showing retry dialog under the
 * manager lock and clears the manager's reference to it.
 */
package com.evrebex.liblink.message2;

/***
 * 移除重连对话框任务
 */
class DismissRetryDialogTask implements Runnable
{

    final ReconnectManager manager;

    /***
     * 构造器
     *
     * @param manager ReconnectManager包装对象
     */
    DismissRetryDialogTask(ReconnectManager manager) {
        this.manager = manager;
    }

    /***
     * 运行方法，移除掉重连对话框
     */
    @Override
    public void run()
    {
        synchronized (manager)
        {
            //  找到该对话框，移除
            if (manager.retryDialog != null && manager.retryDialog.isShowing())
            {
                try
                {
                    // On Android, dismiss can throw IllegalArgumentException when the window is no
                    // longer attached. The exception is printed, and the reference is cleared
                    // anyway, so showRetryDialog builds a fresh dialog next time.
                    manager.retryDialog.dismiss();
                }
                catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                }
                manager.retryDialog = null;
            }
        }
    }
}
