/*
 * Main remote control screen built on BaseRemoteControlActivity. For channels that are neither
 * full featured nor restricted, initViews adds an unread badge and a PC installer button to the
 * title bar. On first boot it also overlays a highlight guide, whose listeners call
 * dismissHighlight and markFirstBootDone. While the guide is attached, onResume holds the screen
 * in portrait, and dismissing the guide returns control of orientation to the user. Update checks
 * go through the AppUpdater singleton. When the base class handles Back, the screen disconnects,
 * releases the controller and kills its process.
 */
package com.evrebex.link.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Process;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.evrebex.liblink.AppConfig;
import com.evrebex.liblink.RemoteControlBaseApplication;
import com.evrebex.liblink.activities.BaseRemoteControlActivity;
import com.evrebex.liblink.activities.HomeActivity;
import com.evrebex.liblink.hint.HintCountUpdater;
import com.evrebex.liblink.message2.MessageManager;
import com.evrebex.liblink.util.ChannelConfig;
import com.evrebex.liblink.util.EventReporter;
import com.evrebex.liblink.util.PrefsUtil;
import com.evrebex.liblink.util.WifiUtil;
import com.evrebex.liblink.view.BadgeView;
import com.evrebex.liblink.view.HighlightGuideView;
import com.evrebex.link.R;
import com.evrebex.link.update.AppUpdater;
import com.tencent.bugly.beta.Beta;

public class RemoteControlActivity extends BaseRemoteControlActivity {

    private HintCountUpdater hintCountUpdater;
    /**
     * Null when the guide is not shown or after it is dismissed; onResume and onKeyDown test for
     * this.
     */
    private HighlightGuideView highlightButton;

    @Override
    protected void initViews() {
        // The guide view is always built, even when the check below discards it by setting the
        // field to null.
        initHighlightButton();

        if (!(ChannelConfig.isFullFeatured() || ChannelConfig.isRestricted())) {

            BadgeView badgeView = new BadgeView(this);
            badgeView.setOnClickListener(new NotificationClickListener(this, badgeView));
            badgeView.setId(badgeView.hashCode());
            badgeView.setTag("\u8fde\u63a5\u754c\u9762");
            titleBar.addCustomView(badgeView, false, null);

            hintCountUpdater = new HintCountUpdater(badgeView);
            MessageManager.getInstance().loadMessages(0L);

            titleBar.addIconButton(R.drawable.link_main_aquire_pc_installer, false, new UpdateClickListener(this));
        }

        // KEY_FIRST_BOOT defaults to true and is cleared in this code only through
        // markFirstBootDone, which the guide listeners call.
        if (isFirstBoot() && !ChannelConfig.isRestricted() && !ChannelConfig.isFullFeatured()) {
            showHighlightButton();
        } else {
            highlightButton = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!(ChannelConfig.isFullFeatured() || ChannelConfig.isRestricted())) {
            // hintCountUpdater exists only under the same channel test as in initViews. Both tests
            // must stay the same or this throws a NullPointerException.
            hintCountUpdater.refresh();
        }

        // A non-null parent means the guide is still attached. Portrait is requested only then,
        // and only if it is not already the requested orientation.
        if (highlightButton != null && highlightButton.getParent() != null) {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removes the download listener that AppUpdater may have registered, each time this screen
        // stops.
        Beta.unregisterDownloadListener();
    }


    @Override
    protected void connectWifi(String password) {
        String targetSsid = wifiTarget.getSsid();
        // Connected to the target SSID with retryCount 0 or 1: the saved network is removed and
        // reconnect is called. With retryCount 2 or more, or a different SSID, the base connect
        // runs.
        if (connectedInfo != null && connectedInfo.ssid != null && connectedInfo.ssid.equals(targetSsid)
                && retryCount < 2) {
            int networkId = WifiUtil.getNetworkId(targetSsid, wifiManager);
            wifiManager.removeNetwork(networkId);
            reconnect();
        } else {
            super.connectWifi(password);
        }
    }

    @Override
    protected void goHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        // SINGLE_TOP reuses HomeActivity when it is already on top instead of starting another
        // copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    protected void startUpdateCheck() {
        // false makes this an automatic check, with no checking dialog and no toast when no update
        // exists.
        AppUpdater.getInstance().startCheck(false);
    }

    @Override
    protected void cancelUpdateCheck() {
        AppUpdater.getInstance().cancelCheck();
    }

    @Override
    public void startScanQrCode() {
        EventReporter.onEvent(this, "ClickQrCode");

        // The scanner activity class is looked up by name from the application, and setPackage
        // keeps the intent inside this app.
        Intent intent = new Intent(this, RemoteControlBaseApplication.getApp().getActivityClass("CaptureActivity"));
        intent.setPackage(this.getPackageName());
        startActivityForResult(intent, REQUEST_SCAN);
    }

    @Override
    protected void openSettings() {
        startActivity(new Intent(RemoteControlActivity.this, PreferenceSettingsActivity.class));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the guide exists, it gets Back first; if it consumes the key, the method returns
        // at once without exiting.
        if (keyCode == KeyEvent.KEYCODE_BACK && highlightButton != null && highlightButton.consumeBack()) {
            return false;
        }
        // The exit steps run only when the base class reports Back as handled. In every case the
        // method returns false.
        if (super.onKeyDown(keyCode, event)) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                connectionManager.disconnect();
                controller.release();

                finish();
                EventReporter.onEventWithLabel(this, "RemoteControlActivity", "\u9000\u51fa\u5e94\u7528");
                EventReporter.onKillProcess(this);

                // The process is killed last, after finish and the kill event have been reported.
                Process.killProcess(Process.myPid());
            }
        }
        return false;
    }

    private boolean isFirstBoot() {
        return PrefsUtil.getBoolean("KEY_FIRST_BOOT", true);
    }

    private void showHighlightButton() {
        ((FrameLayout) findViewById(R.id.link_remote_control_root_view)).addView(highlightButton);
        highlightButton.show();
    }

    private void initHighlightButton() {
        // The guide rect is sized against the shorter screen side and spans one button width,
        // starting three button widths plus padding from that side's right edge. For example, with
        // minSize 1080, width 144 and padding 16, the rect has left 632, right 776, top 0 and
        // bottom the head height.
        int minSize = AppConfig.screenWidth < AppConfig.screenHeight ? AppConfig.screenWidth : AppConfig.screenHeight;
        int setBtnWidth = getResources().getDimensionPixelSize(R.dimen.app_head_button_width);
        int setBtnHeight = getResources().getDimensionPixelSize(R.dimen.app_head_height);

        int padding = getResources().getDimensionPixelSize(R.dimen.toolbar_button_padding_right);
        Rect guideRect = new Rect(
                minSize - setBtnWidth * 3 - padding,
                0,
                setBtnWidth + minSize - setBtnWidth * 3 - padding,
                setBtnHeight
        );

        highlightButton = new HighlightGuideView(this, guideRect);
        highlightButton.setOnClickListener(new DismissGuideClickListener(this));
        highlightButton.setOnHighlightIconClickListener(new GuideUpdateClickListener(this));
    }

    final void dismissHighlight() {
        // highlightButton must be non-null here. The method clears the field and then hands
        // orientation back to the user setting, undoing the portrait lock.
        highlightButton.dismiss();
        highlightButton = null;
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_USER) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }

    final void markFirstBootDone() {
        // After this, isFirstBoot returns false and later launches skip the guide.
        PrefsUtil.put("KEY_FIRST_BOOT", false);
    }
}
