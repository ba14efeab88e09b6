package com.elmevel.tendsecure.listener;

/**
 * Connection-state callbacks for the camera's Bluetooth link: the GATT status and the new state.
 */
public interface BleCamConnectionListener {
    void onDeviceConnectionChanged(int gattStatus, int newState);
    boolean isNeedReconnect();
}
