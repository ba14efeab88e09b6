package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Network information about a device.
 */
public class DeviceNetworkEth {

    @Expose
    @SerializedName("mac")
    private String macAddress;

    @Expose
    @SerializedName("lip")
    private String localIp;

    /**
     * Wrapper type so a missing port is kept as null until the getter maps it to 0.
     */
    @Expose
    @SerializedName("lport")
    private Integer localPort;   // Annotated as object type to allow null

    @Expose
    @SerializedName("uip")
    private String upnpIp;

    @Expose
    @SerializedName("uport")
    private Integer upnpPort;   // Annotated as object type to allow null

    @Expose
    @SerializedName("gip")
    private String globalIp;

    /**
     * The name of the WiFi network the device is connected to if it is connected over WiFi.
     */
    @Expose
    @SerializedName("wifiName")
    private String networkName;

    /**
     * The strength of the WiFi connection for the device.
     */
    @Expose
    @SerializedName("wifiStrength")
    private Integer strength;   // Annotated as object type to allow null

    /**
     * Get the MAC address of the device.
     */
    public String getMacAddress() {
        return macAddress;
    }

    void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getLocalIp() {
        return localIp;
    }

    void setLocalIp(String localIp) {
        this.localIp = localIp;
    }

    /**
     * Returns 0 when no port was reported, so callers cannot tell a missing port from port 0.
     */
    public int getLocalPort() {
        if (localPort == null)
            return 0;
        else
            return localPort;
    }

    void setLocalPort(Integer localPort) {
        this.localPort = localPort;
    }

    public String getUpnpIp() {
        return upnpIp;
    }

    void setUpnpIp(String upnpIp) {
        this.upnpIp = upnpIp;
    }

    /**
     * Returns 0 when no UPnP port was reported, like getLocalPort.
     */
    public int getUpnpPort() {
        if (upnpPort == null)
            return 0;
        else
            return upnpPort;
    }

    void setUpnpPort(Integer upnpPort) {
        this.upnpPort = upnpPort;
    }

    public String getGlobalIp() {
        return globalIp;
    }

    void setGlobalIp(String globalIp) {
        this.globalIp = globalIp;
    }

    public String getNetworkName() {
        return networkName;
    }

    void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    /**
     * Unlike the ports, strength stays null when not reported instead of becoming 0.
     */
    public Integer getStrength() {
        return strength;
    }

    void setStrength(Integer strength) {
        this.strength = strength;
    }
}
