/*
 * Clears NewCameraActivity's waitingDialog when a dialog is dismissed. If the field is still set,
 * release is called on it first, and then the field is set to null.
 */
package com.evrebex.link.activities;

import android.content.DialogInterface;

class CameraDismissListener implements DialogInterface.OnDismissListener {
    final NewCameraActivity activity;

    CameraDismissListener(NewCameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if (activity.waitingDialog != null) {
            activity.waitingDialog.release();
        }
        activity.waitingDialog = null;
    }
}
