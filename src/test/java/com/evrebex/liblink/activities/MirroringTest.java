/*
 * Checks screen mirroring end to end. The screen starts the mirroring service and asks for capture
 * permission, and the granted result starts the manager. Pictures from a pass-through H.264
 * encoder then reach the host as act-8 binaries until mirroring is paused, and the stop button
 * stops it and finishes the screen. The test plays the system's parts: it creates the started
 * service, answers the permission request and queues encoder input itself.
 */
package com.evrebex.liblink.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.widget.TextView;

import com.evrebex.liblink.mirroring.MirroringManager;
import com.evrebex.liblink.mirroring.MirroringManager.MirroringState;
import com.evrebex.liblink.services.ScreenMirroringService;
import com.evrebex.link.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodec;

import java.lang.reflect.Field;

import host.StubHost;

@RunWith(RobolectricTestRunner.class)
public class MirroringTest {

    /**
     * The host receives these bytes with one byte 8 in front, as asserted below.
     */
    private static final byte[] PICTURE = {0, 0, 0, 1, 0x65, 9};

    @Test
    public void grantedCaptureSendsFramesUntilPausedAndStopEndsIt() throws Exception {
        // The encoder passes each picture through unchanged.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
        StubHost host = HostLink.connect();
        ScreenMirroringActivity activity = Robolectric.buildActivity(ScreenMirroringActivity.class).setup().get();
        // The system creates the service the screen started.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Delivers the started intent with flags 0 and start id 1.
        Robolectric.buildService(ScreenMirroringService.class, started).create().startCommand(0, 1);
        ShadowActivity screen = shadowOf(activity);
        // Starting the service leads the screen to request capture permission as an activity for
        // result.
        assertTrue(HostLink.waitFor(() -> screen.peekNextStartedActivityForResult() != null));

        // The user allows capture: the result carries the system's projection token, a stand-in here.
        Binder token = new Binder();
        // An IMediaProjection interface is attached so the binder in the result can be read back
        // as a projection.
        token.attachInterface(new IMediaProjection.Default(), IMediaProjection.Stub.DESCRIPTOR);
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtras(extras));
        assertEquals(activity.getString(R.string.link_mirroring_running),
                ((TextView) activity.findViewById(R.id.link_mirroring_status)).getText().toString());
        assertEquals(MirroringState.Connected, MirroringManager.getInstance().getState());

        // Nothing draws under Robolectric: the test queues a picture as the virtual display would.
        MediaCodec encoder = (MediaCodec) field(field(MirroringManager.getInstance(), "worker"), "encoder");
        draw(encoder);
        // One queued input yields one act-8 binary: byte 8 followed by the picture unchanged.
        assertTrue(HostLink.waitFor(() -> host.binaries(8).size() == 1));
        assertArrayEquals(new byte[]{8, 0, 0, 0, 1, 0x65, 9}, host.binaries(8).get(0));

        MirroringManager.getInstance().pauseMirroring();
        draw(encoder);
        // Waits 300 ms for a picture that must not come, because a paused manager sends nothing.
        Thread.sleep(300);
        assertEquals(1, host.binaries(8).size());

        activity.findViewById(R.id.link_mirroring_stop_button).performClick();
        // Stopping takes effect during the click: the state is Stopped and the activity is
        // finishing right after it.
        assertEquals(MirroringState.Stopped, MirroringManager.getInstance().getState());
        assertTrue(activity.isFinishing());
        host.stop();
    }

    private static void draw(MediaCodec encoder) {
        // The timeout is in microseconds, so this waits up to one second for a free input buffer.
        int index = encoder.dequeueInputBuffer(1000000);
        encoder.getInputBuffer(index).put(PICTURE);
        // Queues the six bytes at offset 0 with timestamp 0 and no flags.
        encoder.queueInputBuffer(index, 0, PICTURE.length, 0, 0);
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
