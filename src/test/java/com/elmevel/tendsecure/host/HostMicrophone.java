package com.elmevel.tendsecure.host;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The phone's microphone for AudioRecord under Robolectric: a steady 440 Hz tone as 16-bit
 * little-endian mono PCM at the recorder's sample rate, handed out no faster than real time (a
 * blocking read waits until the asked-for samples would have been spoken). Robolectric's own
 * source answers every read at once with silence. Install per test with {@link #install()}; the
 * shadow drops it again between tests.
 */
public class HostMicrophone implements ShadowAudioRecord.AudioRecordSource {

    private static final double TONE_HZ = 440;

    private final int sampleRate;
    private long samples;
    private long startNanos = -1;

    public HostMicrophone(int sampleRate) {
        this.sampleRate = sampleRate > 0 ? sampleRate : 8000;
    }

    public static void install() {
        ShadowAudioRecord.setSourceProvider((AudioRecord record) -> new HostMicrophone(record.getSampleRate()));
    }

    @Override
    public synchronized int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        int count = sizeInBytes / 2;
        if (isBlocking) {
            waitFor(count);
        }
        for (int i = 0; i < count; i++) {
            short s = sample();
            audioData[offsetInBytes + 2 * i] = (byte) s;
            audioData[offsetInBytes + 2 * i + 1] = (byte) (s >> 8);
        }
        return count * 2;
    }

    private short sample() {
        double t = (double) samples++ / sampleRate;
        return (short) (8000 * Math.sin(2 * Math.PI * TONE_HZ * t));
    }

    /** Sleeps until the clock reaches the end of the next {@code count} samples. */
    private void waitFor(int count) {
        if (startNanos < 0) {
            startNanos = System.nanoTime();
        }
        long due = startNanos + (samples + count) * 1_000_000_000L / sampleRate;
        long wait = due - System.nanoTime();
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
