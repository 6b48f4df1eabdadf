/*
 * Routes courseware policy messages of type 4 through a chain of listeners headed by the manager
 * itself, and holds the course player that calls such as start, pause and showPage forward to.
 * Messages with a file id are queued and delivered one at a time on a private HandlerThread; all
 * others are delivered at once on the calling thread. Status commands 100 and 101 build a player
 * and dispatch a follow-up file command. In the storage-checked branches they then block until
 * signal() is called. release() stops the worker thread and clears the singleton.
 */
package com.evrebex.liblink.message2;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.evrebex.liblink.R;
import com.evrebex.liblink.RemoteControlBaseApplication;
import com.evrebex.liblink.callback.MessageDispatcher;
import com.evrebex.liblink.channel.MessageChannel;
import com.evrebex.liblink.message2.courseware.listener.CourseWareListener;
import com.evrebex.liblink.message2.courseware.player.CoursePlayer;
import com.evrebex.liblink.message2.courseware.player.EnhancedCoursePlayer;
import com.evrebex.liblink.message2.courseware.player.LegacyCoursePlayer;
import com.evrebex.liblink.message2.courseware.player.ModernCoursePlayer;
import com.evrebex.liblink.message2.courseware.player.PresentationPlayer;
import com.evrebex.liblink.message2.courseware.player.SimpleCoursePlayer;
import com.evrebex.liblink.message2.courseware.player.SizeAwareCoursePlayer;
import com.evrebex.liblink.model.PolicyMessage;
import com.evrebex.liblink.screen.ScreenSize;
import com.evrebex.liblink.util.AppInfoUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CourseWarePolicyManager
    implements MessageDispatcher, CourseWareListener
{
    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built manager.
     */
    private static volatile CourseWarePolicyManager instance;

    // UI操作类的回调接口.
    private Handler uiHandler;

    private CoursePlayer player;

    private Context context;

    /**
     * Message codes PolicyHandler switches on: one drains a queued message, the other clears the
     * queue and quits the worker thread.
     */
    private final int msgProcess = 291;

    private final int msgQuit = 292;

    private Handler workHandler;

    private HandlerThread thread;

    /**
     * Index 0 holds this manager from construction until release(), since addListener inserts at
     * index 1, so its handleCommand sees each message first and can consume it.
     */
    private CopyOnWriteArrayList<CourseWareListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Counter for the seq field of outgoing commands; new file-backed players are built with its
     * current value.
     */
    private int sequence;

    /**
     * Lock used to wait until {@link #signal()} is called after a player has been created.
     */
    private final Object lock = new Object();

    /**
     * Set by {@link #signal()}, so a signal that comes before the wait starts is not lost.
     */
    private volatile boolean signalled;

    /* @brief : The sequence value before the last command was sent. */
    private int lastSeq;

    /**
     * processing flag.
     */
    private boolean processing;

    /**
     * Messages with a file id waiting for the worker thread; guarded by the manager's monitor.
     */
    private LinkedList<PolicyMessage> pending = new LinkedList<PolicyMessage>();

    /**
     * 课件消息的核心管理类.
     */
    private CourseWarePolicyManager()
    {
        // Registered first so its own handleCommand runs before any listener added later.
        listeners.add(this);
        MessageChannel.getInstance().register(this);
        thread = new HandlerThread("CourseWarePolicyManager");
        thread.start();
        // Bound to the new thread's looper, so queued messages are delivered there rather than on
        // the caller's thread.
        workHandler = new PolicyHandler(thread.getLooper());
    }

    public static CourseWarePolicyManager getInstance()
    {
        if (instance == null)
        {
            synchronized (CourseWarePolicyManager.class)
            {
                if (instance == null)
                {
                    instance = new CourseWarePolicyManager();
                }
            }

        }
        return instance;
    }

    /**
     * 设置全局 Application Context.
     *
     * @param context Application Context
     */
    public void setContext(Context context)
    {
        this.context = context;
    }

    /**
     * 给CourseWare消息处理添加Listener.
     */
    public void addListener(CourseWareListener listener)
    {
        // Duplicates are ignored. New listeners go in at index 1, ahead of older ones but behind
        // the manager.
        if (!listeners.contains(listener))
        {
            listeners.add(1, listener);
        }
    }

    public void trimListeners()
    {
        // Keeps the manager and one other listener; removing index 1 drops the newest first, so
        // the earliest added survives. Example: [self, C, B, A] becomes [self, A].
        while (listeners.size() > 2)
        {
            listeners.remove(1);
        }
    }

    /**
     * 销毁对象.
     */
    public synchronized void release(Context context)
    {
        // Only the Context last passed to setContext, compared by reference, can release; any
        // other returns without effect.
        if (this.context != context)
        {
            return;
        }
        // Wakes any thread blocked in awaitSignal before the player and listeners are dropped.
        signal();
        listeners.clear();
        uiHandler = null;
        player = null;
        this.context = null;
        // The quit runs on the worker thread after messages already posted there, and clears the
        // queue.
        workHandler.sendEmptyMessage(msgQuit);
        // A later getInstance then builds a fresh manager with a new worker thread.
        if (instance == this)
        {
            instance = null;
        }
    }

    public void goToPage(int pageIndex)
    {
        // Negative page indexes are ignored.
        if (pageIndex >= 0)
        {
            PolicyMessage message = new PolicyMessage();
            message.setType(4);
            message.setCommand(1007);
            HashMap<String, Object> params = new HashMap<>();
            params.put("CURRENT_PAGE", pageIndex);
            message.setParams(params);
            CourseWarePolicyManager.getInstance().dispatchMessage(message);
        }
    }

    /**
     * 暂停.
     */
    public void pause()
    {
        if (player != null)
        {
            player.pause();
        }
    }

    /**
     * 恢复.
     */
    public void resume()
    {
        if (player != null)
        {
            player.resume();
        }
    }

    public void setUiHandler(Handler handler)
    {
        uiHandler = handler;
        if (player != null)
        {
            player.setUiHandler(handler);
        }
    }

    /**
     * 开始播放课件.
     */
    public void start()
    {
        if (player != null)
        {
            player.start();
        }
    }

    /**
     * 结束播放.
     */
    public void finish()
    {
        if (player != null)
        {
            player.finish(true);
        }
    }

    /**
     * 跳转到指定页.
     *
     * @param page 页码
     */
    public void showPage(int page)
    {
        if (player != null)
        {
            player.showPage(page);
        }
    }

    public void close()
    {
        if (player != null)
        {
            player.close();
        }
    }

    /**
     * 设置播放器是否暂停.
     *
     * @param paused 是否暂停
     */
    public void setPaused(boolean paused)
    {
        if (player != null)
        {
            player.setPaused(paused);
        }
    }

    /**
     * 设置播放状态.
     *
     * @param active 播放状态
     */
    public void setEnabled(boolean active)
    {
        if (player != null)
        {
            player.setEnabled(active);
        }
    }

    public int getLastSeq()
    {
        return lastSeq;
    }

    public void sendCommand(int cmd, short data)
    {
        // Saved before any increment, so getLastSeq gives the value preceding this command.
        // Example: with sequence 5, lastSeq becomes 5 and the JSON carries seq 6.
        lastSeq = sequence;
        // Zero data sends a JSON command over the channel at once; any other value goes to a new
        // CommandSendThread, which turns it into a local status message, and the sequence does not
        // advance.
        if (data == 0)
        {
            String message = "";
            JSONObject jsonObject = new JSONObject();
            try
            {
                jsonObject.put("act", 4);
                jsonObject.put("cmd", cmd);
                jsonObject.put("seq", ++sequence);
                message = jsonObject.toString();
            }
            catch (JSONException ex)
            {
                ex.printStackTrace();
            }

            MessageChannel.getInstance().send(message, true);
        }
        else
        {
            new CommandSendThread(this, data).start();
        }
    }

    /**
     * Called from CommandSendThread, so listeners get this status on that thread unless it is
     * queued for the worker.
     */
    void sendStatus(int policy, int status)
    {
        PolicyMessage message = new PolicyMessage();
        message.setType(4);
        message.setCommand(policy);
        HashMap<String, Object> dict = new HashMap<>();
        dict.put("status", status);
        message.setParams(dict);
        this.dispatchMessage(message);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.evrebex.liblink.message2.courseware.listener.CourseWareListener#onCommand(com.evrebex.liblink.model.PolicyMessage)
     */
    @Override
    public boolean onCommand(PolicyMessage message)
    {
        return handleCommand(message);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.evrebex.liblink.callback.MessageDispatcher#dispatchMessage(com.evrebex.liblink.model.PolicyMessage)
     */
    @Override
    public void dispatchMessage(PolicyMessage message)
    {
        // Messages carrying a file id are serialized through the worker thread; all others reach
        // the listeners synchronously on the caller's thread.
        if (message.getFileId() != null)
        {
            enqueue(message);
        }
        else
        {
            deliver(message);
        }
    }

    private void enqueue(PolicyMessage message)
    {
        synchronized (this)
        {
            pending.add(message);
            // No wake-up is posted while a delivery is running, as when a listener dispatches from
            // inside processNext; processNext then reposts itself because the queue is non-empty.
            if (!processing && workHandler != null)
            {
                workHandler.sendEmptyMessage(msgProcess);
            }
        }
    }

    /**
     * 实现 CoureWarePolicyListener 接口.
     *
     * @param message 公共消息体
     * @return true表示事件不再分发
     */
    private boolean handleCommand(PolicyMessage message)
    {
        boolean result = false;
        int cmd = message.getCommand();
        HashMap<String, Object> params = message.getParams();
        // Only 100 and 101 return true, which stops delivery to later listeners; 1006 and other
        // commands pass on.
        switch (cmd)
        {
            case 100:
                // The status param must be present and an Integer; a missing value fails on
                // unboxing.
                int type = (Integer) params.get("status");
                if (type == 1)
                {
                    // Storage must be available before a file-backed player is made; the
                    // server-version flag then picks the legacy or modern player.
                    if (AppInfoUtil.checkStorage(0))
                    {
                        if (RemoteControlBaseApplication.sIsLowServerVersion)
                        {
                            player = new LegacyCoursePlayer(sequence);
                        }
                        else
                        {
                            player = new ModernCoursePlayer(sequence);
                        }
                        // Handed the current UI handler now, since setUiHandler only reaches a
                        // player that already exists.
                        player.setUiHandler(uiHandler);
                        sendCourseFile(1000, null);
                        // sendCourseFile cleared the flag before dispatching, so this blocks the
                        // delivering thread until signal() is called during or after that
                        // dispatch.
                        awaitSignal();
                    }
                    else
                    {
                        reportError(R.string.link_ppt_sdcard_unavailable);
                    }
                }
                else if (type == 2)
                {
                    // This branch does not wait for a signal.
                    player = new PresentationPlayer();
                    player.setUiHandler(uiHandler);
                    sendCourseFile(1001, null);
                }
                else
                {
                    reportError(R.string.link_ppt_not_available);
                }
                result = true;
            break;
            case 101:
                int status = (Integer) params.get("status");
                if (status == 2)
                {

                    if (AppInfoUtil.checkStorage(0))
                    {
                        // Same pattern as status 1 of command 100, but the follow-up command
                        // carries the fuid from the incoming params.
                        player = new EnhancedCoursePlayer(sequence);
                        player.setUiHandler(uiHandler);
                        sendCourseFile(1003,
                            (String) params.get("fuid"));
                        awaitSignal();
                    }
                    else
                    {
                        reportError(R.string.link_ppt_sdcard_unavailable);
                    }
                }
                else if (status == 1)
                {
                    player = new SimpleCoursePlayer();
                    player.setUiHandler(uiHandler);
                    sendCourseFile(1002, null);
                }
                else
                {
                    reportError(R.string.link_en_not_available);
                }
                result = true;
            break;
            case 1006:
                ((SizeAwareCoursePlayer) player).setScreenSize(buildSizeJson());
            break;
            default:
            break;
        }
        return result;
    }

    /**
     * Wakes up the thread waiting in {@link #awaitSignal()}.
     */
    public void signal()
    {
        synchronized (lock)
        {
            signalled = true;
            lock.notifyAll();
        }

    }

    /**
     * Waits until {@link #signal()} is called.
     */
    private void awaitSignal()
    {
        synchronized (lock)
        {
            try
            {
                // The loop re-checks the flag, so a spurious wake-up waits again; an interrupt
                // ends the wait even if no signal came.
                while (!signalled)
                {
                    lock.wait();
                }
            }
            catch (InterruptedException ex)
            {
                ex.printStackTrace();
            }
        }

    }

    private JSONObject buildSizeJson()
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("height1", ScreenSize.getInstance().getHeight1());
            jsonObject.put("height2", ScreenSize.getInstance().getHeight2());
        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
        }
        return jsonObject;
    }

    private void sendCourseFile(int command, String fuid)
    {
        // Cleared before dispatch so a signal left from an earlier player does not release the
        // next awaitSignal.
        signalled = false;
        PolicyMessage warePolicy = new PolicyMessage();
        warePolicy.setType(4);
        warePolicy.setCommand(command);
        HashMap<String, Object> params = new HashMap<>();
        params.put("fuid", fuid);
        warePolicy.setParams(params);
        this.dispatchMessage(warePolicy);
    }

    private void reportError(int resid)
    {
        PolicyMessage event = new PolicyMessage();
        event.setType(4);
        event.setCommand(1004);
        HashMap<String, Object> params = new HashMap<>();
        params.put("COURSE_WARE_PLAY_RESULT", 0);
        Context context = RemoteControlBaseApplication.getApplicationContext();
        // The text comes from the application context's resources, since the manager's own context
        // may be null.
        params.put("COURSE_WARE_ERROR_INFO", context.getString(resid));
        event.setParams(params);
        // Command 1004 is not consumed by handleCommand, so the other listeners receive the error.
        CourseWarePolicyManager.getInstance().dispatchMessage(event);
    }

    private void processNext()
    {
        synchronized (this)
        {
            // The whole step holds the manager's monitor, so enqueue on another thread waits until
            // this delivery ends.
            processing = true;
            PolicyMessage message = pending.pollFirst();
            if (message == null)
            {
                processing = false;
                return;
            }
            deliver(message);
            processing = false;
            // One message per handler message, reposting while more remain, so other messages on
            // the worker looper can run in between.
            if (!pending.isEmpty() && workHandler != null)
            {
                workHandler.sendEmptyMessage(msgProcess);
            }
        }
    }

    private void deliver(PolicyMessage message)
    {
        int type = message.getType();
        // Messages of other types are dropped. The loop walks a snapshot of the list, so listeners
        // added during delivery are not called this time.
        if (type != 4 || listeners.isEmpty())
        {
            return;
        }
        for (CourseWareListener listener : listeners)
        {
            // The first listener that returns true stops delivery to the rest.
            if (listener.onCommand(message))
            {
                break;
            }
        }
    }

    private class PolicyHandler
        extends Handler
    {

        PolicyHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == msgProcess)
            {
                processNext();
            }
            else if (msg.what == msgQuit)
            {
                // Holds the manager's monitor so clearing the queue and nulling the handler cannot
                // interleave with enqueue; the null check makes a second quit message do nothing.
                synchronized (CourseWarePolicyManager.this)
                {
                    pending.clear();
                    if (thread != null)
                    {
                        thread.quit();
                        thread = null;
                        workHandler = null;
                    }
                }
            }
        }
    }
}
