/*
 * Keeps one TCP connection to the PC host and moves length-prefixed frames over it in both
 * directions. open and send are queued on one writer thread, so a send issued after open runs only
 * once the connect attempt has ended, and frames sent while there is no socket are dropped. Each
 * successful connect starts a reader thread that decodes frames, wakes the activity listeners and
 * passes binary or parsed JSON frames to the frame listeners. It hands act-4 JSON to the
 * registered dispatcher on a separate dispatch thread. The socket field is shared by all these
 * threads and is cleared only through closeSocket.
 */
package com.evrebex.liblink.channel;

import com.evrebex.liblink.callback.MessageDispatcher;
import com.evrebex.liblink.listener.ActivityListener;
import com.evrebex.liblink.model.PolicyMessage;
import com.evrebex.liblink.util.AppLog;
import com.evrebex.liblink.util.Constants;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one TCP link to the PC host. Each frame, both ways, is a 4-byte big-endian length N and N
 * bytes: a kind byte (0 = UTF-8 JSON, 1 = binary) and the payload. Connecting and writing run in
 * order on a writer thread; a reader thread hands every frame received on to the listeners, and
 * policy messages (act 4) to the dispatcher on a thread of their own.
 */
public class MessageChannel {

    private static final String TAG = "MessageChannel";
    /**
     * Milliseconds that connect waits before open gives up and logs the failure.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    private static MessageChannel instance;

    /**
     * Single threads keep writes in call order and keep a slow dispatcher from stalling the
     * reader.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> daemon(r, "MessageChannel-writer"));
    private final ExecutorService dispatch = Executors.newSingleThreadExecutor(r -> daemon(r, "MessageChannel-dispatch"));
    /**
     * Copy-on-write lists let the reader iterate while listeners are added or removed from other
     * threads; addIfAbsent keeps a listener from being called twice.
     */
    private final CopyOnWriteArrayList<ActivityListener> activityListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<FrameListener> frameListeners = new CopyOnWriteArrayList<>();
    private volatile MessageDispatcher dispatcher;
    private volatile Socket socket;

    /** Hears every frame received, on the reader thread. */
    public interface FrameListener {
        void onText(JSONObject message);

        void onBinary(byte[] payload);
    }

    public static synchronized MessageChannel getInstance() {
        if (instance == null) {
            instance = new MessageChannel();
        }
        return instance;
    }

    /**
     * Daemon threads do not keep the JVM from exiting.
     */
    private static Thread daemon(Runnable r, String name) {
        Thread thread = new Thread(r, name);
        thread.setDaemon(true);
        return thread;
    }

    /** Closes any earlier link and connects to the host at ip on {@link Constants#HOST_PORT}. */
    public void open(final String ip) {
        writer.execute(() -> {
            // Drops any earlier link first, so at most one socket is current after this task; the
            // old reader then fails on its closed socket and exits.
            close();
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(ip, Constants.HOST_PORT), CONNECT_TIMEOUT);
                // The socket stays null if connect fails, so later writes are dropped rather than
                // sent to an unconnected socket.
                socket = s;
                daemon(() -> read(s), "MessageChannel-reader").start();
            } catch (IOException e) {
                AppLog.log(TAG, "connect to " + ip + " failed: " + e);
                closeSocket(s);
            }
        });
    }

    public void send(String json, boolean flush) {
        write((byte) 0, json.getBytes(StandardCharsets.UTF_8), flush);
    }

    /** Sends a binary frame; its first byte is the feature's act number. */
    public void send(byte[] data, boolean flush) {
        write((byte) 1, data, flush);
    }

    public void register(MessageDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void addListener(ActivityListener listener) {
        activityListeners.addIfAbsent(listener);
    }

    public void removeListener(ActivityListener listener) {
        activityListeners.remove(listener);
    }

    public void addFrameListener(FrameListener listener) {
        frameListeners.addIfAbsent(listener);
    }

    public void removeFrameListener(FrameListener listener) {
        frameListeners.remove(listener);
    }

    public boolean isOpen() {
        // Reads the volatile field once, so a concurrent close cannot null it between the two
        // checks.
        Socket s = socket;
        return s != null && !s.isClosed();
    }

    public void close() {
        closeSocket(socket);
    }

    private synchronized void closeSocket(Socket s) {
        if (s == null) {
            return;
        }
        // A late close from an old reader or writer leaves a newer current socket in place.
        if (socket == s) {
            socket = null;
        }
        try {
            s.close();
        } catch (IOException e) {
            AppLog.log(TAG, "close: " + e);
        }
    }

    /** Frames sent while no link is open are dropped. */
    private void write(byte kind, byte[] payload, final boolean flush) {
        // The length prefix counts the kind byte plus the payload: a 2-byte payload gives a 7-byte
        // frame whose int is 3.
        final byte[] frame = ByteBuffer.allocate(5 + payload.length).putInt(payload.length + 1).put(kind)
                .put(payload).array();
        writer.execute(() -> {
            Socket s = socket;
            if (s == null) {
                return;
            }
            try {
                OutputStream out = s.getOutputStream();
                out.write(frame);
                if (flush) {
                    out.flush();
                }
            } catch (IOException e) {
                AppLog.log(TAG, "send failed: " + e);
                closeSocket(s);
            }
        });
    }

    private void read(Socket s) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            while (true) {
                // The length read covers the kind byte, which is split off as frame[0] before the
                // payload is copied out.
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                onFrame(frame[0], Arrays.copyOfRange(frame, 1, frame.length));
            }
        } catch (IOException e) {
            AppLog.log(TAG, "link closed: " + e);
        } finally {
            // Any read failure, including the host closing the stream, ends the loop and drops
            // this socket.
            closeSocket(s);
        }
    }

    private void onFrame(byte kind, byte[] payload) {
        // Listeners are told of every frame, even one that later fails to parse.
        for (ActivityListener listener : activityListeners) {
            listener.onActivity();
        }
        if (kind == 1) {
            for (FrameListener listener : frameListeners) {
                listener.onBinary(payload);
            }
            return;
        }
        JSONObject json;
        try {
            json = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            AppLog.log(TAG, "bad frame: " + e);
            return;
        }
        for (FrameListener listener : frameListeners) {
            listener.onText(json);
        }
        // Read once, so a concurrent register cannot swap the target between the check and the
        // call; the message itself is built here on the reader thread.
        final MessageDispatcher target = dispatcher;
        if (json.optInt("act") == 4 && target != null) {
            final PolicyMessage message = toPolicyMessage(json);
            dispatch.execute(() -> target.dispatchMessage(message));
        }
    }

    /** type = act, command = cmd, params = the other keys, fileId = "fuid". */
    private static PolicyMessage toPolicyMessage(JSONObject json) {
        // A missing act or cmd becomes 0 through optInt. For {"act":4,"cmd":2,"fuid":"a"} this
        // gives type 4, command 2, fileId "a" and params {fuid=a}, since fuid is not excluded from
        // params.
        PolicyMessage message = new PolicyMessage();
        message.setType(json.optInt("act"));
        message.setCommand(json.optInt("cmd"));
        HashMap<String, Object> params = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("act") && !key.equals("cmd")) {
                params.put(key, json.isNull(key) ? null : json.opt(key));
            }
        }
        message.setParams(params);
        // isNull is true for a missing key as well as for a JSON null, so both give a null fileId.
        message.setFileId(json.isNull("fuid") ? null : json.optString("fuid"));
        return message;
    }
}
