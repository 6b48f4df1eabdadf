/*
 * Startup screen that runs a VersionCheckThread and then hands off to RemoteControlActivity. On
 * the first start, for channels that are neither full featured nor restricted, it shows a portrait
 * welcome layout and sets firstStartShown. That layout's start button is wired to
 * StartupClickListener. Otherwise it shows the plain startup layout. The first-start flag is
 * stored under first_start, defaults to true and is cleared only through markFirstStartDone.
 * delayHandler is a StartupHandler bound to this activity.
 */
package com.evrebex.link.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.widget.TextView;

import com.evrebex.liblink.activities.BaseStartupActivity;
import com.evrebex.liblink.util.ChannelConfig;
import com.evrebex.liblink.util.EventReporter;
import com.evrebex.liblink.util.PrefsUtil;
import com.evrebex.link.R;

public class RemoteControlHDStartupActivity extends BaseStartupActivity {

    /**
     * Set only when the welcome layout was chosen.
     */
    boolean firstStartShown;
    Handler delayHandler = new StartupHandler(this);

    final void goToRemoteControl() {
        Intent intent = new Intent(RemoteControlHDStartupActivity.this, RemoteControlActivity.class);
        startActivity(intent);
        // finish removes the startup screen, so Back from remote control does not return to it.
        finish();
    }

    @Override
    public void startInitTask() {
        new VersionCheckThread(this).start();
    }

    @Override
    protected void setupContentView() {

        if (isFirstStart() && !(ChannelConfig.isFullFeatured() || ChannelConfig.isRestricted())) {
            firstStartShown = true;
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            setContentView(R.layout.first_start_up_activity_layout);
            bindStartButton();
        } else {
            setContentView(R.layout.link_startup);
        }
    }

    private void bindStartButton() {
        TextView button = (TextView) findViewById(R.id.link_start_up_button);
        button.setOnClickListener(new StartupClickListener(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        EventReporter.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventReporter.onPause(this);
    }


    private boolean isFirstStart() {
        return PrefsUtil.getBoolean("first_start", true);
    }

    final void markFirstStartDone() {
        PrefsUtil.put("first_start", false);
    }
}
