package com.evrebex.liblink.stream;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Splits an input byte stream into units separated by the 00 00 00 01 start code.
 */
public class StreamParser {

    private static final Map<String, StreamParser> INSTANCES = new HashMap<>();
    private static final byte[] START_CODE = {0, 0, 0, 1};
    private static final byte[] MAGIC_BYTES =
            {0x01, 0x02, 0x03, 0x04, 0x00, 0x00, 0x00, 0x01, 0x04, 0x03, 0x02, 0x01};

    static final byte[] LAST_HEADER = new byte[8];
    byte[] buffer = new byte[500000];
    int bufferLength;
    private final byte[] tailBuffer = new byte[6];
    private int readOffset;
    private int tailLength = -1;

    //for thread to witness frame count change
    private HandlerThread thread;
    private Handler handler;
    volatile long frameCount = Long.MIN_VALUE;
    private String name;

    private StreamParser(String name) {
        this.name = name;
        thread = new HandlerThread(name);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static StreamParser getInstance(String key) {
        if (!INSTANCES.containsKey(key)) {
            synchronized (StreamParser.class) {
                if (!INSTANCES.containsKey(key))
                    INSTANCES.put(key, new StreamParser(key));
            }
        }
        return INSTANCES.get(key);
    }

    public void feed(byte[] packet, int packetLength, FrameCallback callback) {
        if (500000 <= packetLength) {
            packetLength = 500000;
        }
        // A unit longer than the buffer grows it: this packet and a tail are added at most.
        int needed = bufferLength + packetLength + tailBuffer.length;
        if (needed > buffer.length) {
            buffer = Arrays.copyOf(buffer, Math.max(needed, 2 * buffer.length));
        }
        flushTail(packet, packetLength, callback);

        int index;
        index = indexOf(packet, START_CODE, readOffset, packetLength);

        while (index > -1) {
            if (bufferLength != 0) {
                System.arraycopy(packet, readOffset, buffer, bufferLength, index - readOffset);
                bufferLength += index - readOffset;
                dispatchFrame(callback);
            }
            System.arraycopy(START_CODE, 0, buffer, 0, START_CODE.length);
            readOffset = index + START_CODE.length;
            bufferLength = START_CODE.length;

            index = indexOf(packet, START_CODE, readOffset, packetLength);
        }
        if (readOffset < packetLength) {
            tailLength = packetLength - readOffset > 3 ? 3 : packetLength - readOffset;
            int size = packetLength - tailLength - readOffset;
            System.arraycopy(packet, readOffset, buffer, bufferLength, size);
            bufferLength += size;

            System.arraycopy(packet, packetLength - tailLength, tailBuffer, 0, tailLength);
        }
    }

    /**
     * Joins the tail kept from the previous packet with the first 3 bytes of this packet
     * to find a start code spanning both packets.
     *
     * @param packet       the incoming packet
     * @param packetLength the number of bytes of the packet to read
     * @param callback     receives a completed unit, if any
     */
    private void flushTail(byte[] packet, int packetLength, FrameCallback callback) {
        if (tailLength != -1) {
            int headLength = Math.min(3, packetLength);
            System.arraycopy(packet, 0, tailBuffer, tailLength, headLength);
            int tailIndex = indexOf(tailBuffer, START_CODE, 0, tailLength + headLength);
            if (tailIndex != -1) {
                System.arraycopy(tailBuffer, 0, buffer, bufferLength, tailIndex);
                bufferLength += tailIndex;
                readOffset = tailIndex + START_CODE.length - tailLength;
                tailLength = -1;
                // A start code split across the stream's first two packets ends no unit.
                if (bufferLength != 0) {
                    dispatchFrame(callback);
                }

                System.arraycopy(START_CODE, 0, buffer, 0, START_CODE.length);
                bufferLength = START_CODE.length;
            } else {
                System.arraycopy(tailBuffer, 0, buffer, bufferLength, tailLength);
                bufferLength += tailLength;
                tailLength = -1;
                readOffset = 0;
            }
        } else {
            readOffset = 0;
        }
    }

    private void dispatchFrame(FrameCallback callback) {
        if (callback != null) {
            if (frameCount == Long.MAX_VALUE) {
                frameCount = Long.MIN_VALUE;
            }
            long preCount = (frameCount);
            handler.post(new FrameDispatcher(StreamParser.this, callback));
            synchronized (StreamParser.this) {
                try {
                    if (preCount >= frameCount)
                        this.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void reset() {
        bufferLength = 0;
        synchronized (StreamParser.this){
            notifyAll();
        }
    }

    public void release() {
        INSTANCES.remove(name);
        tailLength = -1;
        synchronized (StreamParser.this){
            notifyAll();
        }
        frameCount = Long.MIN_VALUE;
        thread.quit();
    }

    /**
     * @param pattern -- string whose failure table is expected
     * @return Table
     */
    private static int[] buildFailureTable(byte[] pattern) {
        int[] failure = new int[pattern.length];

        int k = -1, j = 0;
        failure[0] = -1;
        while (j < pattern.length - 1) {
            if ((k == -1) || (pattern[j] == pattern[k])) {
                failure[++j] = ++k;
                if (pattern[j] == pattern[k]) {
                    failure[j] = failure[k];
                }
            } else {
                k = failure[k];
            }
        }
        return failure;
    }

    /**
     * @param source  search target
     * @param pattern search pattern
     * @param begin   index in source to start searching from
     * @param end     exclusive end of the searched range
     * @return first occurrence in source, or -1
     */
    private static int indexOf(byte[] source, byte[] pattern, int begin, int end) {
        int failIndex = -1;
        int[] failureTable = buildFailureTable(pattern);

        int i = begin, j = 0;
        while ((i <= end - 1) && (j <= pattern.length - 1)) {
            if ((j == -1) || (source[i] == pattern[j])) {
                i++;
                j++;
            } else {
                j = failureTable[j];
            }
        }
        if (j >= pattern.length) {
            failIndex = i - pattern.length;
        }
        return failIndex;
    }

    /// \brief for stream parser callback
    public interface FrameCallback {
        public void onFrame(byte[] buffer, int offset, int len);
    }
}
