/*
 * Logs usage events at info level under one tag; the onEvent, onResume, onPause and onKillProcess
 * entry points all funnel into the two report overloads, and the context is used only to name the
 * screen in onResume and onPause.
 */
package com.evrebex.liblink.util;

import android.content.Context;
import android.util.Log;

/**
 * Usage events. No analytics service is joined: each event goes to the log.
 */
public class EventReporter {

    private static final String TAG = "EventReporter";

    public static void report(Context context, String event) {
        Log.i(TAG, event);
    }

    public static void report(Context context, String event, String label) {
        Log.i(TAG, event + ": " + label);
    }

    public static void onEvent(Context context, String event) {
        report(context, event);
    }

    public static void onEventWithLabel(Context context, String event, String label) {
        report(context, event, label);
    }

    public static void onResume(Context context) {
        // Labels the event with the simple class name, so a MainActivity logs "resume:
        // MainActivity".
        report(context, "resume", context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        report(context, "pause", context.getClass().getSimpleName());
    }

    public static void onKillProcess(Context context) {
        report(context, "killProcess");
    }
}
