/*
 * Checks that an H.264 stream played by the stub host reaches the remote screen's decoder as whole
 * units, in order. A Robolectric decoder registered for video/avc records every input buffer it is
 * given. The test writes five start-code units and one closing start code to a temporary file,
 * then opens the activity and fires its surface callbacks. It waits for the start request and only
 * then tells the host to stream the file.
 */
package com.evrebex.liblink.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceHolder;

import com.evrebex.link.activities.RemoteScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import host.StubHost;

@RunWith(RobolectricTestRunner.class)
public class RemoteScreenTest {

    @Test
    public void streamedUnitsReachTheDecoderWholeAndInOrder() throws Exception {
        List<byte[]> inputs = new CopyOnWriteArrayList<>();
        // Input and output buffers of 4096 bytes hold the largest unit (1500 bytes). Each queued
        // buffer is copied out whole, so one list entry is one queued input.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> {
            byte[] unit = new byte[in.remaining()];
            in.get(unit);
            inputs.add(unit);
        }));
        // Five units, then the next start code; the second unit's start code is split by the
        // host's first 1000-byte boundary (00 00 | 00 01).
        int[] sizes = {998, 1500, 700, 1200, 500};
        byte[][] units = new byte[sizes.length][];
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (int i = 0; i < sizes.length; i++) {
            units[i] = new byte[sizes[i]];
            // Bytes from index 4 on get 0x41 plus the unit index, so each unit differs from the
            // others. Bytes 0 to 2 stay zero and byte 3 becomes 1, giving the 00 00 00 01 start
            // code.
            Arrays.fill(units[i], 4, sizes[i], (byte) (i + 0x41));
            units[i][3] = 1;
            stream.write(units[i]);
        }
        // This bare start code after the 500-byte unit gives the last unit a following boundary.
        // It is not expected as a sixth input, since the wait is for exactly five.
        stream.write(units[0], 0, 4);
        File file = File.createTempFile("screen", ".h264");
        Files.write(file.toPath(), stream.toByteArray());

        StubHost host = HostLink.connect();
        RemoteScreenActivity activity = Robolectric.buildActivity(RemoteScreenActivity.class).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(activity.surfaceView).getFakeSurfaceHolder();
        // The test runs every callback registered on the fake holder by hand, so the activity sees
        // its surface created.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertTrue(HostLink.waitFor(() -> host.texts().contains("{\"act\":6,\"cmd\":\"start\"}")));
        host.command("stream " + file);

        // Each recorded input is compared byte for byte with unit i, so a merged, split, lost or
        // reordered unit fails.
        assertTrue(HostLink.waitFor(() -> inputs.size() == units.length));
        for (int i = 0; i < units.length; i++) {
            assertArrayEquals(units[i], inputs.get(i));
        }
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        host.stop();
    }
}
