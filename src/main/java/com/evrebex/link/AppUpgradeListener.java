package com.evrebex.link;

import com.evrebex.link.update.AppUpdater;
import com.tencent.bugly.beta.UpgradeInfo;
import com.tencent.bugly.beta.upgrade.UpgradeListener;

/**
 * Hands an upgrade that a check found to the updater.
 */
class AppUpgradeListener implements UpgradeListener {
    AppUpgradeListener(RemoteControlApplication application) {
    }

    @Override
    public void onUpgrade(int ret, UpgradeInfo strategy, boolean isManual, boolean isSilence) {
        AppUpdater.getInstance().onUpgradeInfo(strategy);
    }
}
