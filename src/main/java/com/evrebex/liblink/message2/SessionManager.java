package com.evrebex.liblink.message2;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the app's activities (registered for lifecycle callbacks by the application) and
 * whether the phone is connected to the PC host.
 */
public class SessionManager implements Application.ActivityLifecycleCallbacks {

    private static final SessionManager INSTANCE = new SessionManager();

    private final List<Activity> activities = new ArrayList<>();
    private Activity currentActivity;
    private boolean connected;

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    /** The activity in front, or null while the app is in the background. */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /** The last started activity that has not been destroyed. */
    public Activity getTopActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.remove(activity);
        activities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
        activities.remove(activity);
        activities.add(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }
}
