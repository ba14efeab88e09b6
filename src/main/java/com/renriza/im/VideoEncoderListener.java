/*
 * Receives each H.264 frame VideoEncoder produces, on the codec's callback thread.
 */
package com.renriza.im;

import com.renriza.mobilesdk.VideoFrameData;

public interface VideoEncoderListener {
    void encodedVideoData(VideoFrameData videoFrameData);
}
