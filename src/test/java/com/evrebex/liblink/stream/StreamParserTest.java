package com.evrebex.liblink.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamParserTest {

    @Test
    public void unevenPacketsGiveEachUnitOnceInOrder() {
        byte[][] units = {
                {0, 0, 0, 1, 0x67, 1, 2, 3, 4, 5},
                {0, 0, 0, 1, 0x68, 9},
                {0, 0, 0, 1, 0x65, 7, 7, 7, 7, 7, 7, 7, 7},
                {0, 0, 0, 1, 0x41, 3, 2, 1},
        };
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (byte[] unit : units) {
            stream.write(unit, 0, unit.length);
        }
        stream.write(new byte[]{0, 0, 0, 1, 0x41}, 0, 5);
        byte[] all = stream.toByteArray();

        final List<byte[]> received = new ArrayList<>();
        StreamParser.FrameCallback callback = new StreamParser.FrameCallback() {
            @Override
            public void onFrame(byte[] buffer, int offset, int len) {
                received.add(Arrays.copyOfRange(buffer, offset, offset + len));
            }
        };
        StreamParser parser = StreamParser.getInstance("test");
        // Packet ends fall at 3, 11 (inside the second start code: 00 00 | 00 01), 20, then the rest.
        int[] cuts = {0, 3, 12, 20, all.length};
        for (int i = 0; i + 1 < cuts.length; i++) {
            byte[] packet = Arrays.copyOfRange(all, cuts[i], cuts[i + 1]);
            parser.feed(packet, packet.length, callback);
        }
        parser.release();

        assertEquals(units.length, received.size());
        for (int i = 0; i < units.length; i++) {
            assertArrayEquals(units[i], received.get(i));
        }
    }
}
