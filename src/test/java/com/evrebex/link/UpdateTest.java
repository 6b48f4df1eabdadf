/*
 * Robolectric tests of the update flows: the manual check from settings, the automatic check on
 * the connect screen, the check timeout and its cancel by back, and the download service with its
 * progress notification and install intent. A loopback HTTP server serves a 4000-byte APK in two
 * halves, holding the second half until the rest latch opens, so a test can see the download
 * stopped at 50 %. setUp clears the AppUpdater singleton before each test and starts the server;
 * publish() hands an UpgradeInfo to Beta; tearDown withdraws it and stops the server.
 */
package com.evrebex.link;

import static com.evrebex.link.AppScreens.connectScreen;
import static com.evrebex.link.AppScreens.openSettings;
import static com.evrebex.link.AppScreens.tap;
import static com.evrebex.link.AppScreens.toast;
import static com.evrebex.link.AppScreens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.evrebex.liblink.dialog.WaitingDialog;
import com.evrebex.liblink.services.UpdateApplicationService;
import com.evrebex.liblink.util.Constants;
import com.evrebex.link.activities.PreferenceSettingsActivity;
import com.evrebex.link.update.AppUpdater;
import com.sun.net.httpserver.HttpServer;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.UpgradeInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * Ten digits repeated 400 times give 4000 bytes, so each half is 2000 bytes and the first half
     * alone is 50 % of the file.
     */
    private static final byte[] APK = "0123456789".repeat(400).getBytes();
    /**
     * A single countDown releases every waiting handler; a test that never counts down leaves each
     * download stalled for up to 10 s.
     */
    private final CountDownLatch rest = new CountDownLatch(1);
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer http;
    private String base;

    /** Serves /app.apk, its second half once rest opens; other paths answer 404. */
    @Before
    public void setUp() throws Exception {
        // Nulls the static instance field so each test builds a fresh updater instead of reusing
        // one left by an earlier test.
        Field updater = AppUpdater.class.getDeclaredField("instance");
        updater.setAccessible(true);
        updater.set(null, null); // as in a new process
        // Port 0 lets the system pick a free port; base reads the chosen port back after start.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only /app.apk has a context, so a request for /gone.apk gets HttpServer's 404.
        http.createContext("/app.apk", exchange -> {
            // The full 4000-byte length is sent before any body, so the client knows the total and
            // can compute a percentage from the first half.
            exchange.sendResponseHeaders(200, APK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(APK, 0, APK.length / 2);
                // The flush pushes the first 2000 bytes to the client before the handler blocks on
                // the latch.
                out.flush();
                // The await result is ignored, so after the 10 s timeout the second half is still
                // written.
                rest.await(10, TimeUnit.SECONDS);
                out.write(APK, APK.length / 2, APK.length / 2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    @After
    public void tearDown() {
        Beta.publishUpgrade(null);
        http.stop(0);
    }

    /**
     * The title is derived from the code, e.g. 31 gives "Version 31", which the dialog assertions
     * compare against.
     */
    private static void publish(int versionCode, String url) {
        UpgradeInfo info = new UpgradeInfo();
        info.versionCode = versionCode;
        info.title = "Version " + versionCode;
        info.newFeature = "Faster transfers";
        info.apkUrl = url;
        Beta.publishUpgrade(info);
    }

    @Test
    public void manualCheckWithNothingPublishedSaysNoNewVersion() throws Exception {
        tap(openSettings(), "Check for updates");
        Dialog checking = ShadowDialog.getLatestDialog();
        assertTrue(checking instanceof WaitingDialog && shadowOf(checking).hasBeenDismissed());
        assertEquals("No new version", toast(2000));
    }

    @Test
    public void manualCheckOffersTheUpgradeAndDownloadsIt() throws Exception {
        // Opening the latch first lets the whole file arrive without stalling.
        rest.countDown();
        publish(31, base + "/app.apk");
        PreferenceSettingsActivity settings = openSettings();
        tap(settings, "Check for updates");
        assertEquals("Version 31", shadowOf(getLatestAlertDialog()).getTitle().toString());
        assertEquals("Faster transfers", shadowOf(getLatestAlertDialog()).getMessage().toString());
        // The manual prompt hides the neutral button; the automatic prompt uses it to ignore a
        // version.
        assertEquals(View.GONE, getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> Beta.getStrategyTask().getStatus() == 1));
        assertArrayEquals(APK, Files.readAllBytes(new File(Beta.storageDir, "app.apk").toPath()));

        // Same version, but a path the server answers with 404, so the second download must fail
        // with that status in its toast.
        publish(31, base + "/gone.apk");
        tap(settings, "Check for updates");
        getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(toast(3000).contains("HTTP 404"));
    }

    @Test
    public void noAnswerTimesOutAndBackCancels() throws Exception {
        // With no listener the check never gets an answer, so only its timeout can close the
        // waiting dialog.
        Beta.upgradeStateListener = null; // the upgrade service does not answer
        PreferenceSettingsActivity settings = openSettings();
        tap(settings, "Check for updates");
        Dialog checking = ShadowDialog.getLatestDialog();
        assertTrue(checking.isShowing());
        // Moving the main looper clock on 5 s is enough for the timeout to close the dialog and
        // show its toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(checking.isShowing());
        assertEquals("Network timeout, please try again later", toast(2000));

        tap(settings, "Check for updates");
        checking = ShadowDialog.getLatestDialog();
        checking.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        checking.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(checking.isShowing());
        // The toast history is cleared and the clock moved on 6 s, past the timeout; no toast
        // appearing shows that cancelling also dropped the pending timeout.
        ShadowToast.reset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(toast(300));
    }

    @Test
    public void automaticCheckPromptsUntilTheVersionIsIgnored() throws Exception {
        // With nothing published, opening the connect screen shows neither a prompt nor a toast.
        connectScreen();
        assertNull(getLatestAlertDialog());
        assertNull(toast(300));
        publish(31, base + "/app.apk");
        connectScreen();
        AlertDialog offered = getLatestAlertDialog();
        // The neutral button ignores version 31; the next connect screen must not offer it again,
        // so the latest dialog is still this same object.
        offered.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        connectScreen();
        assertSame(offered, getLatestAlertDialog());
        // A higher version code is no longer ignored and gets a new prompt.
        publish(32, base + "/app.apk");
        connectScreen();
        assertEquals("Version 32", shadowOf(getLatestAlertDialog()).getTitle().toString());
    }

    /**
     * The download URL travels in the key_appname extra; the service is created and then started
     * with startId 1.
     */
    private void startService(String url) {
        Robolectric.buildService(UpdateApplicationService.class, new Intent().putExtra("key_appname", url))
                .create().startCommand(0, 1);
    }

    private int progress(ShadowNotificationManager notifications) {
        // Notification id 2 carries RemoteViews; applying them to a throwaway FrameLayout inflates
        // a real view so its ProgressBar can be read.
        View view = notifications.getNotification(2).contentView.apply(app, new FrameLayout(app));
        return ((ProgressBar) view.findViewById(R.id.rc_main_download_progressbar)).getProgress();
    }

    @Test
    public void serviceDownloadsWithProgressThenInstalls() throws Exception {
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        startService(base + "/app.apk");
        assertEquals(0, progress(notifications));
        // With only the first 2000 of 4000 bytes sent, progress must settle at 50 before the latch
        // opens.
        assertTrue(waitFor(() -> progress(notifications) == 50));
        rest.countDown();
        // A one-slot array lets the lambda store the started intent, since a captured local must
        // be effectively final.
        Intent[] install = new Intent[1];
        assertTrue(waitFor(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null));
        File apk = new File(Constants.DOWNLOAD_DIR + "EasiConnect.apk");
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals(Uri.fromFile(apk), install[0].getData());
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        // Notification 2 is gone once the download finishes and the install starts.
        assertNull(notifications.getNotification(2));
    }

    @Test
    public void serviceWithABadAddressFailsWithoutAFile() throws Exception {
        // Binding and then closing a socket yields a port where nothing listens, so connecting to
        // it fails.
        int closedPort;
        try (ServerSocket closed = new ServerSocket(0)) {
            closedPort = closed.getLocalPort();
        }
        // Two failures share one check: a refused connection and a 404; each must show the same
        // toast and leave no APK behind.
        for (String url : new String[]{"http://127.0.0.1:" + closedPort + "/app.apk", base + "/gone.apk"}) {
            ShadowToast.reset();
            startService(url);
            assertEquals("The update could not be downloaded", toast(5000));
            assertFalse(new File(Constants.DOWNLOAD_DIR + "EasiConnect.apk").exists());
        }
    }
}
