/*
 * Downloads an update package in the background, shows its progress in a notification, and then
 * starts the package installer or reports failure. onStartCommand shows the notification and
 * starts a DownloadThread. That thread and a ProgressMonitor share the byte counts stored here and
 * both post messages to a ProgressHandler, which updates the notification on the creating thread
 * and calls onDownloadFinished or onDownloadFailed. The downloading flag stops a second start
 * request from running a parallel download.
 */
package com.evrebex.liblink.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.evrebex.liblink.R;
import com.evrebex.liblink.util.AppLog;
import com.evrebex.liblink.util.Constants;
import com.evrebex.liblink.util.FileUtils;

import java.io.File;

public class UpdateApplicationService extends Service {

    static final int MSG_PROGRESS = 1;
    static final int MSG_FINISHED = 2;
    static final int MSG_FAILED = 3;
    static final String APK_FILE_NAME = "EasiConnect.apk";
    static final int NOTIFICATION_ID = 2;
    static final String TAG = "UpdateApplicationService";
    static final int CONNECT_TIMEOUT = 10 * 1000;
    static final int SOCKET_TIMEOUT = 10 * 1000;
    private final int PROGRESS_INTERVAL = 1000;

    /**
     * It is created during construction, so it is bound to the looper of the thread that creates
     * the service.
     */
    final Handler handler = new ProgressHandler(this);

    NotificationManager notificationManager;
    Notification.Builder notificationBuilder;
    Notification notification;
    long totalBytes;
    long downloadedBytes;

    private boolean cancelled = false;

    boolean downloading = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.notificationManager = (NotificationManager) getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            // A new request clears the cancel flag left by an earlier failure, so the monitor can
            // poll again.
            cancelled = false;
            String appName = intent.getStringExtra("key_appname");
            AppLog.log(TAG, appName);
            // The notification must exist before the download starts, because progress updates
            // read its layout.
            if (!downloading) {
                showDownloadNotification();
                startDownload(appName);
                downloading = true;
            }
        } else {
            // A null intent, as on a sticky restart, carries no download request, so the service
            // stops itself.
            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void startDownload(String appName) {
        new DownloadThread(this, appName).start();
    }

    class ProgressMonitor implements Runnable {
        @Override
        public void run() {

            // Polls once a second and stops on cancellation or when the counts match. With
            // totalBytes 1000, a pass at 400 sends only progress, while a pass at 1000 sends
            // progress and then finish.
            while (!cancelled && downloadedBytes <= totalBytes) {

                AppLog.log(TAG, "" + downloadedBytes);

                handler.sendEmptyMessage(MSG_PROGRESS);
                if (downloadedBytes == totalBytes) {

                    handler.sendEmptyMessage(MSG_FINISHED);
                    break;
                }

                try {
                    Thread.sleep(PROGRESS_INTERVAL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void showDownloadNotification() {
        int smallIcon = R.drawable.rc_main_download;
        String title = getString(R.string.link_main_version_update_begin);
        long now = System.currentTimeMillis();
        notificationBuilder = new android.app.Notification.Builder(this)
                .setSmallIcon(smallIcon).setTicker(title).setWhen(now);
        notification = notificationBuilder.build();
        // FLAG_NO_CLEAR keeps the user from dismissing the notification while the download runs.
        notification.flags = Notification.FLAG_NO_CLEAR;
        RemoteViews remoteViews = new RemoteViews(this.getPackageName(), R.layout.rc_main_download_notification_layout);
        remoteViews.setTextViewText(R.id.rc_main_download_appname, APK_FILE_NAME);
        remoteViews.setProgressBar(R.id.rc_main_download_progressbar, 100, 0, false);

        remoteViews.setTextViewText(R.id.rc_main_download_progress_textview, getString(R.string.link_main_download_progress, 0 + "%"));

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentView = remoteViews;
        notification.contentIntent = contentIntent;
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    final void onDownloadFinished() {

        // The count is reset so that a later download starts from zero.
        downloadedBytes = 0;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Opens the same path that DownloadThread wrote to, typed as an APK so the system
        // installer handles it.
        intent.setDataAndType(Uri.fromFile(new File(Constants.DOWNLOAD_DIR + APK_FILE_NAME)),
                "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        notificationManager.cancel(NOTIFICATION_ID);
        this.stopSelf();
    }

    final void onDownloadFailed() {
        downloadedBytes = 0;
        // Setting cancelled stops the progress monitor's loop; the partial file is then deleted.
        cancelled = true;
        notificationManager.cancel(NOTIFICATION_ID);
        notification = null;
        FileUtils.deleteFile(Constants.DOWNLOAD_DIR + APK_FILE_NAME);

        Toast.makeText(this, R.string.link_main_version_update_fail, Toast.LENGTH_LONG).show();

        this.stopSelf();
    }
}
