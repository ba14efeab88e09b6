/*
 * Callback that receives the maximum decode frame rates for 1080p, 720p and VGA.
 */
package com.renriza.mobilesdk;

public interface CheckVideoDecoderPerformanceListener {
    void OnVideoDecoderMaxFPS(int max_1080p, int max_720p, int max_vga);
}
