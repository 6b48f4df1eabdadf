/*
 * Passes the app's version-code lookup straight through to the app-info helper.
 */
package com.evrebex.liblink;

import android.content.Context;

import com.evrebex.liblink.util.AppInfoUtil;

public class VersionUtil {

    public static int getVersionCode(Context context) {
        return AppInfoUtil.getVersionCode(context);
    }
}
