package com.evrebex.link.update;

import android.content.DialogInterface;

import com.tencent.bugly.beta.UpgradeInfo;

/**
 * The update dialog's ignore button: automatic checks stop offering this version code.
 */
class IgnoreVersionClickListener implements DialogInterface.OnClickListener {
    final AppUpdater updater;
    final UpgradeInfo upgradeInfo;

    IgnoreVersionClickListener(AppUpdater updater, UpgradeInfo upgradeInfo) {
        this.updater = updater;
        this.upgradeInfo = upgradeInfo;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        updater.saveIgnoredVersion(upgradeInfo.versionCode);
    }
}
