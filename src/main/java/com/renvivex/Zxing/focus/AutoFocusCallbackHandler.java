/*
 * Autofocus callback that forwards a focus result, as the configured message code carrying the
 * success flag, to a handler after 1.5 seconds.
 */
package com.renvivex.Zxing.focus;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public final class AutoFocusCallbackHandler implements Camera.AutoFocusCallback {

    private final String TAG = AutoFocusCallbackHandler.class.getSimpleName();

    private Handler handler;
    private int message;
    private final long focusDelayMs = 1500L;

    public void setHandler(Handler handler, int message) {
        this.handler = handler;
        this.message = message;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (handler != null) {
            Message msg = handler.obtainMessage(message, success);
            handler.sendMessageDelayed(msg, focusDelayMs);
            // Clearing the handler makes each forward one-shot, so setHandler must be called again
            // before the next result is delivered.
            handler = null;
        } else {
            Log.d(TAG, "Got auto-focus callback, but no handler for it");
        }
    }

}
