/*
 * Main-looper handler owned by AppUpdater that ends a manual update check when the delayed timeout
 * message arrives. It clears the owner's checking flag, closes the checking dialog and toasts a
 * network timeout message.
 */
package com.evrebex.link.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evrebex.liblink.RemoteControlBaseApplication;
import com.evrebex.liblink.view.ToastHelper;
import com.evrebex.link.R;

class UpdateTimeoutHandler extends Handler {
    final AppUpdater owner;

    UpdateTimeoutHandler(AppUpdater owner, Looper mainLooper) {
        super(mainLooper);
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        // Any message other than the owner's timeoutMessage is ignored.
        if (msg.what == owner.timeoutMessage) {
            //超时了
            owner.checking = false;

            // Because checking was cleared just above, a late manual upgrade result no longer
            // opens the update dialog.
            owner.dismissCheckingDialog();

            //超时提醒
            Context applicationContext = RemoteControlBaseApplication.getApplicationContext();
            ToastHelper.show(applicationContext,
                    applicationContext.getString(R.string.link_main_version_update_network_timeout));
        }
    }
}
