/*
 * Callback that receives each encoded audio frame and its encoder type.
 */
package com.renriza.im;

public interface AudioEncoderListener {
    public void encodedAudioData(byte[] encodedAudio, int encoderType);
}
