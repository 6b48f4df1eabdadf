package com.evrebex.link;

import com.evrebex.link.update.AppUpdater;
import com.tencent.bugly.beta.upgrade.UpgradeStateListener;

/**
 * Tells the updater that a check found no new version.
 */
class AppUpgradeStateListener implements UpgradeStateListener {
    AppUpgradeStateListener(RemoteControlApplication application) {
    }

    @Override
    public void onUpgradeNoVersion(boolean isManual) {
        AppUpdater.getInstance().notifyNoUpdate();
    }
}
