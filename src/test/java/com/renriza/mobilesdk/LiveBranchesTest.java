package com.renriza.mobilesdk;

import com.renriza.im.G711;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules live view rests on: the camera's status flags and the relay's audio segments. */
@RunWith(RobolectricTestRunner.class)
public class LiveBranchesTest {

    /** What the listener was handed: one entry per segment, its bytes and band flag. */
    private static final class Heard implements AudioConnectionManager.AudioConnectionListener {
        final List<byte[]> chunks = new ArrayList<>();
        final List<Boolean> bands = new ArrayList<>();
        public void onAudioConnected() { }
        public void onAudioConnectFailed() { }
        public void onFirstAudioDataReceived() { }
        public void onAudioDataReceived(short[] pcm, byte[] chunk, int chunkSize, boolean is8k) {
            chunks.add(Arrays.copyOf(chunk, chunkSize));
            bands.add(is8k);
        }
        public void onDataReceiveTimedOut(long timeout) { }
    }

    /** [0x0B][0][srcIdLen BE][alias][dataLen BE][codec][3 reserved][audioLen LE][4-byte header][audio], as the relay sends. */
    private static byte[] segment(int type, int codec, byte[] audio, int audioLenDelta, int dataLenDelta) {
        byte[] alias = "owner:cam1".getBytes(StandardCharsets.UTF_8);
        int dataLen = 4 + 4 + 4 + audio.length;
        ByteBuffer b = ByteBuffer.allocate(2 + 4 + alias.length + 4 + dataLen);
        b.put((byte) type).put((byte) 0).putInt(alias.length).put(alias).putInt(dataLen + dataLenDelta);
        b.put((byte) codec).put(new byte[3]);
        b.order(ByteOrder.LITTLE_ENDIAN).putInt(audio.length + audioLenDelta).put(new byte[4]).put(audio);
        return b.array();
    }

    private static Heard listening(AudioConnectionManager audio) throws ReflectiveOperationException {
        Heard heard = new Heard();
        Field f = AudioConnectionManager.class.getDeclaredField("listener");
        f.setAccessible(true);
        f.set(audio, heard);
        return heard;
    }

    @Test
    public void relayAudioSegmentsParsedOrDropped() throws ReflectiveOperationException {
        byte[] pcm = new byte[640];
        for (int i = 0; i < 320; i++) {
            short v = (short) (6000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        byte[] ulaw = new byte[320];
        G711.encode(pcm, 0, ulaw, 0, 320, 0);
        byte[] decoded = new byte[640];
        G711.decode(ulaw, 0, 320, decoded);

        AudioConnectionManager audio = new AudioConnectionManager();
        Heard heard = listening(audio);

        // G.711 (codec 2): decoded to twice its length
        audio.processServerRelayData(segment(0x0B, 2, ulaw, 0, 0));
        assertEquals(1, heard.chunks.size());
        assertArrayEquals(decoded, heard.chunks.get(0));
        assertTrue(heard.bands.get(0));

        // not an audio segment, a length that disagrees with the packet, an audio length that
        // disagrees with the data, Speex (codec 0): dropped
        audio.processServerRelayData(segment(0x05, 2, ulaw, 0, 0));
        audio.processServerRelayData(segment(0x0B, 2, ulaw, 0, 1));
        audio.processServerRelayData(segment(0x0B, 2, ulaw, 2, 0));
        audio.processServerRelayData(segment(0x0B, 0, ulaw, 0, 0));
        assertEquals(1, heard.chunks.size());

        // raw PCM (codec 1) in 644-byte frames: the 4-byte frame header is skipped, 640 bytes
        // handed on as narrow band
        ByteArrayOutputStream framed = new ByteArrayOutputStream();
        framed.write(new byte[4], 0, 4);
        framed.write(pcm, 0, pcm.length);
        audio.processServerRelayData(segment(0x0B, 1, framed.toByteArray(), 0, 0));
        assertEquals(2, heard.chunks.size());
        assertArrayEquals(pcm, heard.chunks.get(1));
        assertFalse(heard.bands.get(1));
    }

    @Test
    public void statusFlagsSetOnlineUpgradeAndHidden() {
        DeviceInfo d = new DeviceInfo();
        d.setStatus(0);
        assertTrue(d.getStatus().isOnline());
        assertFalse(d.getStatus().isFirmwareUpgradeInProgress());
        assertFalse(d.getStatus().isAfterFirmwareUpdate());
        assertFalse(d.getSettings().getSharing().isHidden());

        d.setStatus(0x1);
        assertFalse(d.getStatus().isOnline());

        d.setStatus(0x80000 | 0x40000);
        assertTrue(d.getStatus().isOnline());
        assertTrue(d.getStatus().isFirmwareUpgradeInProgress());
        assertTrue(d.getSettings().getSharing().isHidden());

        // the upgrade ends; the camera is known to have just been updated until the app resets it
        d.setStatus(0);
        assertFalse(d.getStatus().isFirmwareUpgradeInProgress());
        assertTrue(d.getStatus().isAfterFirmwareUpdate());
        assertFalse(d.getSettings().getSharing().isHidden());
    }
}
