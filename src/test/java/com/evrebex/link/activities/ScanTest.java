/*
 * Checks the QR scan path of the connect screen against a local StubHost. setUp points the app at
 * the host, grants the camera and builds RemoteControlActivity, and openScanner taps scan and
 * builds the CaptureActivity that the tap asks for. frame draws a QR code into a synthetic NV21
 * preview frame, and feed pushes that frame through the shadow camera's preview callback while
 * idling the main looper. deliver returns the scanner's result to the connect screen, which joins
 * the named Wi-Fi and connects.
 */
package com.evrebex.link.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.SurfaceView;
import android.widget.TextView;

import com.evrebex.liblink.activities.HomeActivity;
import com.evrebex.liblink.util.Constants;
import com.evrebex.liblink.util.PrefsUtil;
import com.evrebex.link.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.renvivex.Zxing.camera.CameraManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import host.StubHost;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    private StubHost host;
    private RemoteControlActivity control;
    private Intent scanIntent;

    @Before
    public void setUp() throws Exception {
        host = new StubHost("1234", new File("target/scan-host"));
        // The value start returns is stored where the app looks up the host port, so the app dials
        // this stub host.
        Constants.HOST_PORT = host.start(0);
        // The scan screen's beep: Robolectric's player plays any source it is told the length of.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        PrefsUtil.put("KEY_FIRST_BOOT", false);
        // Granted here so the scan screen opens the camera at once; the permission test denies it
        // again first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        control = Robolectric.buildActivity(RemoteControlActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Taps scan on the connect screen and opens the scan screen it asks for, its preview surface made. */
    private ActivityController<CaptureActivity> openScanner() {
        control.findViewById(R.id.link_title_scan_button).performClick();
        // The scan screen is started for a result with request code 290, and its intent is kept in
        // scanIntent so deliver can answer that request.
        assertEquals(290, shadowOf(control).getNextStartedActivityForResult().requestCode);
        scanIntent = shadowOf(control).getNextStartedActivity();
        ActivityController<CaptureActivity> scanner = Robolectric.buildActivity(CaptureActivity.class, scanIntent).setup();
        SurfaceView preview = scanner.get().findViewById(R.id.preview_view);
        // Robolectric's SurfaceView makes no surface on its own, so surfaceCreated is called by
        // hand with the shadow's fake holder before any frames are fed.
        scanner.get().surfaceCreated(shadowOf(preview).getFakeSurfaceHolder());
        return scanner;
    }

    private WifiManager wifi() {
        return (WifiManager) control.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private static Camera camera() {
        // The scanner's open Camera, read by reflection from the private field of the
        // CameraManager instance; it changes whenever the camera is reopened.
        return ReflectionHelpers.getField(CameraManager.get(), "camera");
    }

    /** An NV21 preview frame of the camera's size: the text's QR code on white, or white alone. */
    private static byte[] frame(String text) throws Exception {
        Camera.Size size = camera().getParameters().getPreviewSize();
        // NV21 holds a full-size luminance plane followed by a half-size chroma plane: a 640 x 480
        // preview gives 307200 + 153600 = 460800 bytes. Only the first plane gets the code.
        byte[] data = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(data, (byte) 255);
        if (text != null) {
            // The code is a square whose side is the preview's height, written from the top left
            // of the luminance plane at offset y * width + x, so it fits while the height does not
            // exceed the width.
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    data[y * size.width + x] = code.get(x, y) ? 0 : (byte) 255;
                }
            }
        }
        return data;
    }

    /** Feeds the frame to the camera's preview until the condition holds or a second has passed. */
    private static boolean feed(byte[] frame, BooleanSupplier until) throws Exception {
        // At most 50 rounds of a real 20 ms sleep, about one second; the main looper is idled
        // after each round so results posted to it run.
        for (int i = 0; i < 50 && !until.getAsBoolean(); i++) {
            shadowOf(camera()).invokePreviewCallback(frame);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return until.getAsBoolean();
    }

    private void deliver(Activity scanner) {
        // Answers the scan request on the connect screen with whatever result code and intent the
        // scanner set, as onActivityResult would.
        shadowOf(control).receiveResult(scanIntent, shadowOf(scanner).getResultCode(),
                shadowOf(scanner).getResultIntent());
    }

    @Test
    public void scannedCodeConnectsToTheHostItNames() throws Exception {
        String text = "{\"ip\":\"127.0.0.1\",\"password\":\"1234\",\"ssid\":\"PC-Hotspot\"}";
        CaptureActivity scanner = openScanner().get();
        assertTrue(feed(frame(text), scanner::isFinishing));
        // On success the scanner hands back the raw text, unparsed, under the result extra and
        // vibrates for 200 ms.
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals(text, shadowOf(scanner).getResultIntent().getStringExtra("result"));
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(200, shadowOf(vibrator).getMilliseconds());

        deliver(scanner);
        // The SSID is stored in quotes, as Android's Wi-Fi configuration expects for a plain
        // network name.
        assertEquals("\"PC-Hotspot\"", wifi().getConfiguredNetworks().get(0).SSID);
        // Connecting takes time, so the connect screen is polled for up to 150 rounds of 20 ms,
        // about three seconds, until it starts the home screen.
        for (int i = 0; i < 150 && shadowOf(control).peekNextStartedActivity() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(HomeActivity.class.getName(),
                shadowOf(control).getNextStartedActivity().getComponent().getClassName());
        assertTrue(host.isClientConnected());
    }

    @Test
    public void frameWithoutCodeKeepsScanningAndCodeWithoutHostIsRefused() throws Exception {
        CaptureActivity scanner = openScanner().get();
        // A blank frame runs all 50 rounds without the scanner finishing.
        assertFalse(feed(frame(null), scanner::isFinishing));

        // A code without an ip still ends the scan. The connect screen refuses it: it shows the
        // no-host status, starts nothing and sends the host no text.
        assertTrue(feed(frame("{\"password\":\"1234\"}"), scanner::isFinishing));
        deliver(scanner);
        String refused = control.getString(R.string.link_scan_no_host);
        assertEquals(refused, ((TextView) control.findViewById(R.id.link_remote_control_status_text)).getText());
        assertNull(shadowOf(control).getNextStartedActivity());
        assertTrue(host.texts().isEmpty());
    }

    @Test
    public void pauseClosesTheCameraAndResumeOpensItAgain() throws Exception {
        ActivityController<CaptureActivity> scanner = openScanner();
        Camera first = camera();
        scanner.pause();
        // Pausing releases the camera and drops the handler; resuming opens a new Camera that
        // previews and scans again.
        assertTrue(shadowOf(first).isReleased());
        assertNull(scanner.get().getHandler());

        scanner.resume();
        assertNotSame(first, camera());
        assertTrue(shadowOf(camera()).isPreviewing());
        assertTrue(feed(frame("{\"ip\":\"127.0.0.1\"}"), scanner.get()::isFinishing));
    }

    @Test
    public void cameraOpensOnceTheUserAllowsIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        CaptureActivity scanner = openScanner().get();
        // With the permission denied, no handler is made and the screen stays open, waiting for
        // the answer.
        assertNull(scanner.getHandler());
        assertFalse(scanner.isFinishing());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Result 0 is PackageManager.PERMISSION_GRANTED, given for request code 1, so the scanner
        // opens the camera now.
        scanner.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        assertTrue(feed(frame("{\"ip\":\"127.0.0.1\"}"), scanner::isFinishing));
    }

    @Test
    public void phoneAlreadyOnTheNamedWifiConnectsWithoutJoiningIt() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("PC-Hotspot");
        shadowOf(wifi()).setConnectionInfo(info);
        openScanner();
        shadowOf(control).receiveResult(scanIntent, Activity.RESULT_OK, new Intent().putExtra("result",
                "{\"ip\":\"127.0.0.1\",\"password\":\"1234\",\"ssid\":\"PC-Hotspot\"}"));
        // Already on the named Wi-Fi, the connect screen adds no network configuration yet still
        // connects and sends the host a text.
        assertTrue(wifi().getConfiguredNetworks().isEmpty());
        assertTrue(StubHost.waitFor(() -> !host.texts().isEmpty(), 3000));
    }
}
