package com.evrebex.liblink.activities;

import android.app.Activity;
import android.content.Intent;

import com.evrebex.liblink.R;
import com.evrebex.liblink.RemoteControlBaseApplication;
import com.evrebex.liblink.message.RetryState;
import com.evrebex.liblink.message2.ConnectionClient;
import com.evrebex.liblink.message2.ReconnectManager;
import com.evrebex.liblink.message2.SessionManager;
import com.evrebex.liblink.view.ToastHelper;

import de.greenrobot.event.EventBus;

/**
 * Base of the library's screens. A resumed screen lets the reconnect manager start a reconnect
 * that was put off while the app was in the background. While connected, the screen in front hears
 * how a reconnect ends.
 */
public class ActivityBase extends Activity {

    private boolean idle = true;

    /** True while the screen is not in front. */
    public boolean isIdle() {
        return idle;
    }

    @Override
    protected void onResume() {
        super.onResume();
        idle = false;
        ReconnectManager.getInstance().onActivityResumed(this);
        if (SessionManager.getInstance().isConnected()) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        idle = true;
        EventBus.getDefault().unregister(this);
    }

    /** The host is gone or the user gave up reconnecting: disconnect and go back to the connect screen. */
    public void onEventMainThread(RetryState state) {
        if (state == RetryState.onServerOffline || state == RetryState.onReconnectCancel) {
            // A kick ends the session and tells the user itself.
            boolean lost = SessionManager.getInstance().isConnected();
            SessionManager.getInstance().setConnected(false);
            ReconnectManager.getInstance().disconnect();
            ConnectionClient.getInstance(this).release();
            if (lost) {
                ToastHelper.show(this, R.string.link_connect_lost);
            }
            startActivity(RemoteControlBaseApplication.getApp().getConnectIntent(this)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
    }
}
