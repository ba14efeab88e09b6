package com.renriza.im;

/**
 * Told of each recording file written, so it can be added to the media store.
 */
public interface RecordingListener {
    void scanMedia(String path);
}
