/*
 * Ties the update-checking dialog's dismissal to its AppUpdater, so closing the dialog in any way
 * calls cancelCheck.
 */
package com.evrebex.link.update;

import android.content.DialogInterface;

/**
 * A dismissed checking dialog cancels the check.
 */
class CheckingDialogDismissListener implements DialogInterface.OnDismissListener {
    final AppUpdater updater;

    CheckingDialogDismissListener(AppUpdater updater) {
        this.updater = updater;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        updater.cancelCheck();
    }
}
