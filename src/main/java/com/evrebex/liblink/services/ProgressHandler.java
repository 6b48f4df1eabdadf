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
            case 1:
                if (service.notification != null) {
                    RemoteViews views = service.notification.contentView;
                    int progress = (int) (service.downloadedBytes * 100 / service.totalBytes);
                    views.setTextViewText(R.id.rc_main_download_progress_textview,
                            service.getString(R.string.link_main_download_progress, progress + "%"));
                    views.setProgressBar(R.id.rc_main_download_progressbar, 100, progress, false);
                    service.notificationManager.notify(2, service.notification);
                }
                break;
            case 2:
                service.notification = service.notificationBuilder.setTicker(service.getString(R.string.link_main_version_update_finish))
                        .build();
                service.notification.flags = Notification.FLAG_AUTO_CANCEL;
                AppLog.log("UpdateApplicationService", "CASE_UPDATE_DOWNLOAD_FINISH:" + service.downloadedBytes);
                service.notification.contentView = null;
                service.notificationManager.notify(2, service.notification);
                service.onDownloadFinished();
                service.downloading = false;
                break;
            case 3:
                service.downloading = false;
                service.onDownloadFailed();
                break;
            default:
                break;
        }
    }
}
