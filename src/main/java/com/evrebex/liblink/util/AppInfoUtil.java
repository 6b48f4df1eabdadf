/*
 * Reads this app's version from the package manager and checks for free space on external storage.
 */
package com.evrebex.liblink.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;

public class AppInfoUtil {

    /**
     * Looks up this app's own package; the catch returns null so that both getters fall back to
     * defaults instead of throwing.
     */
    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        // An empty string when the lookup fails.
        return info == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        // Zero when the lookup fails.
        return info == null ? 0 : info.versionCode;
    }

    /**
     * True when external storage is mounted and has more than the given number of free bytes.
     */
    public static boolean checkStorage(long requiredBytes) {
        // Storage that is missing, unmounted or mounted read-only counts as not enough space.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return false;
        }
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Strictly greater: with exactly the required amount free, for example 100 bytes free and
        // 100 required, the check fails.
        return stat.getAvailableBytes() > requiredBytes;
    }
}
