/*
 * Feeds byte packets to StreamParser and checks the units it reports through FrameCallback. parse
 * gets the parser by getInstance("test"), feeds every packet with its full length, then calls
 * release. Each reported slice of the callback's buffer is copied, so the list keeps its own
 * bytes. Every unit begins with 00 00 00 01, and every case ends with a start code after its last
 * expected unit.
 */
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
        // The closing start code plus one byte follows the fourth unit. Only four units are
        // expected, so these five bytes must not be reported.
        stream.write(new byte[]{0, 0, 0, 1, 0x41}, 0, 5);
        byte[] all = stream.toByteArray();

        // Packet ends fall at 3, 11 (inside the second start code: 00 00 | 00 01), 20, then the rest.
        int[] cuts = {0, 3, 12, 20, all.length};
        byte[][] packets = new byte[cuts.length - 1][];
        for (int i = 0; i + 1 < cuts.length; i++) {
            packets[i] = Arrays.copyOfRange(all, cuts[i], cuts[i + 1]);
        }
        assertUnits(parse(packets), units);
    }

    @Test
    public void staleShortTailsAndShortPacketsGiveTheRightUnits() {
        // A packet ending exactly on a start code after a tail with none: the old tail is not added again.
        assertUnits(parse(new byte[]{0, 0, 0, 1, 7, 7, 7, 7}, new byte[]{7, 8, 8, 0, 0, 0, 1},
                        new byte[]{9, 9, 9, 9, 0, 0, 0, 1}),
                new byte[]{0, 0, 0, 1, 7, 7, 7, 7, 7, 8, 8}, new byte[]{0, 0, 0, 1, 9, 9, 9, 9});
        // A 2-byte tail holding the start of a split start code.
        assertUnits(parse(new byte[]{0, 0, 0, 1, 5, 0}, new byte[]{0, 0, 1, 6, 6}, new byte[]{0, 0, 0, 1}),
                new byte[]{0, 0, 0, 1, 5}, new byte[]{0, 0, 0, 1, 6, 6});
        // A 1-byte packet after a 3-byte tail.
        assertUnits(parse(new byte[]{0, 0, 0, 1, 5, 5, 5, 5}, new byte[]{6}, new byte[]{0, 0, 0, 1}),
                new byte[]{0, 0, 0, 1, 5, 5, 5, 5, 6});
        // A unit longer than the 500000-byte buffer, over two packets.
        byte[] big = new byte[600000];
        Arrays.fill(big, 4, big.length, (byte) 7);
        big[3] = 1;
        // The 600000 bytes arrive as 400000 and 200000 and must still come back as one unit equal
        // to big.
        assertUnits(parse(Arrays.copyOf(big, 400000), Arrays.copyOfRange(big, 400000, big.length),
                new byte[]{0, 0, 0, 1}), big);
    }

    /**
     * The count is checked first, so a missing or extra unit fails before the per-index
     * comparison.
     */
    private static void assertUnits(List<byte[]> received, byte[]... units) {
        assertEquals(units.length, received.size());
        for (int i = 0; i < units.length; i++) {
            assertArrayEquals(units[i], received.get(i));
        }
    }

    private static List<byte[]> parse(byte[]... packets) {
        final List<byte[]> received = new ArrayList<>();
        StreamParser.FrameCallback callback = new StreamParser.FrameCallback() {
            @Override
            public void onFrame(byte[] buffer, int offset, int len) {
                // The callback's bytes are copied out at offset and length.
                received.add(Arrays.copyOfRange(buffer, offset, offset + len));
            }
        };
        StreamParser parser = StreamParser.getInstance("test");
        for (byte[] packet : packets) {
            parser.feed(packet, packet.length, callback);
        }
        // Release runs after all packets, once each parse call is done with its instance.
        parser.release();
        return received;
    }
}
