/*
 * Wraps a device's network details, currently just the Ethernet entry read from the JSON key
 * "eth".
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceNetwork {
    @Expose
    @SerializedName("eth")
    private DeviceNetworkEth ethernet;

    public DeviceNetworkEth getEthernet() {
        return ethernet;
    }

    void setEthernet(DeviceNetworkEth ethernet) {
        this.ethernet = ethernet;
    }
}
