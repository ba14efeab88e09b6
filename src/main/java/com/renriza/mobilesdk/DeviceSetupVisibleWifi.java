package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An internal class that encapsulates a visible Wifi network seen by the device, with the network name, encryption and signal strength.
 *
 * @hide
 */
public class DeviceSetupVisibleWifi {

    @Expose
    @SerializedName("ssid")
    private String ssid;
    @Expose
    @SerializedName("strength")
    private int strength;
    @Expose
    @SerializedName("secure")
    private boolean secure;
    @Expose
    @SerializedName("securityProtocol")
    private String securityProtocol;

    /**
     *
     *  Gets the network name.
     *
     * @return
     *    the network name.
     */
    public String getSsid() {
        return ssid;
    }

    /**
     *
     *   Gets the signal strength.
     *
     * @return
     *   the signal strength.
     */
    public int getStrength() {
        return strength;
    }

    /**
     *
     *   Checks if the network is secured.
     *
     * @return
     *    true if the network is secured.<br>
     *    false if the network is not secured.<br>
     */
    public boolean getSecure() {
        return secure;
    }

    /**
     *
     *   Gets the security encryption protocol.
     *
     * @return
     *  the security encryption protocol.
     */
    public String getSecurityProtocol() {
        return securityProtocol;
    }
}
