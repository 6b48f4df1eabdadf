/*
 * Starts the app through the manifest's launcher and checks the startup screen, its version check,
 * the control screen's title bar and guide, and that every registered activity builds. launch
 * resolves the launcher intent and builds that activity. runStartup runs the main looper until the
 * startup screen starts another activity or its limits run out. openControl sets first_start to
 * false so startup goes straight on, then builds RemoteControlActivity from the intent startup
 * started. Tests set shared state through PrefsUtil and the static ChannelConfig.channel before
 * launching.
 */
package com.evrebex.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evrebex.liblink.RemoteControlBaseApplication;
import com.evrebex.liblink.util.ChannelConfig;
import com.evrebex.liblink.util.PrefsUtil;
import com.evrebex.liblink.view.BadgeView;
import com.evrebex.liblink.view.HighlightGuideView;
import com.evrebex.link.activities.RemoteControlActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the manifest's launcher as the phone does. */
    private Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(launcherClass(intent), intent).setup().get();
    }

    private static Class<? extends Activity> launcherClass(Intent intent) {
        try {
            // A launcher class that cannot be found becomes an AssertionError, which fails the
            // test without a checked exception.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the startup screen's version check (a thread of its own) and two more seconds run; returns what it opened. */
    private static Intent runStartup(Activity startup) throws InterruptedException {
        // Each round sleeps 20 ms of real time, for the check's own thread, and advances the
        // looper by 100 ms. The loop ends when an activity start is queued, after 150 rounds (15 s
        // of looper time), or 20 rounds after version_code reads 30. peek leaves the intent queued
        // for the call below.
        for (int i = 0, left = 20; i < 150 && left > 0 && shadowOf(startup).peekNextStartedActivity() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // 30 is the version_code that the later-start test expects the check to store. Once it
            // is there, left counts down the last 20 rounds, 2 s of looper time.
            left -= PrefsUtil.getInt("version_code", 0) == 30 ? 1 : 0;
        }
        // This takes the queued intent, or gives null if startup opened nothing.
        return shadowOf(startup).getNextStartedActivity();
    }

    private RemoteControlActivity openControl() throws InterruptedException {
        PrefsUtil.put("first_start", false);
        Intent next = runStartup(launch());
        return Robolectric.buildActivity(RemoteControlActivity.class, next).setup().get();
    }

    @Test
    public void firstStartShowsIntroUntilStartIsTapped() throws Exception {
        Activity startup = launch();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, startup.getRequestedOrientation());
        View start = startup.findViewById(R.id.link_start_up_button);
        // On a first start nothing opens by itself, even after the full wait, and the screen stays
        // open.
        assertNull(runStartup(startup));
        assertFalse(startup.isFinishing());

        // The tap stores first_start as false, opens the control screen and finishes startup.
        start.performClick();
        assertFalse(PrefsUtil.getBoolean("first_start", true));
        assertEquals(RemoteControlActivity.class.getName(),
                shadowOf(startup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(startup.isFinishing());
    }

    @Test
    public void laterStartsAndOtherChannelsCheckTheVersionThenOpenControl() throws Exception {
        for (String channel : new String[]{"common", "full", "restricted"}) {
            ChannelConfig.channel = channel;
            // Only the common channel gets first_start false. The check below that no start button
            // exists shows the other two channels skip the intro even on a first start.
            PrefsUtil.put("first_start", !channel.equals("common"));
            PrefsUtil.put("version_code", 25);
            PrefsUtil.put("last_camera_mode", 2);
            Activity startup = launch();
            assertNull(startup.findViewById(R.id.link_start_up_button));

            Intent next = runStartup(startup);
            assertEquals(30, PrefsUtil.getInt("version_code", 0));
            // The value 2 seeded above is gone after startup: reading it gives the -1 default.
            assertEquals(-1, PrefsUtil.getInt("last_camera_mode", -1));
            assertEquals(RemoteControlActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(startup.isFinishing());
        }
    }

    @Test
    public void controlScreenShowsBadgeInstallerButtonAndFirstBootGuide() throws Exception {
        RemoteControlActivity control = openControl();
        ViewGroup titleBar = control.findViewById(R.id.link_remote_control_title_bar);
        // Title bar child 1 must be a badge, and tapping child 2 must show a dialog.
        assertTrue(titleBar.getChildAt(1) instanceof BadgeView);
        titleBar.getChildAt(2).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        ViewGroup root = control.findViewById(R.id.link_remote_control_root_view);
        // The first-boot guide is taken to be the root's last child.
        HighlightGuideView guide = (HighlightGuideView) root.getChildAt(root.getChildCount() - 1);
        View installer = titleBar.getChildAt(2);
        // These coordinates are the middle of the installer button in its parent's coordinates,
        // sent to the guide as a press and a release.
        float x = installer.getLeft() + installer.getWidth() / 2f;
        float y = installer.getTop() + installer.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        guide.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        guide.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // The press detaches the guide and still reaches the installer, whose dialog shows again.
        assertNull(guide.getParent());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        root = openControl().findViewById(R.id.link_remote_control_root_view);
        // A second control screen in the same test shows no guide.
        assertFalse(root.getChildAt(root.getChildCount() - 1) instanceof HighlightGuideView);
    }

    @Test
    public void guideTapClosesItAndOtherChannelsShowNoBadge() throws Exception {
        ViewGroup root = openControl().findViewById(R.id.link_remote_control_root_view);
        root.getChildAt(root.getChildCount() - 1).performClick();
        // Clicking the guide stores KEY_FIRST_BOOT as false.
        assertFalse(PrefsUtil.getBoolean("KEY_FIRST_BOOT", true));

        // The flag is set back to true, so the guide's absence below comes from the full channel
        // and not from the stored flag.
        PrefsUtil.put("KEY_FIRST_BOOT", true);
        ChannelConfig.channel = "full";
        RemoteControlActivity control = openControl();
        ViewGroup titleBar = control.findViewById(R.id.link_remote_control_title_bar);
        // Under the full channel the title bar is expected to hold three children.
        assertEquals(3, titleBar.getChildCount());
        root = control.findViewById(R.id.link_remote_control_root_view);
        assertFalse(root.getChildAt(root.getChildCount() - 1) instanceof HighlightGuideView);
    }

    @Test
    public void everyScreenOfTheClassMapOpens() {
        // The scan screen's beep: Robolectric's player plays any source it is told the length of.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        RemoteControlBaseApplication main = RemoteControlBaseApplication.getApp();
        // Each name from the application's activity list is mapped to its class and built with an
        // explicit intent. The name is the assertion message, so a failure says which screen
        // broke.
        for (String name : main.getActivityNames()) {
            Class<? extends Activity> cls = main.getActivityClass(name);
            assertNotNull(name, Robolectric.buildActivity(cls, new Intent(app, cls)).setup().get());
        }
    }
}
