/*
 * Checks the G711 mu-law codec at the offsets its callers use. One test encodes and decodes all
 * 65536 16-bit samples and bounds each error by half a mu-law step for that sample's size. The
 * other pins the codes for silence and the two extremes, and shows decode writes exactly 2 × len
 * little-endian bytes from the start of its output array.
 */
package com.renriza.im;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class G711Test {

    /** Every 16-bit sample as little-endian PCM, read and written at the offsets the callers pass. */
    @Test
    public void everySampleComesBackWithinHalfAMuLawStep() {
        int n = 65536;
        // The samples start at byte 6, and the codes are written from index 3, so an encoder that
        // ignored its offsets would misread or misplace every sample.
        ByteBuffer pcm = ByteBuffer.allocate(6 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        pcm.position(6);
        for (int s = Short.MIN_VALUE; s <= Short.MAX_VALUE; s++) pcm.putShort((short) s);

        byte[] codes = new byte[3 + n];
        G711.encode(pcm.array(), 6, codes, 3, n, 0);
        byte[] out = new byte[2 * n];
        G711.decode(codes, 3, n, out);
        ByteBuffer decoded = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN);

        for (int s = Short.MIN_VALUE; s <= Short.MAX_VALUE; s++) {
            int back = decoded.getShort();
            int x = Math.max(-32124, Math.min(32124, s)); // the largest mu-law magnitude
            // Half of the mu-law step for this magnitude, found by adding the 0x84 bias. For x =
            // 0, 0 + 132 has highest bit 128, so 128 >> 5 = 4. For x = 32124, 32256 has highest
            // bit 16384, so the half step is 512.
            int halfStep = Integer.highestOneBit(Math.abs(x) + 0x84) >> 5;
            assertTrue(s + " came back as " + back, Math.abs(back - x) <= halfStep);
            // A non-negative product means the decoded value kept the sign or is zero.
            assertTrue(s + " changed sign to " + back, (long) back * s >= 0);
        }
    }

    @Test
    public void silenceAndExtremes() {
        byte[] pcm = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) 0).putShort(Short.MAX_VALUE).putShort(Short.MIN_VALUE).array();
        byte[] codes = new byte[3];
        G711.encode(pcm, 0, codes, 0, 3, 0);
        // Silence encodes to 0xFF, the largest positive sample to 0x80 and the most negative to
        // 0x00.
        assertEquals((byte) 0xFF, codes[0]);
        assertEquals((byte) 0x80, codes[1]);
        assertEquals((byte) 0x00, codes[2]);

        // 160 bytes of silence from the camera, as AudioConnectionManager receives them.
        byte[] frame = new byte[160];
        Arrays.fill(frame, (byte) 0xFF);
        byte[] out = new byte[8192];
        // Filling the output with 1 makes any byte written past 2 × len visible.
        Arrays.fill(out, (byte) 1);
        G711.decode(frame, 0, frame.length, out);
        for (int i = 0; i < 320; i++) assertEquals("byte " + i, 0, out[i]);
        assertEquals("bytes past 2 * len are left alone", 1, out[320]);

        // Decodes codes[1] and codes[2] from input offset 1, and writes them from out[0]. Both
        // extremes come back clamped at ±32124.
        G711.decode(codes, 1, 2, out);
        ByteBuffer loud = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(32124, loud.getShort());
        assertEquals(-32124, loud.getShort());
    }
}
