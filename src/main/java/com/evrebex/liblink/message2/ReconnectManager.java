/*
 * Watches the link and runs reconnection. A daemon timer runs IdleCheckTask every 2 seconds. That
 * task sends a one-byte payload, or, when no activity has been seen for 30 seconds, marks a
 * reconnect, arms a 15-minute timeout message for ReconnectHandler and pauses mirroring. It then
 * either starts a reconnect or stops the timers. A reconnect attempt goes through HostConnection
 * with this object as listener, and its callbacks retry up to two times, store the user info on
 * success, or report the server offline. The retry dialog is shown through the activity's UI
 * thread and dismissed through the handler.
 */
package com.evrebex.liblink.message2;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.util.Log;

import com.evrebex.liblink.RemoteControlBaseApplication;
import com.evrebex.liblink.activities.ActivityBase;
import com.evrebex.liblink.listener.ActivityListener;
import com.evrebex.liblink.listener.LinkListener;
import com.evrebex.liblink.model.UserInfo;
import com.evrebex.liblink.channel.MessageChannel;
import com.evrebex.liblink.message.RetryState;
import com.evrebex.liblink.mirroring.MirroringManager;
import com.evrebex.liblink.util.EventReporter;

import de.greenrobot.event.EventBus;

import java.util.Timer;
import java.util.TimerTask;

/***
 * 重连管理器
 */
public class ReconnectManager implements LinkListener
{
    private static ReconnectManager instance;   // 重连管理器单例对象
    private LinkStorage linkStorage;            // 配对设备存储
    /**
     * 0x123 is 291. ReconnectHandler matches it.
     */
    final int retryMessageWhat = 0x123; // 重新连接消息码
    /**
     * 900,000 ms, the delay of the timeout message sent when the link goes idle.
     */
    private final long reconnectTimeoutMillis = 900000L;// 重连超时时间（15分钟）
    private final int maxAttempts = 5;          // 最大重连尝试次数（5次）
    /**
     * 2000 ms, used both as the first delay and as the period of IdleCheckTask.
     */
    private final long pollIntervalMillis = 1 * 1000 * 2;                    // 轮询间隔（每隔2秒检查一次）
    private Handler handler;
    /**
     * scheduleAttempt allows two connect attempts between resets; cancelTimers sets the count back
     * to 0.
     */
    private final int attemptLimit = 2;         // 尝试限制次数（2次）
    private int reconnectAttempts;              // 当前尝试次数
    HostConnection connectionMonitor;           // 宿主连接监听器
    private Timer timer = null;                 // 定时器
    /**
     * True after cancelTimers and false after startIdleTimer; onActivityResumed restarts an
     * attempt only when this and reconnecting are both true.
     */
    private boolean suspended;                  // 挂起
    private TimerTask idleCheckTask = null;
    /**
     * Set when the link goes idle or by beginReconnect; cleared by a status change, by disconnect
     * or by the timeout handler.
     */
    boolean reconnecting;
    /**
     * Written by ShowRetryDialogTask on the UI thread and cleared by DismissRetryDialogTask under
     * this object's lock.
     */
    Dialog retryDialog;

    /***
     * 构造器
     */
    private ReconnectManager() {
        super();
        connectionMonitor = HostConnection.getInstance();
        // ReconnectHandler calls Handler's no-argument constructor, which binds to the calling
        // thread's looper, so the first getInstance must run on a looper thread.
        handler = new ReconnectHandler(this);
        linkStorage = new LinkStorage(RemoteControlBaseApplication.getApplicationContext());
    }

    /***
     * 获取重连管理器单例实例
     *
     * @return 重连管理器单例实例
     */
    public static ReconnectManager getInstance()
    {
        if (instance == null)
        {
            synchronized (ReconnectManager.class)
            {
                if (instance == null)
                {
                    instance = new ReconnectManager();
                }
            }
        }
        return instance;
    }

    /***
     * 开始重新连接
     */
    public void beginReconnect()
    {
        // cancelTimers also resets reconnectAttempts and stops idle polling, so the attempt below
        // starts a fresh count, and scheduleAttempt drops the pending timeout message.
        reconnecting = true;
        showRetryDialog(SessionManager.getInstance().getCurrentActivity());
        cancelTimers();
        /*发起重连请求*/
        scheduleAttempt();
    }

    /***
     * 是否在重连
     *
     * @return true：正在重连；false：没有正在重连
     */
    public boolean isReconnecting()
    {
        return reconnecting;
    }

    /***
     * 当Activity已恢复
     *
     * @param activity
     */
    public void onActivityResumed(Activity activity)
    {
        /* 重连状态不正确 */
        if (reconnectAttempts >= attemptLimit)
        {
            // Once two attempts are made, a resume does nothing until cancelTimers resets the
            // count.
            return;
        }
        // 挂起, with a reconnect under way
        if (suspended && reconnecting)
        {
            /*移除最后的一次定时连接任务*/
            handler.removeMessages(retryMessageWhat);
            // The timeout message is removed first so a stale one cannot end the fresh attempt
            // started here.
            cancelTimers();
            scheduleAttempt();
            showRetryDialog(activity);
        }
    }

    /***
     * 发起重连请求
     *
     * @return true：有尝试次数；false：不做尝试
     */
    private boolean scheduleAttempt()
    {
        boolean ret = false;
        // Example: beginReconnect leaves the count at 0 and attempts (count 1); the first
        // onDisconnected attempts again (count 2); the next onDisconnected gets false and the link
        // is reported offline.
        if (reconnecting && reconnectAttempts < attemptLimit)
        {
            /*移除最后的一次定时连接任务*/
            handler.removeMessages(retryMessageWhat);
            connectionMonitor.addListener(this);
            // The listener is registered first so that HostConnection's callbacks below report
            // this attempt's outcome.
            connectionMonitor.connectWithRetries(1);
            // 尝试次数加1
            reconnectAttempts++;
            ret = true;
        }
        else
        {
            // 重连管理器 移除连接
            connectionMonitor.removeListener(this);
        }
        return ret;
    }

    /***
     * 开始空闲计时器
     */
    public void startIdleTimer()
    {
        suspended = false;
        // The check is repeated under the class lock so that two concurrent callers cannot both
        // create a timer.
        if(timer == null)
        {
            synchronized (ReconnectManager.class)
            {
                if(timer == null)
                {
                    timer = new Timer(true);
                    idleCheckTask = new IdleCheckTask();
                    // The daemon timer runs its first check 2 seconds after starting, then every 2
                    // seconds.
                    timer.schedule(idleCheckTask, pollIntervalMillis, pollIntervalMillis);
                }
            }
        }
    }

    /***
     * 关闭连接
     */
    public void shutdown()
    {
        disconnect();
        handler.removeMessages(retryMessageWhat);
        HostConnection.getInstance().removeListener(this);
    }

    /***
     * 断开连接
     */
    public void disconnect()
    {
        reconnecting = false;
        // 清理用户信息
        RemoteControlBaseApplication.getApp().setUserInfo(null);
        // 取消定时器
        cancelTimers();
        postDismissDialog();
    }

    /***
     * 取消计时器
     */
    private void cancelTimers()
    {
        // Marks polling as stopped; onActivityResumed reads this flag.
        suspended = true;
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
        if(idleCheckTask != null)
        {
            idleCheckTask.cancel();
            // The task registers itself with MessageChannel on its first run, so it is
            // unregistered here and stops getting activity callbacks.
            MessageChannel.getInstance().removeListener((ActivityListener) idleCheckTask);
            idleCheckTask = null;
        }
        /*将重连尝试次数设为0*/
        reconnectAttempts = 0;
        /*移除主机连接监听器*/
        connectionMonitor.removeListener(this);
    }

    /***
     * 连接状态改变
     *
     * @param clientID 客户端ID
     * @param password 密码
     * @param serverUrl 服务器Url
     * @param roomNumber 会议房间号
     * @param token 临时通行证（临时秘钥）
     */
    @Override
    public void onStatusChanged(String clientID, String password, String serverUrl, String roomNumber, String token)
    {
        RemoteControlBaseApplication app = RemoteControlBaseApplication.getApp();
        UserInfo userInfo = new UserInfo(clientID, password, roomNumber);
        userInfo.token = token;
        // 设置user信息
        app.setUserInfo(userInfo);
        // 保存用户连接信息
        ConnectionClient.getInstance(app.getApplication()).saveUserInfo(userInfo);
        EventBus.getDefault().postSticky(RetryState.onRetryVerifySuccess);
        // Polling restarts after a good status; success is reported only if a reconnect was under
        // way, and the flag is cleared afterwards.
        startIdleTimer();
        postDismissDialog();
        if(reconnecting)
        {
            EventReporter.report(RemoteControlBaseApplication.getApplicationContext(), "ReconnectSuccess");
        }
        reconnecting = false;
    }

    /***
     * 重连失败
     */
    @Override
    public void onReconnectFailed()
    {
        if(reconnecting)
        {
            EventReporter.report(RemoteControlBaseApplication.getApplicationContext(), "ReconnectFailed");
        }
        // reconnecting is left unchanged here; cancelTimers only resets the attempt count and
        // stops polling.
        EventBus.getDefault().postSticky(RetryState.onServerOffline);
        cancelTimers();
        postDismissDialog();
    }

    /***
     * 已断开连接
     */
    @Override
    public void onDisconnected()
    {
        if(reconnecting)
        {
            EventReporter.report(RemoteControlBaseApplication.getApplicationContext(), "ReconnectFailed");
            logDisconnectReason();
        }
        // 如果无法进行尝试，则断开连接
        if (!scheduleAttempt())
        {
            // Reached when scheduleAttempt refuses, either because no reconnect is under way or
            // after two attempts.
            EventBus.getDefault().postSticky(RetryState.onServerOffline);
            disconnect();
        }
    }

    /***
     * 连接已建立
     */
    @Override
    public void onConnected()
    {
        cancelTimers();
        postDismissDialog();
    }

    /***
     * 空闲
     */
    @Override
    public void onIdle()
    {
    }

    /***
     * 已暂停
     */
    @Override
    public void onPaused()
    {
        cancelTimers();
        postDismissDialog();
    }

    /***
     * Activity是否空闲
     *
     * @return true：是；false：否
     */
    private boolean isActivityIdle()
    {
        // 获取当前Activity
        Activity activity = SessionManager.getInstance().getCurrentActivity();
        // A null current activity, or one that is not an ActivityBase, counts as idle.
        return !(activity instanceof ActivityBase) || ((ActivityBase) activity).isIdle();
    }

    /***
     * 显示重连对话框
     *
     * @param activity Activity实例
     */
    private void showRetryDialog(Activity activity)
    {
        // Posts only when no dialog is showing, so repeated calls do not stack dialogs.
        if (retryDialog == null || !retryDialog.isShowing())
        {
            activity.runOnUiThread(new ShowRetryDialogTask(this, activity));
        }
    }

    /***
     * 发送关闭重连对话框的任务
     */
    private void postDismissDialog()
    {
        // Dismissal is queued on the handler's looper, not run on the caller's thread.
        handler.post(new DismissRetryDialogTask(this));
    }

    /***
     * 记录断开连接原因
     */
    final void logDisconnectReason(){
        if(linkStorage.isHotspotMode())
        {
            EventReporter.report(RemoteControlBaseApplication.getApplicationContext(), "DisconnectOnHotspotCondition");
        }
        else
        {
            EventReporter.report(RemoteControlBaseApplication.getApplicationContext(), "DisconnectOnWifiCondition");
        }
    }

    /***
     * 空闲检查任务
     */
    class IdleCheckTask extends TimerTask implements ActivityListener
    {
        private MessageChannel channel = null;
        /**
         * Starts at construction, so with no traffic the first check more than 30 s after the
         * timer starts finds the link idle.
         */
        private long lastActivityMillis = System.currentTimeMillis();
        private final int idleThresholdMillis = 30000;

        IdleCheckTask()
        {
            super();
        }

        @Override
        public void onActivity()
        {
            lastActivityMillis = System.currentTimeMillis();
        }

        @Override
        public void run()
        {
            // 如果消息信道为空
            if(channel == null)
            {
                // 获取实例
                channel = MessageChannel.getInstance();
                // Registered lazily on the timer thread, on the first run.
                channel.addListener(this);
            }
            Log.v("Teaching", "receive millis" + lastActivityMillis);

            // 如果当前时间-接收数据时间>30S 断线
            long currentMillis = System.currentTimeMillis();
            // Example: last activity at 10,000 ms and a run at 42,000 ms give 32,000, which is
            // over 30,000, so the link counts as idle; at 38,000 ms the payload is sent instead.
            if(lastActivityMillis > 0 && currentMillis - lastActivityMillis > idleThresholdMillis)
            {
                // The timeout message sent next survives only on the cancelTimers branch, because
                // beginReconnect's scheduleAttempt removes it. cancelTimers cancels the timer from
                // inside its own task, which lets this run finish and stops later runs.
                reconnecting = true;
                /*启动重连超时监听*/
                handler.sendEmptyMessageDelayed(retryMessageWhat, reconnectTimeoutMillis);
                // 是投屏状态
                if (MirroringManager.getInstance().getState() == MirroringManager.MirroringState.Connected)
                {
                    // 暂停投屏
                    MirroringManager.getInstance().pauseMirroring();
                }
                // Activity非空闲状态
                if (!isActivityIdle())
                {
                    // 开启重连
                    beginReconnect();
                }
                else
                {
                    // 停掉计时器
                    cancelTimers();
                }
            }
            else
            {
                // 打心跳包
                byte[] data = {0};
                // Sent on every check while activity is recent.
                channel.send(data, false);
            }
        }
    }
}
