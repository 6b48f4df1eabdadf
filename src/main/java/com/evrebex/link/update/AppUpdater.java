/*
 * Singleton that runs app upgrade checks through the Beta library and reacts to their results.
 * startCheck records whether the check is manual. A manual check shows a waiting dialog and posts
 * a 5 second timeout to a main-looper handler. The checking and progressDialog fields are shared
 * with UpdateTimeoutHandler and the dialog listeners in this package. A newer version opens an
 * update dialog on the top activity. On automatic checks, that dialog offers a button that stores
 * the offered version as ignored in preferences.
 */
package com.evrebex.link.update;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.evrebex.liblink.RemoteControlBaseApplication;
import com.evrebex.liblink.dialog.WaitingDialog;
import com.evrebex.liblink.message2.SessionManager;
import com.evrebex.liblink.util.AppInfoUtil;
import com.evrebex.liblink.util.PrefsUtil;
import com.evrebex.liblink.view.ToastHelper;
import com.evrebex.link.R;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.UpgradeInfo;
import com.tencent.bugly.beta.download.DownloadTask;

public class AppUpdater implements WaitingDialog.OnWaitCancelListener {

    /**
     * The what value of the timeout that UpdateTimeoutHandler handles.
     */
    final int timeoutMessage = 291;
    /**
     * Delay before the timeout message fires, in milliseconds.
     */
    private final int timeoutMillis = 5000;
    /**
     * Whether the latest check was user-started; this decides the checking dialog, the no-update
     * toast and the ignore button.
     */
    private boolean manualCheck;

    /**
     * True from startCheck until cancelCheck, a manual no-update result or the timeout. Once it is
     * cleared, a late manual result shows no dialog.
     */
    boolean checking;
    WaitingDialog progressDialog;

    private Handler handler;

    private AppUpdater() {
        // The handler runs on the main looper, so the timeout closes dialogs and toasts on the UI
        // thread.
        handler = new UpdateTimeoutHandler(this, Looper.getMainLooper());
    }

    private static AppUpdater instance;

    public static AppUpdater getInstance() {

        if (instance == null) {
            synchronized (AppUpdater.class) {
                if (instance == null) {
                    instance = new AppUpdater();
                }
            }
        }

        return instance;
    }

    public void startCheck(boolean isManual) {
        // Both flags are set before checkUpgrade, so any result handled afterwards sees this
        // check's mode.
        checking = true;
        manualCheck = isManual;

        if (isManual) {
            showCheckingDialog();
        }

        Beta.checkUpgrade(isManual, true);
    }

    public void cancelCheck() {
        checking = false;
        // Removing the pending timeout keeps its toast from appearing after the check is dropped.
        handler.removeMessages(timeoutMessage);
    }

    public void onUpgradeInfo(final UpgradeInfo upgradeInfo) {
        // A version that is not above the installed versionCode counts as no update. For example,
        // 42 offered to an app at 42 goes to notifyNoUpdate.
        if (upgradeInfo.versionCode <= AppInfoUtil.getVersionCode(RemoteControlBaseApplication
                .getApplicationContext())) {
            notifyNoUpdate();
        } else {
            DownloadTask strategyTask = Beta.getStrategyTask();
            // Any earlier listener is removed before a new one is registered for this result.
            Beta.unregisterDownloadListener();
            Beta.registerDownloadListener(new UpdateDownloadListener(this));

            handleStrategyTask(upgradeInfo, strategyTask);
        }
    }

    private void handleStrategyTask(UpgradeInfo upgradeInfo, DownloadTask strategyTask) {
        // When there is a task in status 2, or during a manual check, the dialog appears only if the
        // manual check is still pending. Otherwise the dialog appears unless this exact versionCode
        // was ignored.
        if ((strategyTask != null && strategyTask.getStatus() == 2) || manualCheck) {
            // Here the checking dialog and timeout are cleared before the update dialog appears.
            // An automatic check with a status 2 task shows nothing.
            if (manualCheck && checking) {
                dismissCheckingDialog();
                handler.removeMessages(timeoutMessage);
                showUpdateDialog(upgradeInfo);
            }

        } else if (getIgnoredVersion() != upgradeInfo.versionCode) {
            //显示升级对话框。
            showUpdateDialog(upgradeInfo);
        }
    }

    private void showUpdateDialog(final UpgradeInfo upgradeInfo) {
        Activity topActivity = SessionManager.getInstance().getTopActivity();
        // With no top activity, the dialog has nothing to attach to and the update is skipped
        // without notice.
        if (topActivity == null) {
            return;
        }

        // The negative button has a null listener, so it just closes the dialog.
        final AlertDialog.Builder builder = new AlertDialog.Builder
                (topActivity, R.style.AppTheme_Dialog_Alert)
                .setTitle(upgradeInfo.title)
                .setMessage(upgradeInfo.newFeature)
                .setPositiveButton(R.string.link_main_version_update_sure,
                        new UpdateConfirmClickListener(this))
                .setNegativeButton(R.string.link_main_version_update_cancel, null);

        // The ignore button appears only on automatic checks; a manual check offers only update
        // and cancel.
        if (!manualCheck) {
            builder.setNeutralButton(R.string.link_main_version_update_cancel_notifiction,
                    new IgnoreVersionClickListener(this, upgradeInfo));
        }

        builder.create().show();
    }

    public void notifyNoUpdate() {
        // Automatic checks end here without any message and leave checking as it was.
        if (manualCheck) {
            checking = false;

            handler.removeMessages(timeoutMessage);
            dismissCheckingDialog();

            //提示没有新版本
            Context applicationContext = RemoteControlBaseApplication.getApp().getApplication();
            String noNewVersionText = applicationContext.getString(R.string.link_main_version_update_check_none);
            ToastHelper.show(applicationContext, noNewVersionText);
        }
    }

    void showToast(String text) {
        ToastHelper.show(RemoteControlBaseApplication.getApplicationContext(), text);
    }

    private void showCheckingDialog() {
        Activity topActivity = SessionManager.getInstance().getTopActivity();
        // The dialog attaches to whichever activity is on top when this call runs.
        progressDialog = new WaitingDialog(topActivity, R.string.link_main_version_update_checking);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        progressDialog.setOnWaitCancelListener(this);
        progressDialog.setOnKeyListener(new CheckingDialogKeyListener(this));
        progressDialog.setOnDismissListener(new CheckingDialogDismissListener(this));
        // The timeout is posted last, after the dialog and its listeners are in place.
        handler.sendEmptyMessageDelayed(timeoutMessage, timeoutMillis);
    }

    final void dismissCheckingDialog() {
        // Does nothing when progressDialog is null or not showing, so any path may call it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onWaitCancel() {
        // Cancelling the wait stops the timeout toast but leaves checking unchanged.
        handler.removeMessages(timeoutMessage);
    }

    // 保存忽略的升级信息
    void saveIgnoredVersion(final int version) {
        // Stored under ingore_version; getIgnoredVersion must use the same key.
        PrefsUtil.put("ingore_version", version);
    }

    // 获取保存忽略的升级信息
    private int getIgnoredVersion() {
        // Returns -1 when no version has been ignored.
        return PrefsUtil.getInt("ingore_version", -1);
    }

}
