/*
 * Manages the connection to a host: each request goes out through ConnectionClient and arms a
 * ten-second timeout message on a ConnectionHandler created with this object. Replies reach
 * onStatusChanged, which, for the chosen IP, cancels the timeouts and passes the outcome to the
 * registered LinkListeners. connect() makes one attempt with a caller-given address, while
 * connectWithRetries() uses the address saved by saveHost and lets the handler resend up to the
 * retry limit. The handler reads the IP, password, retry count and listener list straight from
 * this object's package-private fields.
 */
package com.evrebex.liblink.message2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.evrebex.liblink.RemoteControlBaseApplication;
import com.evrebex.liblink.callback.LinkListener;
import com.evrebex.liblink.callback.LinkStatusListener;
import com.evrebex.liblink.model.DeviceInfo;
import com.evrebex.liblink.model.HostAddress;
import com.evrebex.liblink.util.EventReporter;
import com.evrebex.liblink.util.PrefsUtil;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * HostConnection用来管理Host连接，用于配置与连接服务端相关的连接参数HostIP和密码抽象各种回调接口
 */
public class HostConnection implements LinkStatusListener
{
    private static HostConnection m_Instance = null;

    // 记录连接超时和失败自恢复的消息
    private final int m_ConnectTimeout = 10000;

    /**
     * The cases of ConnectionHandler: reset reports failure once, recovery retries up to
     * m_MaxReconnect, connect resends as a retry.
     */
    static final int m_ResetMessage = 1;
    static final int m_RecoveryMessage = 2;
    static final int m_ConnectMessage = 3;
    private final int m_HeartbeatTime = 4;


    /**
     * 应用上下文
     */
    Context m_Context = null;

    /**
     * 本设备的信息
     */
    private DeviceInfo m_LocalDevice;

    /**
     * 发送连接请求的客户端
     */
    private ConnectionClient m_Client = null;

    /**
     * 连接或尝试连接Host的IP地址
     */
    String m_HostIp = null;

    /**
     * 连接或尝试连接的HostIP的密码.
     */
    String m_HostPassword;

    /**
     * 尝试连接的次数.
     */
    int mRetryTimes = 0;

    /**
     * 程序运行时最大的重连次数
     */
    int m_MaxReconnect = 0;


    /**
     * 记录消息重试间隔.
     */
    private long mResendTimeMS = 1;

    /**
     * 建立连接的消息处理器
     */
    private Handler m_ConnectHandler = new ConnectionHandler(this);

    /**
     * 连接状态的监听列表.
     */
    CopyOnWriteArrayList<LinkListener> mConnectListeners = new CopyOnWriteArrayList<LinkListener>();


    /**
     * The first caller's thread also constructs the connection handler, which binds to that
     * thread's Looper, so that thread must have one.
     */
    public static HostConnection getInstance()
    {
        // double check instance
        if (m_Instance == null)
        {
            synchronized (HostConnection.class)
            {
                if (m_Instance == null)
                {
                    m_Instance = new HostConnection();
                }
            }
        }
        return m_Instance;
    }

    private HostConnection()
    {
        super();
    }

    public void init(Context context)
    {
        // Only the first call takes effect; later calls are ignored. It must run before any
        // connect, because sendConnectRequest uses the client and device info set here.
        if (m_Context == null)
        {
            m_Context = context.getApplicationContext();
            m_LocalDevice = RemoteControlBaseApplication.getApp().getLocalDeviceInfo();
            m_Client = ConnectionClient.getInstance(m_Context);
            // Status replies from the client then arrive in onStatusChanged.
            m_Client.addListener(this);
        }
    }

    /**
     * 发送Connect消息.
     *
     * @param hostIp       Hostip
     * @param hostPassword Host的密码
     */
    public void connect(String hostIp, String hostPassword)
    {
        m_HostIp = hostIp;
        m_HostPassword = hostPassword;
        // Disarms every pending timeout, including the reset one, so an earlier attempt cannot
        // report failure during this one.
        cancelPendingMessages();
        m_ConnectHandler.removeMessages(m_ResetMessage);
        // A single attempt: if no reply from this IP cancels it within the timeout, the handler
        // reports failure once with no retry.
        sendConnectRequest(m_ResetMessage, m_HostIp, m_HostPassword);
    }

    /**
     * 发送Connect消息.
     *
     * @param nResendCounts 尝试连接的次数
     */
    public void connectWithRetries(int nResendCounts)
    {
        cancelPendingMessages();
        m_ConnectHandler.removeMessages(m_ResetMessage);

        // Starts at 1 so nResendCounts counts all requests. Example: with 3, the first request and
        // two timeout retries are sent, and the third timeout reports failure; with 0 or 1 the
        // first timeout reports failure.
        mRetryTimes = 1;
        mResendTimeMS = 1;
        m_MaxReconnect = nResendCounts;
        HostAddress host = loadHost();
        // Without a saved host nothing is sent and no listener is told.
        if (null != host)
        {
            m_HostIp = host.ip;
            m_HostPassword = host.password;
            sendConnectRequest(m_RecoveryMessage, m_HostIp, m_HostPassword);
        }
    }

    /**
     * 保存配置.
     *
     * @param hostIp       Host的IP地址
     * @param hostPassword Host的IP密码
     */
    public void saveHost(String hostIp, String hostPassword)
    {
        SharedPreferences.Editor editor = PrefsUtil.edit();
        editor.putString("hostIP", hostIp);
        editor.putString("hostPassword", hostPassword);
        PrefsUtil.save(editor);
    }

    /**
     * 加载已经连接成功的配置.
     *
     * @return 如果曾经连接过返回 连接的 {@link HostAddress}  ;如果没有连接过返回null
     */
    public HostAddress loadHost()
    {
        HostAddress host = null;
        String ip = PrefsUtil.getString("hostIP", null);
        String pass = PrefsUtil.getString("hostPassword", null);
        // Both values must be saved; an IP without a password gives null.
        if (ip != null && pass != null)
        {
            host = new HostAddress(ip, pass);
        }
        return host;
    }

    /**
     * 取消所有的Pending消息.
     */
    public void cancelPendingMessages()
    {
        m_ConnectHandler.removeMessages(m_ConnectMessage);
        m_ConnectHandler.removeMessages(m_RecoveryMessage);
    }

    /**
     * 添加连接监听.
     *
     * @param listener {@link LinkListener}
     */
    public void addListener(LinkListener listener)
    {
        // Adding or removing a listener disarms all pending timeouts, so an attempt in progress no
        // longer times out.
        cancelPendingMessages();
        m_ConnectHandler.removeMessages(m_ResetMessage);
        if (listener != null && !mConnectListeners.contains(listener))
        {
            mConnectListeners.add(listener);
        }
    }


    /**
     * 移除监听.
     *
     * @param listener {@link LinkListener}
     */
    public void removeListener(LinkListener listener)
    {
        cancelPendingMessages();
        m_ConnectHandler.removeMessages(m_ResetMessage);
        if (mConnectListeners.contains(listener))
        {
            mConnectListeners.remove(listener);
        }
    }

    /**
     * 连接请求返回的消息通知.
     *
     * @param status    连接状态
     * @param serial    序列号
     * @param ip        远端设备的IP
     * @param name      远端设备的名字
     * @param modelName 远端设备的型号
     */
    @Override
    public void onStatusChanged(String status, String serial, String ip, String name, String modelName)
    {
        if (m_HostIp == null)
        {
            // When no host was chosen, the first reply's IP becomes the host.
            m_HostIp = ip;
        }
        // Clean pending messages, only for the chosen host: status from any other IP is ignored and
        // leaves the attempt's timeout and retries running.
        if (m_HostIp.equals(ip))
        {
            cancelPendingMessages();
            m_ConnectHandler.removeMessages(m_ResetMessage);
        }
        // Listeners hear only about replies from the chosen host, and only when at least one is
        // registered.
        if (mConnectListeners.size() > 0 && m_HostIp.equals(ip))
        {
            if ("1".equals(status)) // connect success
            {
                EventReporter.report(m_Context, "ConnectSuccess");
                for (LinkListener connectListener : mConnectListeners)
                {
                    // Passes the stored password, not anything from the reply.
                    connectListener.onConnected(serial, m_HostIp, m_HostPassword, name, modelName);
                }
            }
            else if ("0".equals(status))// disconnect
            {
                for (LinkListener connectListener : mConnectListeners)
                {
                    connectListener.onKicked();
                }
            }
            else if ("2".equals(status))
            {
                for (LinkListener connectListener : mConnectListeners)
                {
                    connectListener.onBusy();
                }
            }
            else if ("3".equals(status))
            {
                for (LinkListener connectListener : mConnectListeners)
                {
                    connectListener.onUnsupported();
                }
            }
            else
            // other reason
            {
                for (LinkListener connectListener : mConnectListeners)
                {
                    connectListener.onUnknownStatus();
                }
            }
        }
    }

    final void sendConnectRequest(int msgType, String ip, String pass)
    {
        // Requires init to have run; m_Client and m_LocalDevice are null before it.
        m_Client.sendConnect(m_LocalDevice.id, pass, m_LocalDevice.name, ip, m_LocalDevice.getSerial(),
                m_LocalDevice.model);
        // msgType picks which ConnectionHandler case runs if no matching reply or later call
        // cancels the timeout first.
        m_ConnectHandler.sendEmptyMessageDelayed(msgType, m_ConnectTimeout);// 10 seconds delay.
    }
}
