/*
 * Holds process-wide static screen dimensions and the device platform. The platform starts as
 * PHONE.
 */
package com.evrebex.liblink;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.evrebex.liblink.device.DevicePlatform;

/**
 * Process-wide screen size and device platform.
 */
public class AppConfig {

    public static int screenWidth;
    public static int screenHeight;
    public static DevicePlatform devicePlatform = DevicePlatform.PHONE;

    /**
     * Both sizes stay 0 until this runs. They are stored in pixels once, so a later rotation or
     * resize changes nothing until the method is called again.
     */
    public static void initScreenSize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }
}
