/*
 * Settings grid laid out in three columns, with items that depend on the channel.
 * onSettingItemClick identifies an item by its icon resource rather than its position, because the
 * set of items varies. The network item first requests location and storage permissions on Android
 * 6.0 and later, and opens network settings only once all are granted. selectedIndex carries the
 * clicked position across that asynchronous request. The update item starts a manual check through
 * AppUpdater.
 */
package com.evrebex.link.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import com.evrebex.liblink.activities.BaseSettingsActivity;
import com.evrebex.liblink.setting.SettingItem;
import com.evrebex.liblink.util.ChannelConfig;
import com.evrebex.liblink.util.EventReporter;
import com.evrebex.link.R;
import com.evrebex.link.update.AppUpdater;

import java.util.ArrayList;
import java.util.List;

public class PreferenceSettingsActivity extends BaseSettingsActivity {
    private final int mode = 1;
    /**
     * Position of the network item last clicked; onRequestPermissionsResult reads it after the
     * answer arrives.
     */
    private int selectedIndex;

    @Override
    public void initSettingItems() {
        settingItems = new ArrayList<>();

        // A full-featured, unrestricted channel gets general, network, update and about. A
        // restricted channel that is not full featured gets network and about. A channel that is
        // neither gets network, update, feedback and about.
        if (ChannelConfig.isFullFeatured()) {
            settingItems.add(new SettingItem(R.drawable.link_setting_geneal, getString(R.string.link_settings_general)));
        }

        settingItems.add(new SettingItem(R.drawable.link_setting_network, getString(R.string.link_settings_network)));

        if (!ChannelConfig.isRestricted()) {
            settingItems.add(new SettingItem(R.drawable.link_setting_update, getString(R.string.link_settings_update)));
        }

        if (!(ChannelConfig.isFullFeatured() || ChannelConfig.isRestricted())) {
            settingItems.add(new SettingItem(R.drawable.link_setting_feedback, getString(R.string.link_settings_feedback)));
        }
        settingItems.add(new SettingItem(R.drawable.link_setting_about, getString(R.string.link_settings_about)));

    }

    @Override
    protected void onSettingItemClick(int position) {
        // The icon resource acts as the item type, so each icon must stay unique among the items.
        int type = this.settingItems.get(position).getIconRes();
        if (type == R.drawable.link_setting_geneal) {
            EventReporter.onEventWithLabel(this, "PreferenceSettingsActivity", "\u901a\u7528\u8bbe\u7f6e");
            openGeneralSettings(position);
        } else if (type == R.drawable.link_setting_network) {
            EventReporter.onEventWithLabel(this, "PreferenceSettingsActivity", "\u7f51\u7edc\u8bbe\u7f6e");
            // Stored before the request because the permission callback carries no position of its
            // own.
            selectedIndex = position;

            requestPermissionsThenApply();
        } else if (type == R.drawable.link_setting_update) {
            EventReporter.onEventWithLabel(this, "PreferenceSettingsActivity", "\u66f4\u65b0");
            onUpdateClicked();
        } else if (type == R.drawable.link_setting_about) {
            EventReporter.onEventWithLabel(this, "PreferenceSettingsActivity", "\u5173\u4e8e");
            openAbout(position);
        } else if (type == R.drawable.link_setting_feedback) {
            EventReporter.onEventWithLabel(this, "PreferenceSettingsActivity", "\u6211\u8981\u53cd\u9988");
            openFeedback(position);
        }
    }

    @Override
    protected int getColumnCount() {
        return 3;
    }

    @Override
    protected void startUpdateCheck() {
        // true marks the check as manual, so AppUpdater shows its checking dialog and toasts when
        // no update exists.
        AppUpdater.getInstance().startCheck(true);
    }

    private void requestPermissionsThenApply() {
        // Below Android 6.0 permissions are granted at install time, so network settings open
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int locationPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            int storagePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            List<String> permissions = new ArrayList<>();
            // Only missing permissions are requested. For example, with location granted and
            // storage not, the array holds only WRITE_EXTERNAL_STORAGE.
            if (locationPermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            if (storagePermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            //需要额外请求的权限
            if (!permissions.isEmpty()) {
                String[] permissionArray = permissions.toArray(new String[permissions.size()]);

                // Request code 1 routes the answer to the case 1 branch of
                // onRequestPermissionsResult.
                requestPermissions(permissionArray, 1);
            } else {
                openNetworkSettings(selectedIndex);
            }
        } else {
            openNetworkSettings(selectedIndex);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                // A single denial ends the flow without opening settings, so the user has to click
                // the item again. An empty permissions array skips the loop and opens settings.
                for (int i = 0; i < permissions.length; i++) {

                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        return;
                    }
                }

                openNetworkSettings(selectedIndex);
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
