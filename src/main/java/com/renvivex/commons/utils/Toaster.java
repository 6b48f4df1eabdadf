/*
 * Shows toasts from any thread: each call starts a new thread that runs a ToastTask, and that task
 * posts a ToastDisplayer to the main-looper handler. The displayer reuses the single toast stored
 * here, guarded by toastLock.
 */
package com.renvivex.commons.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class Toaster {

    static Handler mainHandler = new Handler(Looper.getMainLooper());

    static Toast currentToast = null;
    static Object toastLock = new Object();

    public static void showToast(final Context c, final String message) {
        showToastWithDuration(c, message, Toast.LENGTH_SHORT);
    }

    public static void showToastWithDuration(final Context c, final String message, int duration) {
        Thread t = new Thread(new ToastTask(message, duration, c));
        t.start();
    }

    /**
     * Cancels the shared toast under toastLock; the reference is kept, so later shows reuse the
     * same object.
     */
    public static void cancel() {
        synchronized (toastLock) {
            if (currentToast != null) {
                currentToast.cancel();
            }
        }
    }
}
