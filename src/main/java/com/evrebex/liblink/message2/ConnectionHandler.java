/*
 * Handles the timeout messages HostConnection posts after each connect request, on the looper of
 * the thread that created it, reading and changing HostConnection's fields directly.
 */
package com.evrebex.liblink.message2;

import android.os.Handler;
import android.os.Message;

import com.evrebex.liblink.callback.LinkListener;
import com.evrebex.liblink.util.EventReporter;

class ConnectionHandler extends Handler
{
	final HostConnection owner;

	ConnectionHandler(HostConnection connection)
	{
		super();
		owner = connection;
	}

	@Override
	public void handleMessage(Message msg)
	{
		switch (msg.what)
		{
			case HostConnection.m_ResetMessage:
				EventReporter.report(owner.m_Context, "ConnectFailed");
				for (LinkListener connectListener : owner.mConnectListeners)
				{
					connectListener.onConnectFailed();
				}
			break;
			case HostConnection.m_RecoveryMessage:
				// Each retry posts another recovery timeout, so the loop goes on until a matching
				// reply cancels it or mRetryTimes reaches m_MaxReconnect.
				if (owner.mRetryTimes < owner.m_MaxReconnect)
				{
					owner.sendConnectRequest(HostConnection.m_RecoveryMessage, owner.m_HostIp, owner.m_HostPassword);
					owner.mRetryTimes++;
				}
				else
				{
					for (LinkListener connectListener : owner.mConnectListeners)
					{
						connectListener.onConnectFailed();
					}
				}
			break;
			case HostConnection.m_ConnectMessage:
				// A connect timeout is resent as a recovery request, so further timeouts go
				// through the retry count.
				owner.sendConnectRequest(HostConnection.m_RecoveryMessage, owner.m_HostIp, owner.m_HostPassword);
			break;
			default:
			break;
		}
	}
}
