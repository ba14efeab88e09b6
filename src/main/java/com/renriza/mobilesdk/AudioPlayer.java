/*
 * Plays 16-bit mono PCM at 8 or 16 kHz through an Android AudioTrack in stream mode. write creates
 * and starts the track on its first call and appends incoming bytes to a MutableByteBuffer. The
 * track then calls onPeriodicNotification every 320 frames. Each call moves one 640-byte chunk,
 * the size of 320 two-byte frames, from that buffer into the track, or writes silence when the
 * buffer is empty or still prefilling. stop releases the track, and the next write starts a new
 * one.
 */
package com.renriza.mobilesdk;

public class AudioPlayer implements android.media.AudioTrack.OnPlaybackPositionUpdateListener
{
    private final int notificationPeriod = 320; // in frames
    private final int chunkSize = 640; // in bytes
    private final int minBufferBytes = 3200; // in bytes
    /**
     * After the buffer runs dry, silence plays until write has queued at least this many bytes,
     * three 640-byte chunks.
     */
    private final int prefillThreshold = 1920; // in bytes
    private boolean eightKHz = true;
    private int sampleRate = 8000;
    private MutableByteBuffer pcmBuffer = null;
    android.media.AudioTrack audioTrack = null;
    byte[] chunk = new byte[chunkSize];
    private boolean playing = false;
    private boolean prefilling = false;

    public AudioPlayer(boolean eightKHz) {
        this.eightKHz = eightKHz;
        if (eightKHz)
            sampleRate = 8000;
        else
            sampleRate = 16000;
        pcmBuffer = new MutableByteBuffer();
    }

    public boolean is8K() {
        return eightKHz;
    }

    private boolean startTrack () {
        int bufferSize = android.media.AudioTrack.getMinBufferSize(sampleRate, android.media.AudioFormat.CHANNEL_OUT_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT);

        LogUtils.println("------ AudioPlayer, sampleRate=" + sampleRate + ", minBufferSize=" + bufferSize);

        // Keeps the track buffer at 3200 bytes or more, which is 200 ms at 8 kHz or 100 ms at 16
        // kHz.
        if(bufferSize < minBufferBytes) {
            LogUtils.println("------ AudioPlayer, change buffer size from " + bufferSize + " to " + minBufferBytes);
            bufferSize = minBufferBytes;
        }
        try {
            audioTrack = new android.media.AudioTrack (
                    android.media.AudioManager.STREAM_MUSIC, // int streamType, 
                    sampleRate,                         // int sampleRateInHz, 
                    android.media.AudioFormat.CHANNEL_OUT_MONO,   // int channelConfig, 
                    android.media.AudioFormat.ENCODING_PCM_16BIT, // int audioFormat, 
                    bufferSize,                    // int bufferSizeInBytes, 
                    android.media.AudioTrack.MODE_STREAM        // int mode, 
                    );
            audioTrack.setPlaybackPositionUpdateListener(this);
            audioTrack.setPositionNotificationPeriod(notificationPeriod);
            // Queues 3200 bytes of silence before play, so playback, and with it the periodic
            // notifications that pull real data, can begin.
            byte [] dummySamples = new byte[minBufferBytes];
            audioTrack.write(dummySamples, 0, dummySamples.length);
            LogUtils.println("start audioPlayer");

            audioTrack.play();
            return true;
        } catch (Exception e) {
                e.printStackTrace();
                // Any failure while creating the track returns false, and the next write tries
                // again.
                return false;
        }
        
    }
    
    public void stop() {
    	LogUtils.println("----AudioPlayer stop");
        if (!playing || null == audioTrack)
            return;
        playing = false;
        try {
            audioTrack.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        audioTrack.release();
        audioTrack = null;
    }

    /**
     * The chunk parameter shadows the chunk field, so the field used for playback is untouched
     * here. Data is dropped when the track cannot start.
     */
    public void write(short[] pcm, byte[] chunk, int chunkLength) {
    	if (!playing)
    		playing = startTrack();

    	if (playing) {
    		if (null != chunk && chunkLength > 0){
    			pcmBuffer.write(chunk, 0, chunkLength);
    			if (prefilling && pcmBuffer.getDataLen() >= prefillThreshold)
    				prefilling = false;
    		}
    	}
    }

    @Override
    public void onMarkerReached(android.media.AudioTrack track) {
        LogUtils.println("onMarkerReached" + " time:" + System.currentTimeMillis());
    }

    @Override
    public void onPeriodicNotification(android.media.AudioTrack track) {
        if (!playing || null == track)
            return;
        boolean noData = false;

        // While prefilling, or when the read returns nothing, a zeroed chunk is written and
        // prefilling begins, so the track plays silence instead of running dry.
        if(prefilling)
            noData = true;
        else {
            // Always write a uniform chunk size to the track.
            if(0 >= pcmBuffer.read(chunk, 0,  chunkSize, true)) {
                noData = true;
                prefilling = true;
                LogUtils.println("No enough data in AudioPlayer buffer, will start to prefill");
            }
        }
        if(noData)
            System.arraycopy(new byte[chunkSize], 0, chunk, 0, chunkSize); // Silence

        // Always writes the full 640 bytes; a short or failed write is only logged.
        int ret = track.write(chunk, 0, chunkSize);
        if(ret == android.media.AudioTrack. ERROR_INVALID_OPERATION)
            LogUtils.println(" AudioTrack.ERROR_INVALID_OPER");
        else if(ret == android.media.AudioTrack. ERROR_BAD_VALUE)
            LogUtils.println(" AudioTrack.ERROR_BAD_VALUE");
        else if(ret != chunkSize)
            LogUtils.println(" AudioTrack.Others");
    }
}
