/*
 * Runs on the main thread through Toaster's handler. Under toastLock, it changes the text and
 * duration of the shared toast if one exists, or otherwise creates it, and then shows it, so a new
 * message replaces the visible one instead of queuing.
 */
package com.renvivex.commons.utils;

import android.widget.Toast;

class ToastDisplayer implements Runnable {

    final ToastTask task;

    ToastDisplayer(ToastTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        synchronized (Toaster.toastLock) {
            if (Toaster.currentToast != null) {
                Toaster.currentToast.setText(task.message);
                Toaster.currentToast.setDuration(task.duration);
            } else {
                Toaster.currentToast = Toast.makeText(task.context, task.message, task.duration);
            }
            Toaster.currentToast.show();
        }
    }
}
