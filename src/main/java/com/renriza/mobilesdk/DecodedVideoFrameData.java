/*
 * Carries one decoded video frame as either ARGB ints or YUV bytes, along with its width, height,
 * codec value and color space. The yuv flag says which array is filled, and the other array stays
 * null. Constructors that take a start and length copy that slice into a new array, while the two
 * that take a whole array store the caller's array by reference.
 */
package com.renriza.mobilesdk;

public class DecodedVideoFrameData {
    private int[] argbData = null;
    private byte[] yuvData = null;
    private boolean yuv = true;
    private int width = 0;
    private int height = 0;
    /**
     * Defaults to Device.Codec.UNKNOWN, that is -1; every constructor overwrites it.
     */
    private int mediaFormat = Device.Codec.UNKNOWN.getValue();
    /**
     * Package-private, so classes in this package can read or replace it without the getter.
     */
    VideoColorSpace colorSpace = VideoColorSpace.UNKNOWN;

    public DecodedVideoFrameData(byte[] videoFrameData, int start, int length, int width, int height, int mediaFormat, VideoColorSpace colorSpace) {
        loadYuv(videoFrameData, start, length, width, height, mediaFormat, colorSpace);
    }

    /**
     * Stores the given array itself, so later writes by the caller show up in this frame.
     */
    public DecodedVideoFrameData(byte[] yuvVideoData, int width, int height, int mediaFormat, VideoColorSpace colorSpace) {
        this.yuvData = yuvVideoData;
        this.yuv = true;
        this.width = width;
        this.height = height;
        this.mediaFormat = mediaFormat;
        this.colorSpace = colorSpace;
    }

    public DecodedVideoFrameData(int[] argbData, int width, int height, int mediaFormat) {
        this.argbData = argbData;
        this.yuv = false;
        this.width = width;
        this.height = height;
        this.mediaFormat = mediaFormat;
        this.colorSpace = VideoColorSpace.ARGB32;
    }

    /**
     * Same as the start/length constructor with start 0.
     */
    @Deprecated
    public DecodedVideoFrameData(int[] videoFrameData, int length, int width, int height, int mediaFormat) {
        loadArgb(videoFrameData, 0, length, width, height, mediaFormat);
    }

    public DecodedVideoFrameData(int[] videoFrameData, int start, int length, int width, int height, int mediaFormat) {
        loadArgb(videoFrameData, start, length, width, height, mediaFormat);
    }

    /**
     * Copies length ints beginning at start. System.arraycopy throws IndexOutOfBoundsException
     * when start + length exceeds the source, for example start 100 and length 1000 on a 1050-int
     * array. ARGB frames always get the ARGB32 color space.
     */
    private void loadArgb(int[] videoFrameData, int start, int length, int width, int height, int mediaFormat) {
        this.argbData = new int[length];
        System.arraycopy(videoFrameData, start, this.argbData, 0, length);
        this.yuv = false;
        this.width = width;
        this.height = height;
        this.mediaFormat = mediaFormat;
        this.colorSpace = VideoColorSpace.ARGB32;
    }

    /**
     * Copies length bytes beginning at start, with the same bounds rule as loadArgb, and keeps the
     * color space passed in.
     */
    private void loadYuv(byte[] videoFrameData, int start, int length, int width, int height, int mediaFormat, VideoColorSpace colorSpace) {
        this.yuvData = new byte[length];
        System.arraycopy(videoFrameData, start, this.yuvData, 0, length);
        this.yuv = true;
        this.width = width;
        this.height = height;
        this.mediaFormat = mediaFormat;
        this.colorSpace = colorSpace;
    }

    /**
     * @return the ARGB frame data, or null if this frame holds YUV data.
     */
    public final int[] getArgbVideoFrameData() {
        return argbData;
    }

    /**
     * @return the YUV frame data, or null if this frame holds ARGB data.
     */
    public final byte[] getYuvVideoFrameData() {
        return yuvData;
    }

    public final boolean isYuv() {
        return yuv;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    /**
     * @return One of the codec types such as Device.Codec.H264.getValue()
     */
    public final int getMediaFormat() {
        return mediaFormat;
    }

    public final VideoColorSpace getColorSpace() {
        return colorSpace;
    }
}
