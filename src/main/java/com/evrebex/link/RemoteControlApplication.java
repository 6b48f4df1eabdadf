/*
 * Sets up the phone app's Application subclass on top of RemoteControlBaseApplication. It marks
 * the platform as phone, configures and starts the Beta upgrade check, and supplies the connect
 * screen and the string-to-activity map that the base class asks for. When a push notification
 * arrives, its ts and msgId extras are recorded with MessageManager. When one is clicked, msgId
 * and linkUrl from its custom JSON open MessageDetailActivity.
 */
package com.evrebex.link;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.evrebex.liblink.AppConfig;
import com.evrebex.liblink.RemoteControlBaseApplication;
import com.evrebex.liblink.activities.CourseWarePresentationActivity;
import com.evrebex.liblink.activities.HomeActivity;
import com.evrebex.liblink.activities.NewCoursePlayActivity;
import com.evrebex.liblink.activities.ScreenMirroringActivity;
import com.evrebex.liblink.activities.ScreenSyncActivity;
import com.evrebex.liblink.activities.TouchPadActivity;
import com.evrebex.liblink.device.DevicePlatform;
import com.evrebex.liblink.message2.MessageManager;
import com.evrebex.liblink.utils.Constants;
import com.evrebex.link.activities.CaptureActivity;
import com.evrebex.link.activities.FileTransferActivity;
import com.evrebex.link.activities.MessageDetailActivity;
import com.evrebex.link.activities.MessagesActivity;
import com.evrebex.link.activities.NewCameraActivity;
import com.evrebex.link.activities.PreferenceSettingsActivity;
import com.evrebex.link.activities.RemoteControlActivity;
import com.evrebex.link.activities.RemoteScreenActivity;
import com.tencent.bugly.beta.Beta;
import com.umeng.message.entity.UMessage;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type App entry.
 */
public class RemoteControlApplication extends RemoteControlBaseApplication {

    /**
     * Passes every argument to the base class unchanged and does nothing else.
     */
    @SuppressWarnings("unused")
    public RemoteControlApplication(Application origin, int serverTimeZoneID, boolean isConsistent, long startTime, long endTime, Intent intent, Resources[] ignoreRecords, ClassLoader[] ignoreClassLoader, AssetManager[] ignoreAsset) {
        super(origin, serverTimeZoneID, isConsistent, startTime, endTime, intent, ignoreRecords, ignoreClassLoader, ignoreAsset);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The platform value, the sort property and the upgrade setup are applied only when
        // isThisProcess() is true.
        if (isThisProcess()) {
            AppConfig.devicePlatform = DevicePlatform.PHONE;
            System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
            initBuglyUpgrade();
        }
    }

    @Override
    public Intent getConnectIntent(Context context) {
        // Each call builds a new Intent for RemoteControlActivity from the given context.
        return new Intent(context, RemoteControlActivity.class);
    }

    @Override
    protected void setupActivityClassMap() {
        // Each key is registered as a plain string, and it is not always the class's simple name:
        // "CameraActivity" maps to NewCameraActivity.
        ACTIVITY_CLASS_MAP.put("NewCoursePlayActivity", NewCoursePlayActivity.class);
        ACTIVITY_CLASS_MAP.put("ScreenSyncActivity", ScreenSyncActivity.class);
        ACTIVITY_CLASS_MAP.put("FileTransferActivity", FileTransferActivity.class);
        ACTIVITY_CLASS_MAP.put("CameraActivity", NewCameraActivity.class);
        ACTIVITY_CLASS_MAP.put("TouchPadActivity", TouchPadActivity.class);
        ACTIVITY_CLASS_MAP.put("RemoteScreenActivity", RemoteScreenActivity.class);
        ACTIVITY_CLASS_MAP.put("ScreenMirroringActivity", ScreenMirroringActivity.class);
        ACTIVITY_CLASS_MAP.put("PreferenceSettingsActivity", PreferenceSettingsActivity.class);
        ACTIVITY_CLASS_MAP.put("CaptureActivity", CaptureActivity.class);
        ACTIVITY_CLASS_MAP.put("HomeActivity", HomeActivity.class);
        ACTIVITY_CLASS_MAP.put("CourseWarePresentationActivity", CourseWarePresentationActivity.class);
        ACTIVITY_CLASS_MAP.put("MessagesActivity", MessagesActivity.class);
    }

    @Override
    public int getPlatForm() {
        // Returns the fixed value 1 on every call, independent of AppConfig.devicePlatform.
        return 1;
    }

    /**
     * Init Bugly upgrade.
     * 处理对 AndroidN 的适配
     */
    private void initBuglyUpgrade() {
        // From Android N the download folder is the shared Downloads directory on external
        // storage; older versions use Constants.APK_DOWNLOAD_PATH.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Beta.storageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + Environment.DIRECTORY_DOWNLOADS);
        } else {
            Beta.storageDir = new File(Constants.APK_DOWNLOAD_PATH);
        }
        // Automatic checks are turned off, so checkUpgrade, once Beta is set up, is the explicit
        // request.
        Beta.autoCheckUpgrade = false;
        // 设置升级监听器
        Beta.upgradeListener = new AppUpgradeListener(this);
        // 设置更新状态回调接口
        Beta.upgradeStateListener = new AppUpgradeStateListener(this);
        // The storage folder and listeners are assigned before init, and checkUpgrade follows
        // init, so the check runs with this configuration.
        Beta.init(getApplicationContext(), false);
        Beta.checkUpgrade();
    }

    @Override
    protected void onNotification(Context context, UMessage message, int displayNumber) {
        super.onNotification(context, message, displayNumber);
        // Messages without extras are passed to the base handler only.
        if (message != null && message.extra != null) {
            try {
                // Long.valueOf throws NumberFormatException when ts or msgId is missing or not a
                // number, and the catch then skips recording; both are parsed before the ts check,
                // so a bad msgId skips it too.
                long timestamp = Long.valueOf(message.extra.get("ts"));
                long msgId = Long.valueOf(message.extra.get("msgId"));
                // Example: ts "-1" parses to -1, so nothing is recorded even with a valid msgId.
                if (timestamp != -1) {
                    MessageManager.getInstance().recordNotification(msgId, displayNumber);
                    MessageManager.getInstance().setLatestMessageTime(timestamp);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage());
            }
        }
    }

    @Override
    protected void onNotificationClick(Context context, UMessage message) {
        super.onNotificationClick(context, message);
        if (message != null && message.custom != null) {
            try {
                // A custom string that is not valid JSON throws JSONException here, and no screen
                // opens.
                JSONObject custom = new JSONObject(message.custom);
                // optLong gives 0 and optString gives an empty linkUrl when a key is absent, so
                // such a payload still opens the detail screen.
                long msgId = custom.optLong("msgId");
                String linkUrl = custom.optString("linkUrl");
                gotoMessageDetail(context, msgId, linkUrl);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage());
            }
        }
    }

    private void gotoMessageDetail(Context context, long msgId, String linkUrl) {
        Intent i = new Intent(context, MessageDetailActivity.class);
        // NEW_TASK lets startActivity work from a non-Activity context; SINGLE_TOP reuses a detail
        // screen already on top instead of stacking another.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("FROM_NOTIFICATION", true);
        i.putExtra("NOTIFICATION_ENTRANCE", "\u7cfb\u7edf\u901a\u77e5");
        i.putExtra("WEB_LOAD_ID", msgId);
        i.putExtra("WEB_LOAD_URL", linkUrl);
        // The title extra is the resource ID as an int, not the resolved text.
        i.putExtra("WEB_LOAD_TITLE", R.string.msg_details);
        context.startActivity(i);
    }
}
