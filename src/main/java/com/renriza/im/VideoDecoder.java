/*
 * Decodes H.264 and MPEG-4 frames with an Android MediaCodec on its own thread, and decodes MJPEG
 * frames with BitmapFactory on the caller's thread, handing results to a VideoDecoderListener.
 * decode() filters frames by key-frame state and sequence number, appends accepted ones to
 * pendingFrames and notifies lock. decodeLoop waits on lock, feeds one frame per pass into the
 * codec and takes one output, which getDataFromImage copies into an NV12 byte array. start() must
 * succeed before decode() accepts anything, and stop() clears running, wakes and joins the thread,
 * then stops and releases the codec.
 */
package com.renriza.im;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import com.renriza.mobilesdk.DecodedVideoFrameData;
import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.SdkConfig;
import com.renriza.mobilesdk.VideoColorSpace;
import com.renriza.mobilesdk.VideoFrameData;

import java.nio.ByteBuffer;
import java.util.Vector;

public class VideoDecoder {
    public static final String TAG = VideoDecoder.class.getSimpleName();

    /**
     * Frames accepted by decode() and waiting for the decode thread; Vector gives synchronized add
     * and remove across the two threads, and configureCodec clears it for each new codec.
     */
    private Vector<VideoFrameData> pendingFrames = new Vector<>();

    /**
     * Stays null if the constructor returns early without an app context, which makes decode()
     * ignore every frame.
     */
    private VideoDecoderListener listener = null;

    private MediaCodec codec;

    /**
     * Set from the videoFormat passed to start() and stamped on every frame produced by
     * getDataFromImage.
     */
    private int codecType = Device.Codec.UNKNOWN.getValue();

    /**
     * Configured size; getDataFromImage copies exactly width by height pixels and drops any row
     * padding the codec adds.
     */
    private int width;
    private int height;

    /**
     * Shared by the caller and the decode thread: set when configureCodec starts the thread or
     * when start() succeeds for MJPEG, cleared by releaseCodec, and decodeLoop exits once it reads
     * false.
     */
    private boolean running = false;

    /**
     * Set when a codec is configured and after a sequence gap; while set, decode() drops every
     * frame whose isKeyFrame() is false.
     */
    private boolean waitingForKeyFrame;

    /**
     * Sequence number of the last queued frame; the next frame is expected to carry this plus one.
     */
    private long lastSeqNumber = 0;

    /**
     * Sizes for 4:2:0 data: lumaSize is width*height, chromaSize is half of that, and frameSize is
     * their sum, so 640x480 gives 307200, 153600 and 460800 bytes.
     */
    private int frameSize;
    private int lumaSize;
    private int chromaSize;

    /**
     * Monitor used only for wait and notify between decode() or releaseCodec() and decodeLoop.
     */
    private final Object lock = new Object();

    /**
     * Taken from the codec's output format, or from width and height when those keys are absent.
     */
    private int stride;
    private int sliceHeight;

    private Runnable decodeTask = () -> decodeLoop();

    /**
     * Non-null from the moment configureCodec starts the thread until releaseCodec has joined it.
     */
    private Thread decodeThread = null;

    public static int getH264StartCodeLength(byte[] data) {
        return getH264StartCodeLength(data, 0, data.length);
    }

    /**
     * Returns 3 for a 00 00 01 prefix at offset, 4 for 00 00 00 01, else 0; bytes 00 00 00 01 67
     * give 4. Fewer than 3 bytes give 0, and the 4-byte form is only tested when len is at least
     * 4.
     */
    public static int getH264StartCodeLength(byte[] data, int offset, int len) {
        // H264 raw data is separated with start codes 00 00 01 or 00 00 00 01
        if (len < 3) {
            return 0;
        }

        // return length if has 0001 or 000001 in the front of array
        if (data[offset] == 0x00 && data[offset + 1] == 0x00) {
            if (data[offset + 2] == 0x01) {
                return 3;
            } else if (data[offset + 2] == 0x00 && len >= 4) {
                if (data[offset + 3] == 0x01) {
                    return 4;
                }
            }
        }

        return 0;
    }

    /**
     * Requires a start code at offset, else returns -1, then scans the range offset to offset+len
     * for the next start code and returns its absolute index, or 0 if none follows. For 00 00 01
     * 65 AA 00 00 01 41 with offset 0 and len 9, the scan starts at index 4 and returns 5.
     */
    public static int getH264NextStartCodeOffset(byte[] data, int offset, int len) {
        int startCodeLen = getH264StartCodeLength(data, offset, len);
        if (startCodeLen == 0) {
            return -1;
        } else {
            // The scan begins one byte past the NAL header that follows the first start code.
            int idx = offset + startCodeLen + 1;
            while (idx < offset + len) {
                int curStartCodeLen = getH264StartCodeLength(data, idx, offset + len - idx);
                if (curStartCodeLen != 0) {
                    return idx;
                } else {
                    idx++;
                }
            }
        }

        return 0;
    }

    /**
     * Decides on the first coded slice found: the NAL type, the low five bits of the header, is 5
     * for an IDR slice (true) or 1 for a non-IDR slice (false), and other types such as parameter
     * sets keep the scan going. For 00 00 00 01 67 ... 00 00 00 01 65, type 7 is passed over and
     * type 5 returns true. No slice found returns false.
     */
    public static boolean IsH264KeyFrame(byte[] buf) {
        int type = 0;

        for (int idx = 0; idx < buf.length - 3; idx++) {
            // The 3-byte form is tested first; at a 4-byte code the third byte is 00, so that case
            // falls to the second branch.
            if (buf[idx] == 0x00 && buf[idx + 1] == 0x00 && buf[idx + 2] == 0x01) {
                type = buf[idx + 3] & 0x1F;
                // Skip the start code and the NAL header
                idx += 3;
            } else if (buf[idx] == 0x00 && buf[idx + 1] == 0x00 && buf[idx + 2] == 0x00
                    && buf[idx + 3] == 0x01) {
                type = buf[idx + 4] & 0x1F;
                // Skip the start code and the NAL header
                idx += 4;
            }

            // 5: I frame; 1: P frame
            if (type == 5) {
                return true;
            } else if (type == 1) {
                return false;
            }
        }

        return false;
    }

    /**
     * Looks for the MPEG-4 VOP start code 00 00 01 B6 and reads the top two bits of the next byte
     * as the VOP coding type: 0, an I-VOP, returns true and any other value false. A buffer
     * without a VOP header returns false.
     */
    public static boolean IsMpeg4KeyFrame(byte[] buf) {
        for (int idx = 0; idx < buf.length - 3; idx++) {
            if (buf[idx] == 0x00 && buf[idx + 1] == 0x00 && buf[idx + 2] == 0x01) {
                if (buf[idx + 3] == (byte) 0xB6) {
                    byte type = (byte) (buf[idx + 4] & 0xC0);
                    if (type == 0x0) {
                        // i-frame
                        return true;
                    } else {
                        // p-frame
                        return false;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Decode an mjpeg frame by finding the Jpeg payload starting at the SOI marker 0xFFD8, which
     * must end with the EOI marker 0xFFD9.
     *
     * @param buf Jpeg frame data
     * @return Android Bitmap, or null if no Jpeg payload is found
     */
    private static Bitmap decodeJpeg(byte[] buf) {
        int previousByte;

        int bufSize = buf.length;
        int startIdx = 0;

        // Stops at the first FF D8 pair; with three junk bytes before the marker startIdx ends at
        // 3 and the decode covers buf.length - 3 bytes.
        while (startIdx + 1 < bufSize) {
            previousByte = buf[startIdx] & 0xFF;

            int byteValue = buf[startIdx + 1] & 0xFF;

            if (previousByte == 0xFF && byteValue == 0xD8) {
                break;
            }
            startIdx++;
        }

        if (startIdx + 1 >= bufSize) {
            // SOI marker not found
            return null;
        }

        // Only the last two bytes are checked, so any trailing data after FF D9 makes the frame
        // rejected.
        int currentByte = buf[bufSize - 1] & 0xFF;
        int previousByte1 = buf[bufSize - 2] & 0xFF;

        if (previousByte1 != 0xFF || currentByte != 0xD9) {
            return null;
        }

        // BitmapFactory returns null for data it cannot decode, which the caller treats as a
        // failed frame.
        Bitmap bitmap = BitmapFactory.decodeByteArray(buf, startIdx, bufSize - startIdx);

        return bitmap;
    }

    /**
     * Each pass waits for a pending frame, feeds at most one frame into the codec and takes at
     * most one decoded output, both with 100 microsecond timeouts, so frames build up in
     * pendingFrames while the codec is busy. Exceptions are logged and the loop goes on; only
     * running turning false ends it.
     */
    private void decodeLoop() {
        // Reused for every dequeueOutputBuffer call.
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        while (true) {
            if (!running) {
                // Do not wait when stopping running
                break;
            }

            // Testing emptiness while holding lock, with decode() notifying under the same lock
            // after its add, means a frame added before wait() is either seen here or wakes the
            // wait.
            synchronized (lock) {
                if (running && pendingFrames.isEmpty()) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (!running) {
                // Do not process when stopping running
                break;
            }

            // Covers a wake-up from notify without a new frame, or an interrupted wait.
            if (pendingFrames.isEmpty()) {
                continue;
            }

            try {
                // Deque input buffer
                int inputBufferIndex = codec.dequeueInputBuffer(100);
                // A frame is removed only after an input buffer is granted, so frames stay queued
                // while the codec has none free.
                if (inputBufferIndex >= 0) {
                    int dataLength = 0;
                    VideoFrameData videoFrameData = pendingFrames.remove(0);
                    // A null entry or missing data still queues the buffer, with length 0, handing
                    // it back to the codec.
                    if (videoFrameData != null) {
                        byte[] frameData = videoFrameData.getVideoFrameData();
                        ByteBuffer inputBuffer = codec.getInputBuffer(inputBufferIndex);
                        if (frameData != null && inputBuffer != null) {
                            inputBuffer.put(frameData);
                            dataLength = frameData.length;
                        }
                    }

                    // Enqueue input buffer
                    codec.queueInputBuffer(inputBufferIndex, 0 /* offset */, dataLength, 0 /* presentationTimeUs */, 0 /* flags */);
                }

                // Deque output buffer
                int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 100 /* timeoutUs */);

                // The decoded image is converted and passed to the listener on this thread; render
                // is false because the codec has no output surface.
                if (outputBufferIndex >= 0) {
                    Image image = codec.getOutputImage(outputBufferIndex);
                    DecodedVideoFrameData decodedVideoFrameData = getDataFromImage(image);
                    if (decodedVideoFrameData != null) {
                        listener.decodedVideoDataUpdated(decodedVideoFrameData);
                    }
                    codec.releaseOutputBuffer(outputBufferIndex, false /* render */);
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Get output format
                    MediaFormat outputFormat = codec.getOutputFormat();
                    LogUtils.println(TAG, "DecodeVideoThread.onOutputFormatChanged, format=" + outputFormat);

                    // These values are only recorded here; getDataFromImage reads the strides from
                    // the image planes instead.
                    if (outputFormat.containsKey("stride")) {
                        stride = outputFormat.getInteger("stride");
                    } else {
                        stride = width;
                    }
                    if (outputFormat.containsKey("slice-height")) {
                        sliceHeight = outputFormat.getInteger(MediaFormat.KEY_SLICE_HEIGHT);
                    } else {
                        sliceHeight = height;
                    }
                }
            } catch (Exception e) {
                LogUtils.println(TAG, "DecodeVideoThread.onError, e=" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Leaves listener null when the SDK has no application context, so every later decode()
     * returns at once.
     */
    public VideoDecoder(VideoDecoderListener listener) {
        if (SdkConfig.getAppContext() == null) {
            return;
        }

        this.listener = listener;
        running = false;
    }

    /**
     * Tries YUV420Flexible first; only an insufficient-resource CodecException on API 23 or later,
     * which configureCodec rethrows, leads to a second attempt with YUV422Flexible. Any other
     * failure, or a failed retry, returns false.
     */
    private boolean startCodec(int videoFormat, int width, int height) {
        try {
            return configureCodec(videoFormat, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible, width, height);
        } catch (MediaCodec.CodecException e) {
            // Retry with color format YUV422Flexible when YUV420Flexible fails with insufficient resources
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && e.getErrorCode() == MediaCodec.CodecException.ERROR_INSUFFICIENT_RESOURCE) {
                try {
                    return configureCodec(videoFormat, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422Flexible, width, height);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Records format and size, then for H.264 or MPEG-4 creates a decoder, starts the decode
     * thread and configures and starts the codec with no output surface. Unknown formats return
     * false; true is returned only once codec.start() completes.
     */
    private boolean configureCodec(int videoFormat, int encoding, int width, int height) {
        codecType = videoFormat;
        this.width = width;
        this.height = height;

        String decodeMime = null;
        if (videoFormat == Device.Codec.H264.getValue()) {
            decodeMime = MediaFormat.MIMETYPE_VIDEO_AVC;
        } else if (videoFormat == Device.Codec.MPEG4.getValue()) {
            decodeMime = MediaFormat.MIMETYPE_VIDEO_MPEG4;
        } else if (videoFormat == Device.Codec.MJPEG.getValue()) {
            // MJPEG frames are decoded in decode() itself, so no codec or thread is created.
            return true;
        } else {
            LogUtils.println(TAG, "Unsupported video format: " + videoFormat);
            return false;
        }

        // Each new codec must see a key frame before any other frame is queued.
        waitingForKeyFrame = true;

        try {
            // Create and configure media codec
            pendingFrames.clear();
            codec = MediaCodec.createDecoderByType(decodeMime);

            // Writes the decoder's supported color formats to standard output.
            System.out.print("supported color format: ");
            int[] formats = codec.getCodecInfo().getCapabilitiesForType(decodeMime).colorFormats;
            for (int format : formats) {
                System.out.print(format + "\t");
            }

            MediaFormat mediaFormat = MediaFormat.createVideoFormat(decodeMime, width, height);
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, encoding);
            lumaSize = width * height;
            chromaSize = lumaSize / 2;
            frameSize = lumaSize + chromaSize;

            // The thread starts before configure(); it blocks on lock while pendingFrames is
            // empty, and if configuration then fails start() calls releaseCodec, which wakes and
            // joins it.
            if (!running) {
                running = true;

                decodeThread = new Thread(decodeTask, "DecodeVideoThread");
                decodeThread.start();
            }

            codec.configure(mediaFormat, null /* surface */, null /* codec */, 0 /* flags */);
            codec.start();

            return true;
        } catch (MediaCodec.CodecException e) {
            // The codec was created but not started, so it is released without stop().
            releaseUnstartedCodec();
            // Rethrow so that the caller can retry with another color format
            if (encoding == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    e.getErrorCode() == MediaCodec.CodecException.ERROR_INSUFFICIENT_RESOURCE) {
                throw e;
            }
        } catch (Exception e) {
            e.printStackTrace();
            releaseUnstartedCodec();
        }

        return false;
    }

    /**
     * Frees a codec that was created but never started, so stop() is not called on it.
     */
    private void releaseUnstartedCodec() {
        if (codec != null) {
            codec.release();
            codec = null;
        }
    }

    /**
     * Clears running and notifies lock so a waiting decodeLoop exits, then joins the thread before
     * stopping the codec, so the codec is not stopped while the loop may still call it. join(0)
     * waits with no time limit. Null thread or codec fields are skipped.
     */
    private void releaseCodec() {
        running = false;

        // Resume the decodeThread
        synchronized (lock) {
            lock.notify();
        }

        if (decodeThread != null) {
            try {
                decodeThread.join(0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            decodeThread = null;
        }

        if (codec != null) {
            try {
                codec.stop();
                codec.release();
                codec = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Runs on the producer's thread. Example with lastSeqNumber 10: frame 11 is queued; a non-key
     * frame 13 is dropped and sets waitingForKeyFrame, leaving lastSeqNumber at 10, so later
     * non-key frames are dropped until a key frame arrives, which passes both checks and sets
     * lastSeqNumber to its own number.
     */
    public void decode(VideoFrameData videoFrameData) {
        if (!running) {
            return;
        }

        if (listener == null) {
            return;
        }

        // The frame's own format is checked, so MJPEG frames are decoded here whatever format
        // start() was given; the result is ARGB ints, one per pixel with row stride width, and
        // skips the key-frame and sequence checks.
        if (videoFrameData.getVideoFormat() == Device.Codec.MJPEG.getValue()) {
            Bitmap bitmap = decodeJpeg(videoFrameData.getVideoFrameData());
            if (bitmap != null) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();

                int[] argbData = new int[width * height];
                bitmap.getPixels(argbData, 0, width, 0, 0, width, height);

                DecodedVideoFrameData decodedVideoFrameData = new DecodedVideoFrameData(argbData, width, height, videoFrameData.getVideoFormat());
                listener.decodedVideoDataUpdated(decodedVideoFrameData);
            } else {
                LogUtils.println("decodeMjpeg failed");
            }

            return;
        }

        // isKeyFrame() is the flag the frame carries; the bitstream is not inspected here.
        long curSeqNumber = videoFrameData.getSeqNumber();

        if (waitingForKeyFrame) {
            if (!videoFrameData.isKeyFrame()) {
                LogUtils.println(TAG, "Waiting for key frame, drop current frame " + curSeqNumber);
                return;
            }
            waitingForKeyFrame = false;
        }

        if (curSeqNumber != lastSeqNumber + 1) {
            if (!videoFrameData.isKeyFrame()) {
                // We should wait for next keyframe if some frame missed to avoid mosaic.
                // The waitingForKeyFrame flag will be reset after receiving the keyframe
                waitingForKeyFrame = true;
                LogUtils.println(TAG, "Drop non-key frame:" + curSeqNumber + ", frame lost, lastDecodeFrameIndex=" + lastSeqNumber);
                return;
            }
        }

        lastSeqNumber = curSeqNumber;

        try {
            pendingFrames.add(videoFrameData);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Vector.add needs no lock; notifying after it, under lock, wakes decodeLoop if it is
        // waiting.
        synchronized (lock) {
            // Resume the decodeThread
            lock.notify();
        }
    }

    @Deprecated
    public void addVideoFrameData(byte[] frameData, int offset, int size, int videoFormat,
                                  int width, int height, long seqNumber, boolean isKeyFrame) {
        // Wraps the raw arguments in a VideoFrameData and passes it to decode().
        VideoFrameData videoFrameData = new VideoFrameData(
                frameData, offset, size, videoFormat, width, height, seqNumber, isKeyFrame);
        decode(videoFrameData);
    }

    /**
     * Start the video decoder
     *
     * @param videoFormat Video codec type, e.g. H.264, MPEG4, MJPEG
     * @param width       Video width
     * @param height      Video height
     * @return True if the video decoder is running, false otherwise
     */
    public boolean start(int videoFormat, int width, int height) {
        // Does nothing while already running. On failure releaseCodec stops any decode thread
        // configureCodec started and releases a codec that was started.
        if (!running) {
            running = startCodec(videoFormat, width, height);
            if (!running) {
                releaseCodec();
            }
        }
        return running;
    }

    public void stop() {
        // running is cleared first so decode() rejects new frames before the thread is joined.
        running = false;
        releaseCodec();
    }

    /**
     * Copies a YUV_420_888 output image into a packed NV12 array of frameSize bytes, Y then
     * interleaved U and V, at the configured size. Interleaved chroma (pixel stride 2, same row
     * stride as Y) is copied directly; planar chroma (pixel stride 1, half the Y row stride) is
     * gathered as I420 and converted by MediaWrapper. Other formats or layouts, or a failed
     * conversion, return null.
     */
    private DecodedVideoFrameData getDataFromImage(Image image) {
        byte[] dstYuvData = null;

        ByteBuffer yuvSrcBuffer;
        ByteBuffer uSrcBuffer;
        ByteBuffer vSrcBuffer;

        try {
            int imageFormat = image.getFormat();
            Image.Plane[] planes = image.getPlanes();
            Image.Plane yPlane = planes[0];
            Image.Plane uPlane = planes[1];
            Image.Plane vPlane = planes[2];

            yuvSrcBuffer = yPlane.getBuffer();
            uSrcBuffer = uPlane.getBuffer();
            vSrcBuffer = vPlane.getBuffer();

            int rowStrideY = yPlane.getRowStride();
            int rowStrideUV = uPlane.getRowStride();
            int pixelStrideUV = uPlane.getPixelStride();

            if (imageFormat != ImageFormat.YUV_420_888) {
                image.close();
                return null;
            }

            dstYuvData = new byte[frameSize];
            int srcPos;
            int dstPos = 0;

            // Y data
            if (rowStrideY == width) {
                // With no row padding the Y plane is one block of lumaSize bytes.
                yuvSrcBuffer.get(dstYuvData, 0, lumaSize);
                srcPos = lumaSize;
            } else {
                // Copy Y data row by row
                srcPos = 0;
                // Rows 0 to height-2 are copied, each followed by a move to the next row's start;
                // the last row is copied after the loop, so the position never moves past the last
                // row's start.
                for (int i = 1; i < height; i++) {
                    yuvSrcBuffer.get(dstYuvData, dstPos, width);
                    dstPos += width;
                    srcPos += rowStrideY;
                    yuvSrcBuffer.position(srcPos);
                }
                yuvSrcBuffer.get(dstYuvData, dstPos, width);
                dstPos += width;
            }

            // UV data
            int tmpDstIdx = lumaSize;
            // Chroma bytes go directly after the Y plane in the output.
            int dstIdx = tmpDstIdx;
            int srcIdx = 0;

            // UV data with packing format U-V-U-V
            if (rowStrideY == rowStrideUV && pixelStrideUV == 2) {
                // At 640x480 this is 153600 bytes: 153599 are read through the U plane buffer as
                // the interleaved U,V sequence, and the final byte, the last V sample, comes from
                // the end of the V plane buffer.
                int byteLengthUV = dstYuvData.length - dstIdx;
                if (rowStrideUV == width) {
                    uSrcBuffer.get(dstYuvData, dstIdx, byteLengthUV - 1);
                    dstIdx += byteLengthUV - 1;
                } else {
                    // Copy UV data row by row
                    srcIdx = 0;
                    // Same layout with padded rows: height/2 - 1 full rows of width bytes, then a
                    // last row of width - 1 bytes, leaving the final V byte to the V buffer.
                    for (int i = 1; i < height / 2; i++) {
                        uSrcBuffer.get(dstYuvData, dstIdx, width);
                        dstIdx += width;
                        srcIdx += rowStrideUV;
                        uSrcBuffer.position(srcIdx);
                    }
                    uSrcBuffer.get(dstYuvData, dstIdx, width - 1);
                    dstIdx += width - 1;
                }

                // Move to last V channel, which is the last UV element
                vSrcBuffer.position(vSrcBuffer.remaining() - 1);
                vSrcBuffer.get(dstYuvData, dstIdx, 1);
            } else if (rowStrideY == 2 * rowStrideUV && pixelStrideUV == 1) {
                // U and V are stored in separate planes
                int uLength = chromaSize / 2;
                // When Y has no padding the chroma row stride equals width/2, so each plane is
                // copied in one block.
                if (rowStrideY == width) {
                    uSrcBuffer.get(dstYuvData, dstIdx, uLength);
                    vSrcBuffer.get(dstYuvData, dstIdx + uLength, uLength);
                } else {
                    // Copy UV data row by row
                    int uvHeight = height / 2;
                    int uvWidth = width / 2;
                    srcIdx = 0;
                    // The V buffer is positioned with the U plane's row stride.
                    for (int i = 1; i < uvHeight; i++) {
                        uSrcBuffer.get(dstYuvData, dstIdx, uvWidth);
                        vSrcBuffer.get(dstYuvData, dstIdx + uLength, uvWidth);
                        dstIdx += uvWidth;

                        srcIdx += rowStrideUV;
                        uSrcBuffer.position(srcIdx);
                        vSrcBuffer.position(srcIdx);
                    }
                    uSrcBuffer.get(dstYuvData, dstIdx, uvWidth);
                    vSrcBuffer.get(dstYuvData, dstIdx + uLength, uvWidth);
                    dstIdx += uvWidth;
                }
                // The I420 data is converted into a new array of the same size; a false return
                // drops the frame.
                byte[] resultFrame = new byte[dstYuvData.length];
                if (!MediaWrapper.convertI420ToNv12(width, height, dstYuvData, resultFrame)) {
                    resultFrame = null;
                    LogUtils.println(TAG, "getDataFromImage: Convert I420 to NV12 failed");
                }

                dstYuvData = resultFrame;
            } else {
                LogUtils.println(TAG, "getDataFromImage: Unsupported image format " + imageFormat);
                dstYuvData = null;
            }

            image.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The result carries the configured width, height and codec type, tagged NV12.
        return dstYuvData != null ? new DecodedVideoFrameData(dstYuvData, width, height, codecType, VideoColorSpace.NV12) : null;
    }
}
