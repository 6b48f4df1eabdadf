/*
 * Runs on the looper of the thread that created it and turns the download messages into
 * notification updates and the service's finish or failure handling, reading and writing the
 * service's shared download fields.
 */
package com.evrebex.liblink.services;

import android.app.Notification;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;

import com.evrebex.liblink.R;
import com.evrebex.liblink.util.AppLog;

class ProgressHandler extends Handler {

    final UpdateApplicationService service;

    ProgressHandler(UpdateApplicationService service) {
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case UpdateApplicationService.MSG_PROGRESS:
                // Progress is skipped once the failure path has cleared the notification.
                if (service.notification != null) {
                    RemoteViews views = service.notification.contentView;
                    // The percentage of the body received: 250 of 1000 bytes gives 25.
                    int progress = (int) (service.downloadedBytes * 100 / service.totalBytes);
                    views.setTextViewText(R.id.rc_main_download_progress_textview,
                            service.getString(R.string.link_main_download_progress, progress + "%"));
                    views.setProgressBar(R.id.rc_main_download_progressbar, 100, progress, false);
                    service.notificationManager.notify(UpdateApplicationService.NOTIFICATION_ID, service.notification);
                }
                break;
            case UpdateApplicationService.MSG_FINISHED:
                service.notification = service.notificationBuilder.setTicker(service.getString(R.string.link_main_version_update_finish))
                        .build();
                service.notification.flags = Notification.FLAG_AUTO_CANCEL;
                AppLog.log(UpdateApplicationService.TAG, "CASE_UPDATE_DOWNLOAD_FINISH:" + service.downloadedBytes);
                // The finished notification drops the custom progress layout and, with auto-cancel
                // set, goes away when tapped.
                service.notification.contentView = null;
                service.notificationManager.notify(UpdateApplicationService.NOTIFICATION_ID, service.notification);
                service.onDownloadFinished();
                // Clearing downloading lets a later start request begin a new download.
                service.downloading = false;
                break;
            case UpdateApplicationService.MSG_FAILED:
                service.downloading = false;
                // onDownloadFailed also sets cancelled, which ends the monitor's polling loop.
                service.onDownloadFailed();
                break;
            default:
                break;
        }
    }
}
