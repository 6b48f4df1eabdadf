/*
 * Stand-in for Bugly's upgrade service (Beta). A check answers "no new version" unless an upgrade
 * was published with publishUpgrade; the upgrade's download fetches its APK address over HTTP
 * into storageDir. Answers and download events arrive on the main thread.
 */
package com.tencent.bugly.beta;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.bugly.beta.download.DownloadListener;
import com.tencent.bugly.beta.download.DownloadTask;
import com.tencent.bugly.beta.upgrade.UpgradeListener;
import com.tencent.bugly.beta.upgrade.UpgradeStateListener;

import java.io.File;

public class Beta {

    public static File storageDir;
    public static boolean autoCheckUpgrade = true;
    public static UpgradeListener upgradeListener;
    public static UpgradeStateListener upgradeStateListener;

    private static UpgradeInfo published;
    private static DownloadTask strategyTask;
    private static DownloadListener downloadListener;

    /**
     * Publishes the upgrade that later checks answer with; null withdraws it.
     */
    public static synchronized void publishUpgrade(UpgradeInfo info) {
        published = info;
        strategyTask = info == null ? null : new DownloadTask(info.apkUrl);
    }

    public static void init(Context context, boolean debug) {
        if (autoCheckUpgrade) {
            checkUpgrade(false, true);
        }
    }

    public static void checkUpgrade() {
        checkUpgrade(true, false);
    }

    public static void checkUpgrade(boolean isManual, boolean isSilence) {
        new Handler(Looper.getMainLooper()).post(new CheckAnswer(published, isManual, isSilence));
    }

    public static DownloadTask getStrategyTask() {
        return strategyTask;
    }

    /**
     * Starts downloading the published upgrade; its events reach the registered listener.
     */
    public static void startDownload() {
        if (strategyTask != null) {
            strategyTask.start();
        }
    }

    public static void registerDownloadListener(DownloadListener listener) {
        downloadListener = listener;
    }

    public static void unregisterDownloadListener() {
        downloadListener = null;
    }

    public static DownloadListener getDownloadListener() {
        return downloadListener;
    }

    /**
     * Tells the listeners set when the answer runs.
     */
    private static class CheckAnswer implements Runnable {
        private final UpgradeInfo info;
        private final boolean isManual;
        private final boolean isSilence;

        CheckAnswer(UpgradeInfo info, boolean isManual, boolean isSilence) {
            this.info = info;
            this.isManual = isManual;
            this.isSilence = isSilence;
        }

        @Override
        public void run() {
            if (info == null) {
                if (upgradeStateListener != null) {
                    upgradeStateListener.onUpgradeNoVersion(isManual);
                }
            } else if (upgradeListener != null) {
                upgradeListener.onUpgrade(0, info, isManual, isSilence);
            }
        }
    }
}
