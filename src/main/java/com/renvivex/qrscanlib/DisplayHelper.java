/*
 * Caches the screen's pixel width, height and density in static fields; they stay zero until
 * initDisplayMetrics runs, which the capture activity calls on create and on configuration change.
 */
package com.renvivex.qrscanlib;

import android.app.Activity;
import android.util.DisplayMetrics;

public class DisplayHelper {

	public static int screenWidth;
	public static int screenHeight;
	public static float density = 0.0f;

	public static void initDisplayMetrics(Activity activity) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
		density = displayMetrics.density;
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
	}

}
