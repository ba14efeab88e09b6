package com.elmevel.tendsecure.listener;

/**
 * Connection-state callbacks for a device identified by an int id.
 */
public interface BleCamConnectionListener {
    void onDeviceConnectionChanged(int state, int deviceIdInt);
    boolean isNeedReconnect();
}
