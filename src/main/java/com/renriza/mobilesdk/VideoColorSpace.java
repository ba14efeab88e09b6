/*
 * Color space names, each paired with a fixed integer code that getValue returns.
 */
package com.renriza.mobilesdk;

public enum VideoColorSpace
{
    UNKNOWN(0),
    ARGB32(1),
    MJPEG(2),
    I420(3),
    NV12(4);

    private final int value;

    VideoColorSpace(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return this.value;
    }
}
