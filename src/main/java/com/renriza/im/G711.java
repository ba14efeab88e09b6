package com.renriza.im;

/**
 * G.711 mu-law codec for 8 kHz mono audio: one code byte per 16-bit little-endian PCM sample.
 * Digital silence encodes to 0xFF.
 */
public class G711 {
    private static final int BIAS = 0x84;
    private static final int CLIP = 32635;

    /**
     * Encodes samples PCM samples read from pcm[inOff] into samples code bytes at out[outOff].
     * Only mu-law is produced, whatever mode holds.
     */
    public static void encode(byte[] pcm, int inOff, byte[] out, int outOff, int samples, int mode) {
        for (int i = 0; i < samples; i++) {
            int p = inOff + 2 * i;
            int sample = (short) ((pcm[p] & 0xff) | (pcm[p + 1] << 8));
            out[outOff + i] = linearToUlaw(sample);
        }
    }

    /**
     * Decodes len code bytes from in[off] into 2 * len bytes of PCM at the start of pcm.
     */
    public static void decode(byte[] in, int off, int len, byte[] pcm) {
        for (int i = 0; i < len; i++) {
            int sample = ulawToLinear(in[off + i]);
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
    }

    private static byte linearToUlaw(int sample) {
        int sign = 0;
        if (sample < 0) {
            sign = 0x80;
            sample = -sample;
        }
        if (sample > CLIP) {
            sample = CLIP;
        }
        sample += BIAS;

        int exponent = 7;
        for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        int mantissa = (sample >> (exponent + 3)) & 0x0f;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }

    private static int ulawToLinear(byte code) {
        int u = ~code & 0xff;
        int exponent = (u >> 4) & 0x07;
        int mantissa = u & 0x0f;
        int sample = (((mantissa << 3) + BIAS) << exponent) - BIAS;
        return (u & 0x80) != 0 ? -sample : sample;
    }
}
