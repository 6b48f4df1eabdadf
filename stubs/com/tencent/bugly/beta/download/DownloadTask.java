/*
 * Stand-in for Bugly's DownloadTask: fetches the upgrade's APK address over HTTP into
 * Beta.storageDir and tells the listener registered with Beta, on the main thread.
 */
package com.tencent.bugly.beta.download;

import android.os.Handler;
import android.os.Looper;

import com.tencent.bugly.beta.Beta;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask implements Runnable {

    private static final int INIT = 0;
    private static final int COMPLETE = 1;
    private static final int DOWNLOADING = 2;
    private static final int FAILED = 5;

    private final String downloadUrl;
    private volatile int status = INIT;
    private File saveFile;

    public DownloadTask(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public int getStatus() {
        return status;
    }

    public synchronized void start() {
        if (status != DOWNLOADING) {
            status = DOWNLOADING;
            new Thread(this).start();
        }
    }

    @Override
    public void run() {
        int code = -1;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + downloadUrl);
            }
            Beta.storageDir.mkdirs();
            saveFile = new File(Beta.storageDir, downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1));
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(saveFile)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    // A receive event goes out for each buffer written, and this stub keeps no
                    // saved or total length to read from it, unlike Bugly's DownloadTask, whose
                    // getSavedLength and getTotalLength let onReceive show progress.
                    deliver(DOWNLOADING, 0, null);
                }
            }
            status = COMPLETE;
            deliver(COMPLETE, 0, null);
        } catch (IOException e) {
            if (saveFile != null) {
                saveFile.delete();
            }
            status = FAILED;
            deliver(FAILED, code, e.toString());
        }
    }

    private void deliver(int event, int code, String extInfo) {
        new Handler(Looper.getMainLooper()).post(new Delivery(this, event, code, extInfo));
    }

    /**
     * Tells the listener registered when the event runs.
     */
    private static class Delivery implements Runnable {
        private final DownloadTask task;
        private final int event;
        private final int code;
        private final String extInfo;

        Delivery(DownloadTask task, int event, int code, String extInfo) {
            this.task = task;
            this.event = event;
            this.code = code;
            this.extInfo = extInfo;
        }

        @Override
        public void run() {
            DownloadListener listener = Beta.getDownloadListener();
            if (listener == null) {
                return;
            }
            if (event == DOWNLOADING) {
                listener.onReceive(task);
            } else if (event == COMPLETE) {
                listener.onCompleted(task);
            } else {
                listener.onFailed(task, code, extInfo);
            }
        }
    }
}
