/*
 * Carries a toast's text, duration and context; run, executed on a worker thread started by
 * Toaster, posts a ToastDisplayer to the main-looper handler.
 */
package com.renvivex.commons.utils;

import android.content.Context;

final class ToastTask implements Runnable {
    final String message;
    final int duration;
    final Context context;

    ToastTask(final String message, final int duration, final Context context) {
        this.message = message;
        this.duration = duration;
        this.context = context;
    }

    @Override
    public void run() {
        Toaster.mainHandler.post(new ToastDisplayer(this));
    }
}
