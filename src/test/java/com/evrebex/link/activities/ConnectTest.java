/*
 * Tests the connect screen and the host connection against a StubHost that HostFixture starts on a
 * free port and points Constants.HOST_PORT at. They cover a successful connect with its request
 * and saved host, refused, busy and unanswered attempts, connectWithRetries, the home feature
 * list, and the back key. A fresh fixture per test is closed in tearDown, which ends the link, the
 * launched screens and the stub host.
 */
package com.evrebex.link.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evrebex.liblink.R;
import com.evrebex.liblink.RemoteControlBaseApplication;
import com.evrebex.liblink.activities.HomeActivity;
import com.evrebex.liblink.callback.LinkListener;
import com.evrebex.liblink.message2.HostConnection;
import com.evrebex.liblink.model.DeviceInfo;
import com.evrebex.liblink.util.Constants;
import com.evrebex.liblink.util.PrefsUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import host.StubHost;

/** Shares ReconnectTest's sandbox, whose library singletons first meet the phone id HostFixture sets. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.evrebex.liblink.message2")
public class ConnectTest {

    /**
     * Created anew for each test, so each test gets its own stub host and list of screens.
     */
    private HostFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new HostFixture();
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    @Test
    public void connectReachesHomeAndSavesTheHost() throws Exception {
        RemoteControlActivity screen = fixture.launch(RemoteControlActivity.class, null).get();
        HostFixture.connect(screen, "127.0.0.1", "1234");
        // Duration.ZERO runs the main looper at each poll without moving its clock, so no timeouts
        // fire while waiting.
        Intent next = HostFixture.waitForStart(screen, Duration.ZERO);

        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // The first text the stub host received is the connect request, a JSON object.
        JSONObject request = new JSONObject(fixture.host.texts().get(0));
        DeviceInfo phone = RemoteControlBaseApplication.getApp().getLocalDeviceInfo();
        assertEquals(1, request.getInt("act"));
        // "phone-1" is the ANDROID_ID that HostFixture writes into secure settings.
        assertEquals("phone-1", request.getString("id"));
        assertEquals(phone.name, request.getString("name"));
        assertEquals(phone.getSerial(), request.getString("serial"));
        assertEquals(phone.model, request.getString("model"));
        assertEquals("127.0.0.1", PrefsUtil.getString("hostIP", null));
        // A second launch must show the saved IP and password in its fields.
        RemoteControlActivity again = fixture.launch(RemoteControlActivity.class, null).get();
        assertEquals("127.0.0.1", text(again, R.id.link_remote_control_ip_edit));
        assertEquals("1234", text(again, R.id.link_remote_control_password_edit));
    }

    @Test
    public void refusedBusyAndSilentConnectsTellTheUser() throws Exception {
        RemoteControlActivity screen = fixture.launch(RemoteControlActivity.class, null).get();
        // A wrong password must give the refused message both in the status text and as a toast.
        HostFixture.connect(screen, "127.0.0.1", "wrong");
        expectStatus(screen, R.string.link_connect_refused);
        // Tells the stub host to answer the next connect as busy.
        fixture.host.command("busy");
        HostFixture.connect(screen, "127.0.0.1", "1234");
        expectStatus(screen, R.string.link_connect_busy);

        // The socket is closed at once, so HOST_PORT ends up on a port where nothing listens and
        // the attempt can only time out.
        try (ServerSocket free = new ServerSocket(0)) {
            Constants.HOST_PORT = free.getLocalPort();
        }
        HostFixture.connect(screen, "127.0.0.1", "1234");
        // Another PC's status leaves this attempt's timeout running.
        HostConnection.getInstance().onStatusChanged("1", "", "127.0.0.2", "", "");
        // Ten seconds on the main looper clock let the attempt's timeout fire: failed status, and
        // no next screen started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        expectStatus(screen, R.string.link_connect_failed);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void connectWithRetriesResendsToTheSavedHostOnly() {
        fixture.launch(RemoteControlActivity.class, null);
        int[] failed = new int[1];
        // A dynamic proxy stands in for LinkListener: it counts onConnectFailed calls, answers
        // equals by identity so listener lookups match this instance, and returns null from every
        // other method.
        HostConnection.getInstance().addListener((LinkListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{LinkListener.class}, (proxy, method, args) -> {
                    failed[0] += method.getName().equals("onConnectFailed") ? 1 : 0;
                    return method.getName().equals("equals") ? proxy == args[0] : null;
                }));
        // In this test no saveHost call has come yet, and 30 s of retries must report no failure.
        HostConnection.getInstance().connectWithRetries(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(0, failed[0]);

        // The stub host stops answering; with a saved host and three tries, exactly one failure is
        // reported and the host receives three requests.
        fixture.host.command("silent");
        HostConnection.getInstance().saveHost("127.0.0.1", "1234");
        HostConnection.getInstance().connectWithRetries(3);
        // Each poll moves the clock on 1 s so the retry timeouts can run.
        HostFixture.waitMain(() -> failed[0] == 1, Duration.ofSeconds(1));
        assertTrue(StubHost.waitFor(() -> fixture.host.texts().size() == 3, 2000));
    }

    @Test
    public void everyHomeFeatureOpensItsScreen() {
        HomeActivity home = fixture.connectAndGoHome().get();
        ListView list = home.findViewById(R.id.link_home_feature_list);
        Set<String> opened = new HashSet<>();
        // Each list item is clicked in turn and the class of the screen it starts is recorded.
        for (int i = 0; i < list.getCount(); i++) {
            list.performItemClick(null, i, i);
            opened.add(shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        Set<String> features = new HashSet<>();
        // The expected set is every registered feature screen except HomeActivity itself.
        for (String name : RemoteControlBaseApplication.getApp().getActivityNames()) {
            features.add(RemoteControlBaseApplication.getApp().getActivityClass(name).getName());
        }
        features.remove(HomeActivity.class.getName());
        assertEquals(features, opened);
    }

    @Test
    public void backEndsTheAppAndClosesTheLinkUnlessTheGuideShows() {
        RemoteControlActivity screen = fixture.launch(RemoteControlActivity.class, null).get();
        HostFixture.connect(screen, "127.0.0.1", "1234");
        HostFixture.waitForStart(screen, Duration.ZERO);
        // Only the key-down half of back is dispatched.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        screen.dispatchKeyEvent(back);
        // While the guide shows, back neither finishes the screen nor drops the link.
        assertFalse(screen.isFinishing());
        assertTrue(fixture.host.isClientConnected());

        ViewGroup root = screen.findViewById(R.id.link_remote_control_root_view);
        // The root's last child, drawn on top, is clicked to close the guide.
        root.getChildAt(root.getChildCount() - 1).performClick();
        screen.dispatchKeyEvent(back);
        assertTrue(screen.isFinishing());
        // The second back finishes the screen, kills the process, and the host sees the client
        // leave within 2 s.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(StubHost.waitFor(() -> !fixture.host.isClientConnected(), 2000));
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Both the status text and the latest toast must show the message; the poll keeps the clock
     * still.
     */
    private static void expectStatus(RemoteControlActivity screen, int messageRes) {
        String message = screen.getString(messageRes);
        HostFixture.waitMain(() -> message.equals(text(screen, R.id.link_remote_control_status_text))
                && message.equals(ShadowToast.getTextOfLatestToast()), Duration.ZERO);
    }
}
