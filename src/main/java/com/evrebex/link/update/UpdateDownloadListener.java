/*
 * Download callback that AppUpdater registers when it offers an upgrade. Progress and completion
 * are ignored; a failure shows the library's extInfo text as a toast through the updater.
 */
package com.evrebex.link.update;

import com.tencent.bugly.beta.download.DownloadListener;
import com.tencent.bugly.beta.download.DownloadTask;

class UpdateDownloadListener implements DownloadListener {
    final AppUpdater updater;

    UpdateDownloadListener(AppUpdater updater) {
        this.updater = updater;
    }

    @Override
    public void onReceive(DownloadTask task) {
    }

    @Override
    public void onCompleted(DownloadTask task) {
    }

    @Override
    public void onFailed(DownloadTask task, int code, String extInfo) {
        updater.showToast(extInfo);
    }
}
