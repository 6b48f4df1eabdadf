/*
 * Mirrors the screen by pointing a MediaProjection virtual display at the input surface of an
 * H.264 encoder and sending each encoded output buffer through MessageChannel. start flags any
 * earlier session to end, then builds encoder, display and an EncoderThread that drains the
 * encoder, sending buffers only while the state is Connected and discarding them otherwise.
 * stopMirroring just flags the thread, which releases display, encoder and projection itself, and
 * the projection callback stops mirroring when the system ends the projection.
 */
package com.evrebex.liblink.mirroring;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;

import com.evrebex.liblink.channel.MessageChannel;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Mirrors the phone's screen to the PC: the projection draws into an H.264 encoder, whose output
 * goes to the host as binary frames with act 8 while the state is {@link MirroringState#Connected}.
 */
public class MirroringManager {

    /** act of the mirrored screen frames. */
    public static final int ACT_MIRRORING = 8;
    private static final String MIME_AVC = "video/avc";

    public enum MirroringState {
        Stopped,
        Connected,
        Paused,
    }

    private static MirroringManager instance;

    private volatile MirroringState state = MirroringState.Stopped;
    private EncoderThread worker;

    public static synchronized MirroringManager getInstance() {
        if (instance == null) {
            instance = new MirroringManager();
        }
        return instance;
    }

    public MirroringState getState() {
        return state;
    }

    /**
     * Starts capturing the screen through the projection and sending the encoded frames.
     */
    public synchronized void start(MediaProjection projection, DisplayMetrics metrics) {
        stopMirroring();
        // Clearing the lowest bit rounds each side down to an even size, e.g. 1081 becomes 1080,
        // since H.264 encoders commonly require even dimensions.
        int width = metrics.widthPixels & ~1;
        int height = metrics.heightPixels & ~1;
        MediaFormat format = MediaFormat.createVideoFormat(MIME_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // 2,000,000 bit/s at 25 frames per second, with a key frame every second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, 2000000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        try {
            MediaCodec encoder = MediaCodec.createEncoderByType(MIME_AVC);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            projection.registerCallback(new ProjectionCallback(projection), null);
            // The encoder's input surface must be created after configure and before start; the
            // virtual display draws straight into it.
            VirtualDisplay display = projection.createVirtualDisplay("mirroring", width, height,
                    metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                    encoder.createInputSurface(), null, null);
            encoder.start();
            worker = new EncoderThread(encoder, display, projection);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // Set before the thread starts so the first output buffers are already sent.
        state = MirroringState.Connected;
        worker.start();
    }

    /** Keeps capturing but sends no frames until mirroring is started again. */
    public void pauseMirroring() {
        // Only a connected session can pause, and Paused leads back to Connected only through a
        // new start.
        if (state == MirroringState.Connected) {
            state = MirroringState.Paused;
        }
    }

    /** Ends capturing and releases the encoder and the projection. */
    public synchronized void stopMirroring() {
        state = MirroringState.Stopped;
        if (worker != null) {
            // The thread notices within one 10 ms dequeue wait and does the releasing itself; this
            // call returns without waiting for it.
            worker.running = false;
            worker = null;
        }
    }

    /** Stops mirroring when the system ends the projection it runs on. */
    private class ProjectionCallback extends MediaProjection.Callback {
        final MediaProjection projection;

        ProjectionCallback(MediaProjection projection) {
            this.projection = projection;
        }

        @Override
        public void onStop() {
            synchronized (MirroringManager.this) {
                // Compares projections so that the stop of an earlier session's projection does
                // not end a session running on another one.
                if (worker != null && worker.projection == projection) {
                    stopMirroring();
                }
            }
        }
    }

    /** Drains the encoder and sends each output buffer as one frame. */
    private class EncoderThread extends Thread {
        final MediaCodec encoder;
        final VirtualDisplay display;
        final MediaProjection projection;
        volatile boolean running = true;

        EncoderThread(MediaCodec encoder, VirtualDisplay display, MediaProjection projection) {
            super("mirroring");
            this.encoder = encoder;
            this.display = display;
            this.projection = projection;
        }

        @Override
        public void run() {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (running) {
                // Waits up to 10000 microseconds; negative results such as try-again or
                // format-changed carry no buffer and are skipped.
                int index = encoder.dequeueOutputBuffer(info, 10000);
                if (index < 0) {
                    continue;
                }
                if (state == MirroringState.Connected && info.size > 0) {
                    // One act byte, then the payload: a 1200-byte buffer becomes a 1201-byte frame
                    // starting with 8.
                    byte[] frame = new byte[info.size + 1];
                    frame[0] = ACT_MIRRORING;
                    ByteBuffer output = encoder.getOutputBuffer(index);
                    output.position(info.offset);
                    output.get(frame, 1, info.size);
                    MessageChannel.getInstance().send(frame, true);
                }
                // Each dequeued buffer is handed back whether sent or not, so the encoder keeps
                // getting free output buffers while paused.
                encoder.releaseOutputBuffer(index, false);
            }
            // Runs on this thread once the loop ends; the display goes first so nothing draws into
            // the surface while the encoder stops.
            display.release();
            encoder.stop();
            encoder.release();
            projection.stop();
        }
    }
}
