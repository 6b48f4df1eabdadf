/*
 * Background startup step: it saves the installed version code when it is newer than the saved
 * one, drops the saved camera mode for saved versions up to 25, then asks the startup handler to
 * continue one second later.
 */
package com.evrebex.link.activities;

import com.evrebex.liblink.VersionUtil;
import com.evrebex.liblink.util.PrefsUtil;

class VersionCheckThread extends Thread {
    final RemoteControlHDStartupActivity activity;

    VersionCheckThread(RemoteControlHDStartupActivity startup_activity) {
        super();
        activity = startup_activity;
    }

    @Override
    public void run() {
        int current_version = VersionUtil.getVersionCode(activity);
        if (current_version > activity.savedVersionCode)
            PrefsUtil.put("version_code", current_version);
        if (activity.savedVersionCode <= 25)
            PrefsUtil.remove("last_camera_mode");
        activity.delayHandler.sendEmptyMessageDelayed(0, 1000L);
    }
}
