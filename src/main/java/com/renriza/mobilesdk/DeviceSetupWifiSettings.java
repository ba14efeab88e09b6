package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An internal class for sending Wifi settings to the device.
 *
 * @hide
 */
public class DeviceSetupWifiSettings {

    @Expose
    @SerializedName("ssid")
    private String ssid;
    @Expose
    @SerializedName("password")
    private String password;
    @Expose
    @SerializedName("wepOpen")
    private Boolean wepOpen;
    @Expose
    @SerializedName("securityProtocol")
    private String securityProtocol;

    /**
     *
     * Gets the value showing whether the security protocol is Wired Equivalent Privacy.
     *
     * @return
     *     the value showing whether the security protocol is Wired Equivalent Privacy.
     */
    public boolean isWepOpen() {
        if ( this.wepOpen == null ) {
            return false;
        } else {
            return wepOpen;
        }
    }

    /**
     *
     * Sets the value showing whether the security protocol is Wired Equivalent Privacy.
     *
     * @param wepOpen
     *      the value showing whether the security protocol is Wired Equivalent Privacy.
     */
    public void setWepOpen(boolean wepOpen) {
        this.wepOpen = wepOpen;
    }

    /**
     *
     * Gets the network name.
     *
     * @return
     *       the network name.
     */
    public String getSsid() {
        return ssid;
    }

    /**
     *
     * Sets the network name.
     *
     * @param ssid
     *    the network name.<br>
     */
    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    /**
     *
     * Sets the network password.
     *
     * @param password
     *      the network password.<br>
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     *
     * Gets the security encryption protocol.
     *
     * @return
     *    the security encryption protocol.
     */
    public String getSecurityProtocol() {
        return securityProtocol;
    }

    /**
     *
     * Sets the security encryption protocol.<br>
     *
     * @param securityProtocol
     *      the security encryption protocol.<br>
     */
    public void setSecurityProtocol(String securityProtocol) {
        this.securityProtocol = securityProtocol;
    }

}
