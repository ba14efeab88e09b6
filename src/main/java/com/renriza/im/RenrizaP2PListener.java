package com.renriza.im;

/**
 * Callback of the P2P sessions (RenrizaP2PDirect, Seedonkp2pWrapper). Codes:
 * 0 started; 2 start failed, data = 4-byte little-endian reason (0 stopped by the user, 1 peer
 * not reachable, 2 refused by the peer); 1 stopped, data = 4-byte little-endian reason (0 by the
 * user, 1 connection lost); 200 one media segment in data[0, len), info = 8-byte little-endian
 * segment number, counting from 0.
 */
public interface RenrizaP2PListener {
    void renrizaP2PCallback(byte[] data, int len, int code, byte[] info);
}
