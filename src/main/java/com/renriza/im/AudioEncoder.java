/*
 * Encodes raw PCM audio into AAC with an asynchronous MediaCodec and hands each encoded frame to
 * an AudioEncoderListener. Callers push PCM through encode into a growable ring buffer; the
 * codec's input callback pulls it out in fixed 2048-byte chunks, and its output callback copies
 * finished frames out for the listener. start creates and starts the codec and stop releases it,
 * while PCM can be queued at any time because the ring buffer locks each access.
 */
package com.renriza.im;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.SdkConfig;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioEncoder {
    public static final String TAG = AudioEncoder.class.getSimpleName();
    public static final int ENCODER_TYPE_AAC = 1;

    /**
     * Starts at 640 KiB and grows on demand, so encode keeps all data even while the codec is
     * stopped.
     */
    private CircleByteBuffer pcmBuffer = new CircleByteBuffer(1024*640);
    /**
     * Every chunk fed to the codec is exactly this many bytes.
     */
    private byte[] readChunk = new byte[2048];
    private boolean running;
    private MediaCodec codec;
    /**
     * Set from the codec-config output buffer; until it arrives, encoded frames are discarded.
     */
    private byte[] codecConfig;
    private AudioEncoderListener listener;

    public AudioEncoder(AudioEncoderListener listener) {
        // Without an application context the listener is never stored.
        if(SdkConfig.getAppContext() == null)
            return;
        this.listener = listener;
        running = false;
    }

    public boolean start(int samplingRate, int channels){
        // Calling start while already running keeps the existing codec and returns true.
        if(!running)
            running = startEncoder(ENCODER_TYPE_AAC, samplingRate, channels);
        return running;
    }

    public void stop(){
        running = false;
        releaseCodec();
    }

    private void releaseCodec(){
        if(codec != null)
            try {
                // A failing stop is only logged; release and clearing the field happen in finally
                // either way.
                codec.stop();
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                codec.release();
                codec = null;
            }
    }

    private boolean startEncoder(int encoderType, int samplingRate, int channels){
        if (ENCODER_TYPE_AAC == encoderType){
            try {
                codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
                MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", samplingRate, channels);
                format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                // Scales 128 kbps by channel count and by the rate relative to 44100 Hz: 44100 Hz
                // stereo gives 256000 and 16000 Hz mono gives 46439. The long cast keeps
                // samplingRate times 128000 from overflowing int, as it would at 48000.
                format.setInteger(MediaFormat.KEY_BIT_RATE, (int)((long)samplingRate * 128000 * channels / 44100)); //128Kbps at 44.1kHz mono
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                codec.setCallback(new AudioEncodeCallback());
                codec.start();
                return true;
            } catch (IOException e) {
                // An IOException from creating the codec falls through to return false.
                e.printStackTrace();
            } catch (RuntimeException e) {
                // Other failures release the half-built codec and rethrow, so start propagates the
                // exception and running stays false.
                releaseCodec();
                throw e;
            }
        }
        return false;
    }

    public void encode(byte[] data){
        encode(data, 0, data.length);
    }

    public void encode(byte[] data, int offset, int length){
        pcmBuffer.put(data, offset, length);
    }

    private class AudioEncodeCallback extends MediaCodec.Callback{
        @Override
        public void onInputBufferAvailable(MediaCodec codec, int inputBufferId) {
            int size = 0;
            // Only a full 2048-byte chunk is taken; with less PCM buffered nothing is removed.
            if(pcmBuffer.getAll(readChunk)){
                try {
                    ByteBuffer inputBuffer = codec.getInputBuffer(inputBufferId);
                    inputBuffer.put(readChunk);
                    size = readChunk.length;
                }catch (Exception ex){
                    ex.printStackTrace();
                    size = 0;
                }
            }else{
                try {
                    // Waits 5 ms on the codec callback thread before handing the buffer back
                    // empty.
                    Thread.sleep(5); //pending
                }catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            try {
                // The buffer is queued in every case, with size 0 when no chunk was copied, so the
                // codec gets it back and calls again; presentation time and flags stay 0.
                codec.queueInputBuffer(inputBufferId, 0, size, 0, 0);
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int outputBufferId, MediaCodec.BufferInfo info) {
            byte[] data = null;
            try {
                ByteBuffer outputBuffer = codec.getOutputBuffer(outputBufferId);
                outputBuffer.position(info.offset);

                // A buffer whose flags equal the codec-config flag is kept as codecConfig and not
                // passed to the listener.
                if(info.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG){
                    codecConfig = new byte[info.size];
                    outputBuffer.get(codecConfig);
                }else{
                    if(codecConfig != null){
                        data = new byte[info.size];
                        outputBuffer.get(data);
                    }
                }

                // The frame was copied out first, so the codec buffer can be released before the
                // listener runs.
                codec.releaseOutputBuffer(outputBufferId, false);
            }catch (Exception e){
                e.printStackTrace();
            }

            // The listener is called outside the try, after the buffer is back with the codec.
            if(data != null)
                listener.encodedAudioData(data, ENCODER_TYPE_AAC);
        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            LogUtils.println(TAG, "AudioEncodeCallBack.onError, e="+e.getMessage());
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            LogUtils.println(TAG, "AudioEncodeCallBack.onOutputFormatChanged, format="+format);
        }
    }

}
