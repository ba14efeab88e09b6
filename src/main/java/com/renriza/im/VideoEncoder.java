/*
 * Encodes raw frames into H.264 with an asynchronous MediaCodec and passes encoded frames to a
 * VideoEncoderListener. encode() only appends a frame to pendingFrames; on the codec's callback
 * thread each input buffer takes one frame, converted to NV12 if it is ARGB, written into the
 * input image and stamped with a time relative to the first input. On output the codec config
 * buffer is kept and prepended to each key frame, and other frames go out unchanged. start()
 * creates and starts the codec, and stop() stops and releases it.
 */
package com.renriza.im;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.renriza.mobilesdk.DecodedVideoFrameData;
import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.SdkConfig;
import com.renriza.mobilesdk.VideoColorSpace;
import com.renriza.mobilesdk.VideoFrameData;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Vector;

public class VideoEncoder {
    public static final String TAG = VideoEncoder.class.getSimpleName();

    /**
     * The only encoder type startEncoder handles.
     */
    public static final int ENCODER_TYPE_H264 = 1;

    /**
     * Called on the codec's callback thread with each encoded frame.
     */
    private VideoEncoderListener listener;

    /**
     * Set by start(), cleared by stop() or by a codec error reported to EncoderCallback.
     */
    private boolean running;

    private MediaCodec codec;

    /**
     * Latest codec-config output; null until the first one arrives, and encoded frames produced
     * before that are not delivered.
     */
    private byte[] configData;

    private int width;
    private int height;

    /**
     * Microsecond time of the first queued input; 0 means not yet set.
     */
    private long firstTimestamp;

    /**
     * Frames waiting for an input buffer; filled by encode() on the caller's thread and drained on
     * the callback thread.
     */
    private Vector<DecodedVideoFrameData> pendingFrames = new Vector<>();

    private class EncoderCallback extends MediaCodec.Callback {
        @Override
        public void onInputBufferAvailable(MediaCodec mediaCodec, int inputBufferIndex) {
            // The buffer is queued back even when no frame is waiting or filling fails, with
            // length 0, handing it to the codec again.
            int dataLength = 0;
            if (pendingFrames.size() > 0) {
                try {
                    DecodedVideoFrameData decodedVideoFrameData = pendingFrames.remove(0);
                    Image inputImg = mediaCodec.getInputImage(inputBufferIndex);
                    dataLength = fillImage(inputImg, decodedVideoFrameData);
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // With nothing to encode the callback thread pauses 5 ms before returning the
                    // empty buffer.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Example: a first call at 1,000,000 microseconds stores that time and uses 0; a call
            // at 1,040,000 gets 40,000.
            long timeUsec = System.nanoTime() / 1000;
            long presentationTimeUs = 0;
            if (firstTimestamp != 0) {
                presentationTimeUs = timeUsec - firstTimestamp;
            } else {
                firstTimestamp = timeUsec;
            }

            try {
                mediaCodec.queueInputBuffer(inputBufferIndex, 0, dataLength, presentationTimeUs, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec mediaCodec, int outPutBufferIdx, MediaCodec.BufferInfo bufferInfo) {
            VideoFrameData videoFrameData = null;

            try {
                ByteBuffer outBuffer = mediaCodec.getOutputBuffer(outPutBufferIdx);
                byte[] outData = null;
                outBuffer.position(bufferInfo.offset);
                boolean isKeyFrame = false;

                if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                    // Keep the codec config data to prepend it to the next key frame
                    configData = new byte[bufferInfo.size];
                    outBuffer.get(configData);
                } else if (configData != null) {
                    // For 30 config bytes and a 5000-byte key frame the output is 5030 bytes,
                    // config first.
                    if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
                        isKeyFrame = true;
                        outData = new byte[configData.length + bufferInfo.size];
                        System.arraycopy(configData, 0, outData, 0, configData.length);
                        outBuffer.get(outData, configData.length, bufferInfo.size);
                    } else {
                        outData = new byte[bufferInfo.size];
                        outBuffer.get(outData);
                    }
                }

                if (outData != null) {
                    // Sequence number is 0 on every encoded frame.
                    videoFrameData = new VideoFrameData(outData, 0, outData.length, Device.Codec.H264.getValue(),
                            width, height, 0, isKeyFrame);
                }

                // The data was copied into outData, so the buffer is released before the listener
                // runs.
                mediaCodec.releaseOutputBuffer(outPutBufferIdx, false);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (videoFrameData != null) {
                listener.encodedVideoData(videoFrameData);
            }
        }

        @Override
        public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
            LogUtils.println(TAG, "VideoEncodeCallBack.onError, e=" + e.getMessage());
            // With running false, the next start() releases this codec and builds a new one.
            running = false;
        }

        @Override
        public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {
            LogUtils.println(TAG, "VideoEncodeCallBack.onOutputFormatChanged, format=" + mediaFormat);
        }
    }

    public VideoEncoder(VideoEncoderListener listener) {
        if (SdkConfig.getAppContext() == null) {
            return;
        }

        this.listener = listener;
        running = false;
    }

    /**
     * Only acts when not running: any earlier codec is released, then a new one is created. A
     * RuntimeException from startEncoder propagates and leaves running false.
     */
    public boolean start(int width, int height) {
        if (!running) {
            releaseCodec();
            running = startEncoder(ENCODER_TYPE_H264, width, height);
        }
        return running;
    }

    public void stop() {
        running = false;
        releaseCodec();
    }

    /**
     * Errors from stop() are logged; release() runs in finally, so the field is cleared either
     * way.
     */
    private void releaseCodec() {
        if (codec != null) {
            try {
                codec.stop();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                codec.release();
                codec = null;
            }
        }
    }

    /**
     * Configures 512 kbit/s, 25 fps, a key frame every second and flexible YUV 4:2:0 input, then
     * starts the codec with EncoderCallback attached. An IOException from creating the encoder
     * returns false; runtime errors release the codec and are rethrown.
     */
    private boolean startEncoder(int encoderType, int width, int height) {
        this.width = width;
        this.height = height;

        if (encoderType == ENCODER_TYPE_H264) {
            try {
                codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);

                MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 512000);
                mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
                mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

                codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

                codec.setCallback(new EncoderCallback());
                codec.start();

                return true;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                releaseCodec();
                throw e;
            }
        }

        return false;
    }

    public void encode(DecodedVideoFrameData data) {
        // Not checked against running; frames wait until the callback takes them.
        pendingFrames.add(data);
    }

    /**
     * ARGB input is converted with MediaWrapper into a new width*height*3/2 array, 460800 bytes at
     * 640x480, while YUV input is returned unconverted whatever outColorSpace asks for. Layouts
     * other than NV12 or I420, or a failed conversion, give null.
     */
    private byte[] getYuvData(DecodedVideoFrameData data, VideoColorSpace outColorSpace) {
        if (outColorSpace != VideoColorSpace.NV12 && outColorSpace != VideoColorSpace.I420) {
            LogUtils.println(TAG, "getYuvFromDecodedVideoFrameData: Unsupported outColorSpace=" + outColorSpace.getValue());
            return null;
        }

        int width = data.getWidth();
        int height = data.getHeight();
        boolean isYuv = data.isYuv();

        byte[] yuvData = null;
        boolean convertResult = true;
        if (!isYuv) {
            int[] argbData = data.getArgbVideoFrameData();
            yuvData = new byte[(width * height * 3) >> 1];
            if (outColorSpace == VideoColorSpace.NV12) {
                convertResult = MediaWrapper.convertArgbToNv12(width, height, argbData, yuvData);
            } else if (outColorSpace == VideoColorSpace.I420) {
                convertResult = MediaWrapper.convertArgbToI420(width, height, argbData, yuvData);
            } else {
                convertResult = false;
            }
        } else {
            yuvData = data.getYuvVideoFrameData();
        }

        return yuvData != null && convertResult ? yuvData : null;
    }

    /**
     * Returns the byte count to queue: 1.5 times width times height once the data is written, or 0
     * when the image is not YUV_420_888 or no data was produced. Y rows are written at the plane's
     * row stride, and each NV12 U,V pair is split into the U and V planes at their own row and
     * pixel strides.
     */
    private int fillImage(Image image, DecodedVideoFrameData data) {
        int dataLength = 0;

        try {
            Image.Plane[] planes = image.getPlanes();
            Image.Plane yPlane = planes[0];
            Image.Plane uPlane = planes[1];
            Image.Plane vPlane = planes[2];

            ByteBuffer yDstBuffer = yPlane.getBuffer();
            ByteBuffer uDstBuffer = uPlane.getBuffer();
            ByteBuffer vDstBuffer = vPlane.getBuffer();

            byte[] dstData = null;
            int dstFormat = image.getFormat();
            if (dstFormat == ImageFormat.YUV_420_888) {
                dstData = getYuvData(data, VideoColorSpace.NV12);
            }

            if (dstData != null) {
                int lumaSize = data.getWidth() * data.getHeight();

                int w = data.getWidth();
                int h = data.getHeight();
                int yRowStride = yPlane.getRowStride();
                for (int row = 0; row < h; row++) {
                    // Each row starts at row times the plane's row stride, so padding bytes are
                    // left untouched.
                    yDstBuffer.position(row * yRowStride);
                    yDstBuffer.put(dstData, row * w, w);
                }
                // The interleaved UV bytes from lumaSize are written one sample at a time into
                // the U and V planes, following each plane's row and pixel stride.
                int uvRowStride = uPlane.getRowStride();
                int uvPixelStride = uPlane.getPixelStride();
                for (int row = 0; row < h / 2; row++) {
                    for (int col = 0; col < w / 2; col++) {
                        // At 640x480 with row stride 640 and pixel stride 2, row 1 col 2 reads U
                        // at 307200+640+4 = 307844 and V at 307845, writing both at offset 644;
                        // absolute put leaves the buffer positions unchanged.
                        int src = lumaSize + row * w + col * 2;
                        int dst = row * uvRowStride + col * uvPixelStride;
                        uDstBuffer.put(dst, dstData[src]);
                        vDstBuffer.put(dst, dstData[src + 1]);
                    }
                }

                dataLength = dstData.length;
            }

            image.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dataLength;
    }
}
