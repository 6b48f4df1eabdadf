/*
 * Drives a connected session through different host behaviours and checks what the user sees. Each
 * test gets a fresh HostFixture and reaches the home screen through connectAndGoHome. It then
 * makes the stub host silent, talk again or kick, or stops the host. idleFor moves Robolectric's
 * main-looper clock, so the 30 s idle wait is crossed in one step, and waitMain and
 * StubHost.waitFor wait for the effects. waitForRetryDialog and expectBackOnConnectScreen hold the
 * checks that several tests share.
 */
package com.evrebex.link.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.evrebex.liblink.R;
import com.evrebex.liblink.activities.HomeActivity;
import com.evrebex.liblink.channel.MessageChannel;
import com.evrebex.liblink.listener.ActivityListener;
import com.evrebex.liblink.message2.ReconnectManager;
import com.evrebex.liblink.message2.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import host.StubHost;

/** The reconnect package reads Robolectric's clock, so its 30 s idle wait runs on that clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.evrebex.liblink.message2")
public class ReconnectTest {

    /**
     * Counts every listener call from the message channel. It is static and never reset, and setUp
     * adds the same listener before each test, so tests compare with a snapshot rather than with
     * zero.
     */
    private static final AtomicInteger frames = new AtomicInteger();
    private static final ActivityListener FRAME_COUNTER = frames::incrementAndGet;
    private HostFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new HostFixture();
        MessageChannel.getInstance().addListener(FRAME_COUNTER);
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    @Test
    public void heartbeatEchoesKeepTheLinkAlive() {
        fixture.connectAndGoHome();
        // Two rounds of 20 s make 40 s, past the 30 s idle wait, so the asserts after the loop
        // hold only if the frames arriving between rounds keep the link from counting as idle.
        for (int i = 0; i < 2; i++) {
            int seen = frames.get();
            idleFor(20);
            // two frames after the clock moved: at least one answers a heartbeat sent after it
            HostFixture.waitMain(() -> frames.get() > seen + 1, Duration.ZERO);
        }
        assertFalse(ReconnectManager.getInstance().isReconnecting());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void silentHostGetsARetryDialogAndAnAnsweredReconnectClosesIt() {
        HomeActivity home = fixture.connectAndGoHome().get();
        fixture.host.command("silent");
        Dialog dialog = waitForRetryDialog();
        // The dialog's context wraps the home activity, so the dialog belongs to the screen the
        // user was on.
        assertSame(home, ((ContextWrapper) dialog.getContext()).getBaseContext());
        // In the background test the host holds one text until the dialog shows and two after it,
        // so reaching two marks the reconnect attempt.
        assertTrue(StubHost.waitFor(() -> fixture.host.texts().size() == 2, 2000));

        fixture.host.command("talk");
        HostFixture.waitMain(() -> !dialog.isShowing(), Duration.ofSeconds(1));
        // The host's binary messages keep growing once it talks again, so the link is back in use;
        // no new screen and a home that is not finishing show the user stays put.
        int beats = fixture.host.binaries(0).size();
        assertTrue(StubHost.waitFor(() -> fixture.host.binaries(0).size() > beats, 5000));
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(home.isFinishing());
    }

    @Test
    public void hostGoneForGoodTakesTheUserBackToTheConnectScreen() {
        HomeActivity home = fixture.connectAndGoHome().get();
        fixture.host.stop();
        Dialog dialog = waitForRetryDialog();
        expectBackOnConnectScreen(home, Duration.ofSeconds(1), R.string.link_connect_lost);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void kickTakesTheUserBackToTheConnectScreenWithItsMessage() {
        HomeActivity home = fixture.connectAndGoHome().get();
        fixture.host.command("kick");
        // A kick skips the retry dialog: the connect screen is asked for at once with the kicked
        // message, and the session is no longer connected.
        expectBackOnConnectScreen(home, Duration.ZERO, R.string.link_connect_kicked);
        assertFalse(SessionManager.getInstance().isConnected());
    }

    @Test
    public void cancelOnTheRetryDialogDisconnects() {
        HomeActivity home = fixture.connectAndGoHome().get();
        fixture.host.command("silent");
        Dialog dialog = waitForRetryDialog();
        assertTrue(StubHost.waitFor(() -> fixture.host.texts().size() == 2, 2000));
        ArrayList<View> cancel = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(cancel, "Cancel", View.FIND_VIEWS_WITH_TEXT);
        cancel.get(0).performClick();

        expectBackOnConnectScreen(home, Duration.ZERO, R.string.link_connect_lost);
        // Another 30 s past the idle wait brings no third text, so nothing tries to reconnect
        // after Cancel.
        idleFor(30);
        assertEquals(2, fixture.host.texts().size());
        assertFalse(SessionManager.getInstance().isConnected());
    }

    @Test
    public void idleLinkInTheBackgroundWaitsForAScreenToResume() throws Exception {
        ActivityController<HomeActivity> home = fixture.connectAndGoHome();
        home.pause();
        fixture.host.command("silent");
        // With home paused, crossing the idle wait still starts reconnecting, but no dialog shows
        // and no second text is sent. The real 200 ms sleep gives such a text time to reach the
        // host before the count is checked.
        idleFor(31);
        HostFixture.waitMain(() -> ReconnectManager.getInstance().isReconnecting(), Duration.ZERO);
        Thread.sleep(200);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(1, fixture.host.texts().size());

        // Resuming shows the dialog at once and sends the reconnect text.
        home.resume();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(StubHost.waitFor(() -> fixture.host.texts().size() == 2, 2000));
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** 30 s with nothing from the host: the next idle check shows the retry dialog. */
    private static Dialog waitForRetryDialog() {
        // One second past the 30 s wait, so the idle check has fallen due.
        idleFor(31);
        HostFixture.waitMain(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), Duration.ZERO);
        return ShadowDialog.getLatestDialog();
    }

    /** The connect screen is asked for with the message, and shows with no retry dialog. */
    private void expectBackOnConnectScreen(HomeActivity home, Duration step, int messageRes) {
        Intent next = HostFixture.waitForStart(home, step);
        assertEquals(RemoteControlActivity.class.getName(), next.getComponent().getClassName());
        String message = home.getString(messageRes);
        HostFixture.waitMain(() -> message.equals(ShadowToast.getTextOfLatestToast()), Duration.ZERO);
        // Launching the connect screen from the requested intent checks that the retry dialog does
        // not follow the user there.
        fixture.launch(RemoteControlActivity.class, next);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog == null || !dialog.isShowing());
    }
}
