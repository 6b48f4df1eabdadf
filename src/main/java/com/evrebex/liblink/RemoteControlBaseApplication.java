package com.evrebex.liblink;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import com.evrebex.liblink.message2.SessionManager;
import com.evrebex.liblink.message2.courseware.listener.CourseWareLauncher;
import com.evrebex.liblink.model.DeviceInfo;
import com.evrebex.liblink.model.UserInfo;
import com.evrebex.liblink.push.PushClickHandler;
import com.evrebex.liblink.push.PushMessageHandler;
import com.evrebex.liblink.util.ChannelConfig;
import com.evrebex.liblink.util.PrefsUtil;
import com.renvivex.commons.utils.CrashHandler;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The library's side of the application. The manifest's Application creates the app's subclass
 * with itself as origin and calls {@link #onCreate()}.
 */
public abstract class RemoteControlBaseApplication {

    public static final String TAG = "RemoteControlApp";

    /** Set when the PC host runs an old server version. */
    public static boolean sIsLowServerVersion;
    /** Set on a base install, which offers video mode only. */
    public static boolean sIsBase;

    private static RemoteControlBaseApplication sApp;

    protected final Map<String, Class<? extends Activity>> ACTIVITY_CLASS_MAP = new HashMap<>();

    private final Application origin;

    private UserInfo userInfo;

    public RemoteControlBaseApplication(Application origin, int serverTimeZoneID, boolean isConsistent,
            long startTime, long endTime, Intent intent, Resources[] ignoreRecords,
            ClassLoader[] ignoreClassLoader, AssetManager[] ignoreAsset) {
        this.origin = origin;
        sApp = this;
    }

    public static RemoteControlBaseApplication getApp() {
        return sApp;
    }

    public static Context getApplicationContext() {
        return sApp.origin.getApplicationContext();
    }

    public Application getApplication() {
        return origin;
    }

    public void onCreate() {
        PrefsUtil.init(origin);
        ChannelConfig.init(origin);
        origin.registerActivityLifecycleCallbacks(SessionManager.getInstance());
        new CrashHandler.Builder(origin)
                .setAppName(origin.getPackageName())
                .build();
        PushAgent pushAgent = PushAgent.getInstance(origin);
        pushAgent.setMessageHandler(new PushMessageHandler());
        pushAgent.setNotificationClickHandler(new PushClickHandler());
        setupActivityClassMap();
        CourseWareLauncher.listen(origin);
    }

    /** True in the app's main process, whose name is the package name. */
    public boolean isThisProcess() {
        ActivityManager manager = (ActivityManager) origin.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            if (process.pid == Process.myPid()) {
                return process.processName.equals(origin.getPackageName());
            }
        }
        return true;
    }

    public Class<? extends Activity> getActivityClass(String name) {
        return ACTIVITY_CLASS_MAP.get(name);
    }

    public Set<String> getActivityNames() {
        return ACTIVITY_CLASS_MAP.keySet();
    }

    /** This phone: its Android id, its name and its model. */
    public DeviceInfo getLocalDeviceInfo() {
        String name = Settings.Global.getString(origin.getContentResolver(), Settings.Global.DEVICE_NAME);
        return new DeviceInfo(Settings.Secure.getString(origin.getContentResolver(), Settings.Secure.ANDROID_ID),
                name != null ? name : Build.MODEL, Build.MODEL);
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public abstract Intent getConnectIntent(Context context);

    protected abstract void setupActivityClassMap();

    public abstract int getPlatForm();

    /** Entry of the push handler: a push notification was shown under the given number. */
    public void dispatchNotification(Context context, UMessage message, int displayNumber) {
        onNotification(context, message, displayNumber);
    }

    /** Entry of the push click handler: a push notification was tapped. */
    public void dispatchNotificationClick(Context context, UMessage message) {
        onNotificationClick(context, message);
    }

    protected void onNotification(Context context, UMessage message, int displayNumber) {
    }

    protected void onNotificationClick(Context context, UMessage message) {
    }
}
