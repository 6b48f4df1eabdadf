/*
 * Static entry points that route text or string-resource toasts, and their cancellation, to the
 * commons Toaster.
 */
package com.evrebex.liblink.view;

import android.content.Context;

import com.renvivex.commons.utils.Toaster;

/**
 * Toasts of the library; hands on to commons {@link Toaster}.
 */
public class ToastHelper {

    public static void show(Context context, String text) {
        Toaster.showToast(context, text);
    }

    /**
     * The resource id is resolved to its string on the given context before it is shown as text.
     */
    public static void show(Context context, int textRes) {
        show(context, context.getString(textRes));
    }

    public static void showResource(Context context, int textRes) {
        show(context, textRes);
    }

    public static void cancel() {
        Toaster.cancel();
    }
}
