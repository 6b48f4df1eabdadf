/*
 * Stand-in for Bugly's UpgradeStateListener: hears a check that found no new version.
 */
package com.tencent.bugly.beta.upgrade;

public interface UpgradeStateListener {
    void onUpgradeNoVersion(boolean isManual);
}
