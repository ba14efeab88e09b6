/*
 * Receives each frame VideoDecoder decodes, as NV12 or ARGB data.
 */
package com.renriza.im;

import com.renriza.mobilesdk.DecodedVideoFrameData;

public interface VideoDecoderListener {
    void decodedVideoDataUpdated(DecodedVideoFrameData decodedVideoFrameData);
}
