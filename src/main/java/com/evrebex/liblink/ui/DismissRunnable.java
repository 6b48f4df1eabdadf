/*
 * Closes FeedbackFragment's waiting dialog once posted to the UI thread. The null check covers a
 * send cancelled before showProgress created the dialog.
 */
package com.evrebex.liblink.ui;

class DismissRunnable implements Runnable {
    final FeedbackFragment fragment;

    DismissRunnable(FeedbackFragment feedbackFragment) {
        this.fragment = feedbackFragment;
    }

    @Override
    public void run() {
        if (fragment.progressDialog != null
                && fragment.progressDialog.isShowing()) {
            fragment.progressDialog.cancel();
        }
    }
}
