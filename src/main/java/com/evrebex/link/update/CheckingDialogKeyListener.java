package com.evrebex.link.update;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Back on the checking dialog cancels the check; the dialog then closes as usual.
 */
class CheckingDialogKeyListener implements DialogInterface.OnKeyListener {
    final AppUpdater updater;

    CheckingDialogKeyListener(AppUpdater updater) {
        this.updater = updater;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            updater.cancelCheck();
        }
        return false;
    }
}
