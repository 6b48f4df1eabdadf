package com.evrebex.liblink.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The distribution channel, read from the manifest's "CHANNEL" meta-data. "common" is the
 * standard channel, "full" the full-featured one, "restricted" the restricted one; a channel
 * whose name ends in "_noguide" skips the first-start guide.
 */
public class ChannelConfig {

    public static String channel = "common";

    public static void init(Context context) {
        try {
            channel = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("CHANNEL", channel);
        } catch (PackageManager.NameNotFoundException e) {
            android.util.Log.e("ChannelConfig", e.toString());
        }
    }

    public static boolean isFullFeatured() {
        return channel.startsWith("full");
    }

    public static boolean isRestricted() {
        return channel.startsWith("restricted");
    }

    public static boolean shouldSkipGuide() {
        return channel.endsWith("_noguide");
    }
}
