package com.elmevel.tendsecure.host;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The phone's H.264 decoder and encoder, the parts its hardware plays: MediaCodec "video/avc" backed by jcodec.
 * Each decoding thread keeps its own decoder; an Annex-B access unit queued in comes out as one
 * NV12 frame (Y rows, then interleaved U and V). The output format says so (semi-planar colour
 * format, stride and slice height of the configured size), and getOutputImage hands the frame out
 * as a YUV_420_888 image whose U and V planes interleave, as phones' decoders do. The H.264 encoder
 * takes such an NV12 image through getInputImage and gives Annex-B output: the SPS and PPS once in a
 * codec-config buffer, then each frame, key frames (jcodec's, every 25th) flagged. Robolectric gives
 * one output buffer per input buffer, so the encoder's output runs one input behind. The rest of
 * MediaCodec is Robolectric's.
 */
@Implements(MediaCodec.class)
public class HostVideoCodec extends ShadowMediaCodec {

    private static final String NAME = "host.h264.decoder";
    private static final int INPUT_SIZE = 1 << 18;
    private static final int OUTPUT_SIZE = 1280 * 720 * 3 / 2;

    private final Handler later = new Handler(Looper.getMainLooper());
    private H264Encoder encoder;
    private boolean configSent;
    private byte[] held = new byte[0];
    private int heldFlags;

    /** Registers both and lists the decoder among the phone's codecs; Robolectric clears them after each test. */
    public static void install() {
        addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new CodecConfig(INPUT_SIZE, OUTPUT_SIZE, new Avc()));
        addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new CodecConfig(OUTPUT_SIZE, OUTPUT_SIZE, (in, out) -> out.put(in)));
        MediaCodecInfo.CodecCapabilities caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720))
                .setIsEncoder(false)
                .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                .build();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(NAME).setIsEncoder(false)
                .setIsHardwareAccelerated(true).setCapabilities(caps).build());
    }

    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        super.__constructor__(name, nameIsType, encoder);
        this.encoder = encoder && MediaFormat.MIMETYPE_VIDEO_AVC.equals(name) ? H264Encoder.createH264Encoder() : null;
    }

    /** The decoder's output and the encoder's input are images. */
    @Implementation
    protected Image getImage(boolean input, int index) {
        ByteBuffer frame = getBuffer(input, index);
        MediaFormat format = input ? getInputFormat() : getOutputFormat();
        if (input != (encoder != null) || frame == null || format == null || frame.remaining() == 0) {
            return null;
        }
        return new Nv12Image(frame.duplicate(), format.getInteger(MediaFormat.KEY_WIDTH),
                format.getInteger(MediaFormat.KEY_HEIGHT));
    }

    /** As on phones, a callback set after configure (as VideoEncoder does) makes the encoder asynchronous. */
    @Implementation
    protected void native_setCallback(MediaCodec.Callback callback) {
        super.native_setCallback(callback);
        if (encoder != null) {
            ReflectionHelpers.setField(ShadowMediaCodec.class, this, "isAsync", callback != null);
        }
    }

    /**
     * The encoder takes a frame's time at 25 fps over each buffer. Handed back at once, the empty buffers the app
     * queues while no frame waits would keep the main looper busy for ever.
     */
    @Implementation
    protected void native_queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        if (encoder == null) {
            super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags);
        } else {
            later.postDelayed(() -> encode(index, offset, size, presentationTimeUs), 40);
        }
    }

    /** Stopping drops the buffers the encoder has not handed back, as it drops pending callbacks. */
    @Implementation
    protected void native_stop() {
        later.removeCallbacksAndMessages(null);
    }

    /** Swaps the queued frame for the output the encoder holds, which Robolectric then copies out. */
    private void encode(int index, int offset, int size, long presentationTimeUs) {
        ByteBuffer buffer = getBuffer(true, index);
        byte[] out = held;
        int outFlags = heldFlags;
        held = new byte[0];
        heldFlags = 0;
        if (size > 0) {
            MediaFormat format = getInputFormat();
            Picture picture = picture(buffer, offset, format.getInteger(MediaFormat.KEY_WIDTH),
                    format.getInteger(MediaFormat.KEY_HEIGHT));
            VideoEncoder.EncodedFrame frame = encoder.encodeFrame(picture,
                    ByteBuffer.allocate(encoder.estimateBufferSize(picture)));
            byte[] unit = new byte[frame.getData().remaining()];
            frame.getData().get(unit);
            // jcodec writes the SPS and PPS before each key frame's slice, with four-byte start codes.
            int slice = frame.isKeyFrame() ? Avc.nal(unit, 5) - 1 : 0;
            if (!configSent) {
                configSent = true;
                out = Arrays.copyOf(unit, slice);
                outFlags = MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
            }
            held = Arrays.copyOfRange(unit, slice, unit.length);
            heldFlags = frame.isKeyFrame() ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
        }
        buffer.clear();
        buffer.put(out);
        super.native_queueInputBuffer(index, 0, out.length, presentationTimeUs, outFlags);
    }

    /** An NV12 frame as jcodec's planar picture, whose 8-bit samples are value - 128. */
    private static Picture picture(ByteBuffer nv12, int at, int width, int height) {
        Picture p = Picture.create(width, height, ColorSpace.YUV420J);
        int luma = width * height;
        for (int i = 0; i < luma; i++) {
            p.getPlaneData(0)[i] = (byte) (nv12.get(at + i) - 128);
        }
        for (int i = 0; i < luma / 4; i++) {
            p.getPlaneData(1)[i] = (byte) (nv12.get(at + luma + 2 * i) - 128);
            p.getPlaneData(2)[i] = (byte) (nv12.get(at + luma + 2 * i + 1) - 128);
        }
        return p;
    }

    private static class Avc implements CodecConfig.Codec {
        private final ThreadLocal<H264Decoder> decoders = ThreadLocal.withInitial(H264Decoder::new);
        private final ThreadLocal<byte[][]> planes = new ThreadLocal<>();

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            format.setInteger(MediaFormat.KEY_STRIDE, format.getInteger(MediaFormat.KEY_WIDTH));
            format.setInteger(MediaFormat.KEY_SLICE_HEIGHT, format.getInteger(MediaFormat.KEY_HEIGHT));
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            byte[] unit = new byte[in.remaining()];
            in.get(unit);
            H264Decoder decoder = decoders.get();
            if (nal(unit, 7) >= 0) {
                VideoCodecMeta meta = decoder.getCodecMeta(ByteBuffer.wrap(unit));
                int size = (meta.getSize().getWidth() + 15 & ~15) * (meta.getSize().getHeight() + 15 & ~15);
                if (planes.get() == null || planes.get()[0].length < size) {
                    planes.set(new byte[3][size]);
                }
            }
            if (planes.get() == null) {
                return;
            }
            Picture picture = decoder.decodeFrame(ByteBuffer.wrap(unit), planes.get());
            if (picture != null) {
                putNv12(picture, out);
            }
        }

        /** Where the first NAL unit of the type starts its three-byte start code, or -1. */
        private static int nal(byte[] unit, int type) {
            for (int i = 0; i + 3 < unit.length; i++) {
                if (unit[i] == 0 && unit[i + 1] == 0 && unit[i + 2] == 1 && (unit[i + 3] & 0x1f) == type) {
                    return i;
                }
            }
            return -1;
        }

        /** jcodec keeps 8-bit samples as value - 128. */
        private static void putNv12(Picture p, ByteBuffer out) {
            int w = p.getCroppedWidth();
            int h = p.getCroppedHeight();
            byte[] y = p.getPlaneData(0);
            byte[] u = p.getPlaneData(1);
            byte[] v = p.getPlaneData(2);
            for (int row = 0; row < h; row++) {
                for (int x = 0; x < w; x++) {
                    out.put((byte) (y[row * p.getPlaneWidth(0) + x] + 128));
                }
            }
            for (int row = 0; row < h / 2; row++) {
                for (int x = 0; x < w / 2; x++) {
                    out.put((byte) (u[row * p.getPlaneWidth(1) + x] + 128));
                    out.put((byte) (v[row * p.getPlaneWidth(2) + x] + 128));
                }
            }
        }
    }

    /** An NV12 frame seen as YUV_420_888: the U plane starts at the first chroma byte, V one byte later. */
    private static class Nv12Image extends Image {
        private final int width;
        private final int height;
        private final Plane[] planes;

        Nv12Image(ByteBuffer frame, int width, int height) {
            this.width = width;
            this.height = height;
            int luma = width * height;
            planes = new Plane[]{
                    plane(frame, 0, luma, width, 1),
                    plane(frame, luma, luma / 2 - 1, width, 2),
                    plane(frame, luma + 1, luma / 2 - 1, width, 2)};
        }

        private static Plane plane(ByteBuffer frame, int at, int length, int rowStride, int pixelStride) {
            ByteBuffer b = frame.duplicate();
            b.position(at).limit(at + length);
            ByteBuffer slice = b.slice();
            return new Plane() {
                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    return pixelStride;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return slice;
                }
            };
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        @Override
        public void close() {
        }
    }
}
