/*
 * Runs the courseware flow against a stub host. Act-4 commands from the host open a play screen or
 * a presentation screen, the screens report back with act-4 messages of their own cmd values, and
 * errors appear as toasts. Before each test, connect clears anything a previous test left in the
 * singletons, registers the launcher, fakes mounted storage with free space and connects the host;
 * release undoes this afterwards. opened waits for the started intent and builds that activity,
 * and hostGot filters the host's received texts by cmd.
 */
package com.evrebex.liblink.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.TextView;

import com.evrebex.liblink.R;
import com.evrebex.liblink.channel.MessageChannel;
import com.evrebex.liblink.message2.CourseWarePolicyManager;
import com.evrebex.liblink.message2.courseware.listener.CourseWareLauncher;
import com.evrebex.liblink.screen.ScreenSize;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import host.StubHost;

@RunWith(RobolectricTestRunner.class)
public class CourseWareTest {

    /**
     * Robolectric's application, used by the launcher, the manager and the started-activity
     * checks.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StubHost host;
    /**
     * Holds the last screen built by opened, so a test can drive its lifecycle.
     */
    private ActivityController<? extends Activity> screen;

    @Before
    public void connect() throws Exception {
        // Calling release first clears a manager or link a previous test may have left in the
        // singletons; host is still null here, so no host is stopped.
        release();
        CourseWareLauncher.listen(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 100 blocks with 50 free and 50 available for the storage directory, so a
        // free-space check finds room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 50, 50);
        host = HostLink.connect();
    }

    @After
    public void release() {
        CourseWarePolicyManager.getInstance().setContext(app);
        CourseWarePolicyManager.getInstance().release(app);
        MessageChannel.getInstance().close();
        if (host != null) {
            host.stop();
        }
    }

    private void hostSends(int cmd, String rest) {
        // With cmd 100 and rest ",\"status\":1" this sends {"act":4,"cmd":100,"status":1}. rest
        // must therefore start with a comma or be empty.
        host.command("send {\"act\":4,\"cmd\":" + cmd + rest + "}");
    }

    /** Waits for the screen the app starts, checks its class and opens it. */
    private Activity opened(Class<? extends Activity> type) throws Exception {
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep the intent it polled. getNextStartedActivity
        // removes the intent it returns, so a later call sees the next start.
        assertTrue(HostLink.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null));
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        // setup runs create, start and resume with the started intent, so the screen sees the
        // extras the launcher put in it.
        screen = Robolectric.buildActivity(type, started[0]).setup();
        return screen.get();
    }

    /** The act-4 commands the host got with that cmd. */
    private List<JSONObject> hostGot(int cmd) {
        List<JSONObject> found = new ArrayList<>();
        for (String text : host.texts()) {
            JSONObject json;
            try {
                json = new JSONObject(text);
            } catch (JSONException e) {
                // A text that is not JSON fails the test rather than being skipped.
                throw new AssertionError(e);
            }
            // optInt gives 0 for a missing key, so texts without act or cmd never match.
            if (json.optInt("act") == 4 && json.optInt("cmd") == cmd) {
                found.add(json);
            }
        }
        return found;
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void playsACourseAndFollowsTheHostsPage() throws Exception {
        // Status 1 opens the play screen, which reports cmd 210 once it has started.
        hostSends(100, ",\"status\":1");
        Activity activity = opened(NewCoursePlayActivity.class);
        assertTrue(HostLink.waitFor(() -> hostGot(210).size() == 1));
        activity.findViewById(R.id.link_course_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.link_course_next).performClick();
        assertTrue(HostLink.waitFor(() -> hostGot(213).size() == 2));
        // seq grows with each message: the start report comes before both page reports, and the
        // page reports are in click order.
        int start = hostGot(210).get(0).getInt("seq");
        assertTrue(start < hostGot(213).get(0).getInt("seq"));
        assertTrue(hostGot(213).get(0).getInt("seq") < hostGot(213).get(1).getInt("seq"));
        // Two next clicks move the screen from page 1 to page 3. A host cmd 1007 with CURRENT_PAGE
        // 6 shows as Page 7, so the host's page number is one lower than the label.
        assertTrue(HostLink.waitFor(() -> text(activity, R.id.link_course_page).equals("Page 3")));
        hostSends(1007, ",\"CURRENT_PAGE\":6");
        assertTrue(HostLink.waitFor(() -> text(activity, R.id.link_course_page).equals("Page 7")));
    }

    @Test
    public void opensTheScreenAndPlayerThatFit() throws Exception {
        // Status 2 on cmd 100 opens the presentation screen, which reports 240. cmd 101 with
        // status 2 and a file id opens the play screen showing that id and reports 220; cmd 101
        // with status 1 opens the presentation screen again and reports 230.
        hostSends(100, ",\"status\":2");
        opened(CourseWarePresentationActivity.class);
        assertTrue(HostLink.waitFor(() -> hostGot(240).size() == 1));
        hostSends(101, ",\"status\":2,\"fuid\":\"F42\"");
        assertEquals("F42", text(opened(NewCoursePlayActivity.class), R.id.link_course_file));
        assertTrue(HostLink.waitFor(() -> hostGot(220).size() == 1));
        hostSends(101, ",\"status\":1");
        opened(CourseWarePresentationActivity.class);
        assertTrue(HostLink.waitFor(() -> hostGot(230).size() == 1));
    }

    @Test
    public void showsTheUserTheErrors() throws Exception {
        // With storage removed, status 1 gives the sd-card toast and status 7 gives the
        // not-available toast; neither starts a screen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        hostSends(100, ",\"status\":1");
        String noCard = app.getString(R.string.link_ppt_sdcard_unavailable);
        assertTrue(HostLink.waitFor(() -> noCard.equals(ShadowToast.getTextOfLatestToast())));
        hostSends(100, ",\"status\":7");
        String noPlayer = app.getString(R.string.link_ppt_not_available);
        assertTrue(HostLink.waitFor(() -> noPlayer.equals(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void passesTheScreenSizeToTheHost() throws Exception {
        hostSends(100, ",\"status\":2");
        opened(CourseWarePresentationActivity.class);
        // A bare cmd 1006 asks for the screen size; the reply carries height1 and height2 from
        // ScreenSize.
        hostSends(1006, "");
        assertTrue(HostLink.waitFor(() -> hostGot(1006).size() == 1));
        assertEquals(ScreenSize.getInstance().getHeight1(), hostGot(1006).get(0).getInt("height1"));
        assertEquals(ScreenSize.getInstance().getHeight2(), hostGot(1006).get(0).getInt("height2"));
    }

    @Test
    public void closingThePlayScreenReleasesTheManager() throws Exception {
        hostSends(100, ",\"status\":1");
        Activity activity = opened(NewCoursePlayActivity.class);
        CourseWarePolicyManager manager = CourseWarePolicyManager.getInstance();
        // Reads the manager's private worker thread by reflection, so the test can check that it
        // ends.
        Field field = CourseWarePolicyManager.class.getDeclaredField("thread");
        field.setAccessible(true);
        HandlerThread worker = (HandlerThread) field.get(manager);
        // The end button finishes the screen. Destroying it must stop the worker and drop the
        // singleton, so getInstance builds a new manager that still opens a screen for the next
        // command.
        activity.findViewById(R.id.link_course_end).performClick();
        assertTrue(HostLink.waitFor(activity::isFinishing));
        screen.pause().stop().destroy();
        assertTrue(HostLink.waitFor(() -> !worker.isAlive()));
        assertNotSame(manager, CourseWarePolicyManager.getInstance());
        hostSends(100, ",\"status\":2");
        opened(CourseWarePresentationActivity.class);
    }

    @Test
    public void aSignalBeforeTheWaitIsNotLost() throws Exception {
        CourseWarePolicyManager manager = CourseWarePolicyManager.getInstance();
        List<Integer> heard = new CopyOnWriteArrayList<>();
        // Signals the manager on cmd 1000, which the test never sends itself. The listener returns
        // false for every message, because adding to the list always returns true.
        manager.addListener(message -> {
            if (message.getCommand() == 1000) {
                manager.signal();
            }
            return !heard.add(message.getCommand());
        });
        hostSends(100, ",\"status\":1");
        hostSends(1007, ",\"CURRENT_PAGE\":2");
        // Hearing 1007 shows that a signal given before the manager waits is kept rather than
        // lost.
        assertTrue(HostLink.waitFor(() -> heard.contains(1007)));
    }
}
