package com.evrebex.link;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.GridView;

import com.evrebex.link.activities.PreferenceSettingsActivity;
import com.evrebex.link.activities.RemoteControlActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import host.StubHost;

/**
 * Screens and waits of the settings and update tests.
 */
public class AppScreens {

    public static RemoteControlActivity connectScreen() {
        RemoteControlActivity connect = Robolectric.buildActivity(RemoteControlActivity.class).setup().get();
        idle();
        return connect;
    }

    /** Settings, opened with the connect screen's settings button. */
    public static PreferenceSettingsActivity openSettings() {
        RemoteControlActivity connect = connectScreen();
        connect.findViewById(R.id.link_title_settings_button).performClick();
        return Robolectric.buildActivity(PreferenceSettingsActivity.class,
                shadowOf(connect).getNextStartedActivity()).setup().get();
    }

    public static void tap(PreferenceSettingsActivity settings, String title) {
        GridView grid = settings.findViewById(R.id.link_settings_grid);
        for (int i = 0; i < grid.getCount(); i++) {
            if (grid.getItemAtPosition(i).toString().equals(title)) {
                grid.performItemClick(null, i, i);
            }
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Polls up to 5 s for the condition, running the main looper meanwhile. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        return StubHost.waitFor(() -> {
            idle();
            return condition.getAsBoolean();
        }, 5000);
    }

    /** The latest toast's text, waited for up to the given time, or null. */
    public static String toast(long millis) throws InterruptedException {
        for (long i = millis / 20; i > 0 && ShadowToast.getTextOfLatestToast() == null; i--) {
            Thread.sleep(20);
            idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }
}
