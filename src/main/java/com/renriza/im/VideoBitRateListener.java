package com.renriza.im;

/**
 * Receives the frame rate and quality chosen by VideoBitRateManager, and the measured frame rate.
 */
public interface VideoBitRateListener {
    void handleNewVideoFPS(double newFPS);

    void handleNewVideoQuality(int newQuality);

    void handleRealVideoFPS(double realVideoFPS);
}
