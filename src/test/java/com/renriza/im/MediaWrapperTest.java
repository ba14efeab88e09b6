/*
 * Checks MediaWrapper's frame colour converters, VideoRecorder's MP4 output and MediaWrapper's
 * audio resampler. The converter test compares NV12 made directly from ARGB with NV12 made through
 * I420, then decodes it back to a Bitmap. The recorder test splits a bundled H.264 resource into
 * access units with accessUnits, feeds one unit per writeH264Video call, and walks the resulting
 * file's boxes with u32 and indexOf.
 */
package com.renriza.im;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import com.renriza.mobilesdk.VideoRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MediaWrapperTest {

    @Test
    public void convertersKeepTheColoursOfAFrame() {
        int w = 4, h = 2;
        // The colours come in two-pixel columns, so each 2×2 block that shares one chroma sample
        // has a single colour and subsampling loses nothing.
        int[] argb = {Color.RED, Color.RED, Color.GREEN, Color.GREEN, Color.RED, Color.RED, Color.GREEN, Color.GREEN};
        // 4 × 2 × 3 / 2 = 12 bytes: 8 luma bytes and 4 interleaved chroma bytes for the two 2×2
        // blocks.
        byte[] nv12 = new byte[w * h * 3 / 2];
        assertTrue(MediaWrapper.convertArgbToNv12(w, h, argb, nv12));

        byte[] i420 = new byte[nv12.length];
        byte[] nv12ViaI420 = new byte[nv12.length];
        assertTrue(MediaWrapper.convertArgbToI420(w, h, argb, i420));
        assertTrue(MediaWrapper.convertI420ToNv12(w, h, i420, nv12ViaI420));
        assertArrayEquals(nv12, nv12ViaI420);

        Bitmap bitmap = MediaWrapper.convertNv12ToBitmap(w, h, nv12);
        for (int i = 0; i < argb.length; i++) {
            int got = bitmap.getPixel(i % w, i / w);
            // Each channel may differ by up to 3 to allow for rounding in the YUV round trip.
            assertTrue(Math.abs(Color.red(got) - Color.red(argb[i])) <= 3);
            assertTrue(Math.abs(Color.green(got) - Color.green(argb[i])) <= 3);
            assertTrue(Math.abs(Color.blue(got) - Color.blue(argb[i])) <= 3);
        }
    }

    @Test
    public void recorderWritesAnMp4WithOneSamplePerFrame() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String[] written = new String[1];
        // The callback stores the path of the finished file, which is null until the recorder
        // reports it.
        VideoRecorder recorder = new VideoRecorder(path -> written[0] = path, 64, 48);
        assertTrue(recorder.start("MediaWrapperTest"));
        // One writeH264Video call is made for each access unit.
        for (byte[] frame : accessUnits(read("/media/three.h264"))) {
            assertTrue(recorder.writeH264Video(frame, 0, frame.length));
        }
        recorder.stop();

        assertNotNull(written[0]);
        byte[] mp4 = Files.readAllBytes(Paths.get(written[0]));
        List<String> top = new ArrayList<>();
        // Each top-level box header gives its size and type, and a size of 1 means a 64-bit size
        // at bytes 8 to 15.
        for (int at = 0; at < mp4.length; ) {
            long size = u32(mp4, at);
            top.add(new String(mp4, at + 4, 4, "US-ASCII"));
            at += size == 1 ? (int) ((u32(mp4, at + 8) << 32) | u32(mp4, at + 12)) : (int) size;
        }
        assertTrue(top.toString(), top.containsAll(List.of("ftyp", "moov", "mdat")));
        int stsz = indexOf(mp4, "stsz");
        // indexOf returns the box start, so the sample count is 16 bytes in: 4 for size, 4 for
        // type, 4 for version and flags, and 4 for sample size. The expected count of 3 is one
        // sample per written frame.
        assertEquals(3, u32(mp4, stsz + 16));
        assertTrue(indexOf(mp4, "avcC") > 0);
    }

    @Test
    public void resamplerChangesTheSampleCountByTheRateRatio() {
        MediaWrapper resampler = new MediaWrapper(MediaWrapper.MEDIA_WRAPPER_TYPE_RESAMPLER);
        // Sets up conversion from 8000 Hz to 16000 Hz.
        assertTrue(resampler.InitResampler(8000, 16000));
        byte[] in = new byte[1600];
        byte[] out = new byte[4000];
        int total = 0;
        for (int i = 0; i < 10; i++) {
            total += resampler.resample(in, 0, in.length, out, 0, out.length, 0);
        }
        resampler.Destroy();
        // Ten calls of 1600 bytes should give about 32000 bytes out. The ratio check of 2.0 ± 0.02
        // accepts totals from 31680 to 32320.
        assertEquals(2.0, total / (10.0 * in.length), 0.02);
    }

    /**
     * Cuts an Annex B stream at start codes and gathers NAL units until a slice (type 1 or type 5)
     * closes an access unit. Parameter sets therefore travel with the frame that follows them, and
     * NAL units after the last slice are dropped.
     */
    private static List<byte[]> accessUnits(byte[] annexB) {
        List<Integer> starts = new ArrayList<>();
        for (int i = 0; i + 3 < annexB.length; i++) {
            if (annexB[i] == 0 && annexB[i + 1] == 0 && annexB[i + 2] == 1) {
                // A zero before 00 00 01 makes it a 4-byte start code, so the unit starts one byte
                // earlier.
                starts.add(i > 0 && annexB[i - 1] == 0 ? i - 1 : i);
            }
        }
        starts.add(annexB.length);
        List<byte[]> units = new ArrayList<>();
        ByteArrayOutputStream unit = new ByteArrayOutputStream();
        for (int n = 0; n + 1 < starts.size(); n++) {
            int from = starts.get(n);
            unit.write(annexB, from, starts.get(n + 1) - from);
            // The NAL header follows the start code, at +3 for 00 00 01 and at +4 for 00 00 00 01.
            // Its low 5 bits give the type.
            int type = annexB[from + (annexB[from + 2] == 1 ? 3 : 4)] & 0x1f;
            if (type == 1 || type == 5) {
                units.add(unit.toByteArray());
                unit.reset();
            }
        }
        return units;
    }

    private static byte[] read(String resource) throws Exception {
        try (InputStream in = MediaWrapperTest.class.getResourceAsStream(resource)) {
            return in.readAllBytes();
        }
    }

    private static long u32(byte[] b, int at) {
        return ((b[at] & 0xffL) << 24) | ((b[at + 1] & 0xff) << 16) | ((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff);
    }

    /**
     * Searches from index 4 for the four-character type and returns the offset 4 bytes before it,
     * where that box's size field starts. It returns -1 when the type is absent.
     */
    private static int indexOf(byte[] b, String type) {
        byte[] t = type.getBytes();
        for (int i = 4; i + 4 <= b.length; i++) {
            if (b[i] == t[0] && b[i + 1] == t[1] && b[i + 2] == t[2] && b[i + 3] == t[3]) {
                return i - 4;
            }
        }
        return -1;
    }
}
