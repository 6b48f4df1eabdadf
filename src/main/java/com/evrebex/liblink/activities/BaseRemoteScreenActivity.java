/*
 * Streams the PC's screen into a SurfaceView through a hardware H.264 decoder and can send taps
 * back. surfaceCreated sets up the decoder, takes a StreamParser, subscribes to MessageChannel
 * binary frames and sends a start request. surfaceDestroyed undoes that setup and sends a stop
 * request. Binary payloads tagged with act 6 go to the parser, whose onFrame callbacks queue each
 * unit in the decoder and render every finished output buffer. The decoder is shared by the frame
 * callback and the surface teardown, and both lock on the activity.
 */
package com.evrebex.liblink.activities;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.evrebex.liblink.R;
import com.evrebex.liblink.channel.MessageChannel;
import com.evrebex.liblink.message.GestureType;
import com.evrebex.liblink.stream.StreamParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Shows the PC's screen: asks the host for its screen stream (act 6), splits the binary frames
 * into units with {@link StreamParser} and decodes them onto the screen's surface. Taps on the
 * picture go to the PC as touches.
 */
public class BaseRemoteScreenActivity extends ActivityBase implements SurfaceHolder.Callback,
        MessageChannel.FrameListener, StreamParser.FrameCallback, View.OnTouchListener {

    /** act of the screen stream, both the request and the host's binary frames. */
    public static final int ACT_SCREEN_STREAM = 6;
    /**
     * AVC is H.264; it is the only type the decoder is created for.
     */
    private static final String MIME_AVC = "video/avc";
    /**
     * Waits up to 10 ms for a free input buffer; if none frees up in time, the unit is dropped.
     */
    private static final long TIMEOUT_US = 10000;
    /**
     * Each queued unit's timestamp moves on by 40 ms, a nominal 25 frames a second.
     */
    private static final long FRAME_US = 40000;

    protected SurfaceView surfaceView;
    private MediaCodec decoder;
    private StreamParser parser;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    /**
     * Grows by FRAME_US for each queued unit; after three units it is 120000.
     */
    private long presentationTimeUs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.link_remote_screen);
        ((TextView) findViewById(R.id.link_screen_hint)).setText(
                isTouchEnabled() ? R.string.link_remote_screen_hint : R.string.link_screen_sync_hint);
        surfaceView = findViewById(R.id.link_screen_surface);
        surfaceView.getHolder().addCallback(this);
        if (isTouchEnabled()) {
            surfaceView.setOnTouchListener(this);
        }
    }

    /** Whether taps on the picture are sent to the PC. */
    protected boolean isTouchEnabled() {
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The fixed 1920x1080 size and the KEY_MAX_INPUT_SIZE of 500000 bytes are what the
            // decoder is configured with.
            MediaFormat format = MediaFormat.createVideoFormat(MIME_AVC, 1920, 1080);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 500000);
            MediaCodec codec = MediaCodec.createDecoderByType(MIME_AVC);
            codec.configure(format, holder.getSurface(), null, 0);
            codec.start();
            // The field is assigned only after start succeeds, so onFrame never sees a codec that
            // is only partly set up.
            decoder = codec;
        } catch (IOException e) {
            e.printStackTrace();
            // On failure, no parser, listener or start request is set up, and surfaceDestroyed
            // then finds a null parser and skips its teardown.
            return;
        }
        parser = StreamParser.getInstance(getClass().getName());
        // The listener is registered before the start request, so frames the host sends in reply
        // are not missed.
        MessageChannel.getInstance().addFrameListener(this);
        sendStreamRequest("start");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // A null parser means surfaceCreated did not finish, so there is nothing to undo.
        if (parser == null) {
            return;
        }
        // Unsubscribing first stops new payloads from reaching a parser and decoder that are about
        // to be released.
        MessageChannel.getInstance().removeFrameListener(this);
        sendStreamRequest("stop");
        parser.release();
        parser = null;
        // Locks the same monitor as the synchronized onFrame, so the decoder is not stopped while
        // a unit is being queued; later calls see null and return.
        synchronized (this) {
            decoder.stop();
            decoder.release();
            decoder = null;
        }
    }

    private void sendStreamRequest(String cmd) {
        try {
            // Sends {"act":6,"cmd":"start"} or "stop" as a text message.
            MessageChannel.getInstance().send(
                    new JSONObject().put("act", ACT_SCREEN_STREAM).put("cmd", cmd).toString(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onText(JSONObject message) {
    }

    @Override
    public void onBinary(byte[] payload) {
        // The field is read once, so surfaceDestroyed clearing it partway through this method
        // cannot lead to a null dereference.
        StreamParser current = parser;
        // Only payloads whose first byte is 6 and that carry at least one more byte belong to the
        // stream; for example {6, a, b} becomes the packet {a, b}.
        if (current != null && payload.length > 1 && payload[0] == ACT_SCREEN_STREAM) {
            byte[] packet = Arrays.copyOfRange(payload, 1, payload.length);
            // The parser calls back onFrame with the units it splits out of the packets.
            current.feed(packet, packet.length, this);
        }
    }

    /** Hands one unit to the decoder and renders what it has decoded. */
    @Override
    public synchronized void onFrame(byte[] buffer, int offset, int len) {
        // Null after surfaceDestroyed or a failed setup; units that arrive then are dropped.
        if (decoder == null) {
            return;
        }
        // If no input buffer frees up within TIMEOUT_US, this unit is skipped, but the output
        // below is still drained.
        int index = decoder.dequeueInputBuffer(TIMEOUT_US);
        if (index >= 0) {
            ByteBuffer input = decoder.getInputBuffer(index);
            input.clear();
            input.put(buffer, offset, len);
            decoder.queueInputBuffer(index, 0, len, presentationTimeUs, 0);
            presentationTimeUs += FRAME_US;
        }
        // Drains without waiting until the codec reports nothing ready; negative status codes such
        // as format changes are skipped, and each real buffer is rendered to the surface by
        // passing true.
        for (int out = decoder.dequeueOutputBuffer(info, 0); out != MediaCodec.INFO_TRY_AGAIN_LATER;
                out = decoder.dequeueOutputBuffer(info, 0)) {
            if (out >= 0) {
                decoder.releaseOutputBuffer(out, true);
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Only press and release are forwarded, at the touch's coordinates within the view;
            // moves are ignored.
            TouchPadActivity.sendTouch(view, GestureType.TOUCH_DOWN, event.getX(), event.getY());
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            TouchPadActivity.sendTouch(view, GestureType.TOUCH_UP, event.getX(), event.getY());
        }
        // Returning true claims the gesture, so the matching ACTION_UP is delivered here too.
        return true;
    }
}
