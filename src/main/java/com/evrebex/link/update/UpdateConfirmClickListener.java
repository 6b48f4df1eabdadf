package com.evrebex.link.update;

import android.content.DialogInterface;

import com.tencent.bugly.beta.Beta;

/**
 * The update dialog's confirm button: starts the upgrade's download, whose failures reach
 * {@link UpdateDownloadListener}.
 */
class UpdateConfirmClickListener implements DialogInterface.OnClickListener {
    UpdateConfirmClickListener(AppUpdater updater) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Beta.startDownload();
    }
}
