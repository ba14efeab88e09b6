/*
 * Stand-in for a camera's H.264 encoder (for cameras whose Store device has videoCodec 3): one per
 * stream, it draws the same moving picture as the MJPEG frames (a colour that changes with the
 * frame number and a white bar that moves) and encodes it with jcodec into Annex-B access units:
 * a key frame (SPS, PPS, IDR slice) first, after a size change and every KEY_INTERVAL frames, P
 * frames between.
 */
package standin;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.awt.Color;
import java.nio.ByteBuffer;

class H264Frames {

    static final int CODEC = 3;
    static final int KEY_INTERVAL = 10;

    private H264Encoder encoder;
    private int sizeIndex = -1;
    /** Whether the last frame made is a key frame. */
    boolean key;

    /** The next access unit of the stream, frame n of the picture at the camera's size. */
    byte[] next(int n, int sizeIndex) {
        String[] wh = HubCamera.SIZES[sizeIndex].split("x");
        int w = Integer.parseInt(wh[0]);
        int h = Integer.parseInt(wh[1]);
        if (encoder == null || sizeIndex != this.sizeIndex) {
            encoder = H264Encoder.createH264Encoder();
            encoder.setKeyInterval(KEY_INTERVAL);
            this.sizeIndex = sizeIndex;
        }
        Picture picture = picture(n, w, h);
        VideoEncoder.EncodedFrame frame = encoder.encodeFrame(picture,
                ByteBuffer.allocate(encoder.estimateBufferSize(picture)));
        key = frame.isKeyFrame();
        ByteBuffer data = frame.getData();
        byte[] unit = new byte[data.remaining()];
        data.get(unit);
        return unit;
    }

    /** jcodec keeps 8-bit samples as value - 128. */
    private static Picture picture(int n, int w, int h) {
        Picture p = Picture.create(w, h, ColorSpace.YUV420J);
        int rgb = Color.HSBtoRGB((n % 60) / 60f, 0.6f, 0.9f);
        int r = (rgb >> 16) & 0xff;
        int g = (rgb >> 8) & 0xff;
        int b = rgb & 0xff;
        int y = (int) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
        int u = (int) Math.round(128 - 0.168736 * r - 0.331264 * g + 0.5 * b);
        int v = (int) Math.round(128 + 0.5 * r - 0.418688 * g - 0.081312 * b);
        int barFrom = (n * 7) % w;
        int barTo = barFrom + w / 10;
        byte[] luma = p.getPlaneData(0);
        for (int i = 0; i < luma.length; i++) {
            int x = i % w;
            luma[i] = (byte) ((x >= barFrom && x < barTo ? 255 : y) - 128);
        }
        byte[] cb = p.getPlaneData(1);
        byte[] cr = p.getPlaneData(2);
        for (int i = 0; i < cb.length; i++) {
            int x = 2 * (i % (w / 2));
            boolean bar = x >= barFrom && x < barTo;
            cb[i] = (byte) ((bar ? 128 : u) - 128);
            cr[i] = (byte) ((bar ? 128 : v) - 128);
        }
        return p;
    }
}
