package com.renriza.im;

import com.sysalor.cxs.util.ByteBuffer;

/**
 * Receives motion images pushed by a camera. img holds the JPEG bytes.
 */
public interface MotionListener {
    void motionImgReceived(String renrizaId, String sessionId, String camId, String imgName, ByteBuffer img);
}
