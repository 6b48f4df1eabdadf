package com.evrebex.liblink.screen;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.evrebex.liblink.RemoteControlBaseApplication;

/**
 * The phone's screen heights in pixels, which the PC host asks for (command 1006).
 */
public class ScreenSize {

    private static final ScreenSize INSTANCE = new ScreenSize();

    public static ScreenSize getInstance() {
        return INSTANCE;
    }

    /** The whole display's height, system bars included. */
    public int getHeight1() {
        Context context = RemoteControlBaseApplication.getApplicationContext();
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getRealMetrics(metrics);
        return metrics.heightPixels;
    }

    /** The height left to the app, without the system bars. */
    public int getHeight2() {
        return RemoteControlBaseApplication.getApplicationContext().getResources()
                .getDisplayMetrics().heightPixels;
    }
}
