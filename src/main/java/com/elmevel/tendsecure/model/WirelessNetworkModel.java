/*
 * Holds one Wi-Fi network entry: its SSID, whether it is secured, signal strength, and either a
 * security protocol string or the raw scan result with its level and capabilities.
 */
package com.elmevel.tendsecure.model;

import android.net.wifi.ScanResult;

public class WirelessNetworkModel {

    private int mSignalStrength;
    private int mLevel;
    private String mSecurityProtocol, mCapabilities, mNetworkSsid;
    private ScanResult mScanResult;
    private boolean mIsSecure;

    /**
     * The networkSdk argument becomes the security protocol; capabilities, level and scan result
     * stay null or 0 for entries built here.
     */
    public WirelessNetworkModel(String networkSsid, boolean isSecure, int signalStrength, String networkSdk) {
        this.mSecurityProtocol = networkSdk;
        this.mSignalStrength = signalStrength;
        this.mNetworkSsid = networkSsid;
        this.mIsSecure = isSecure;

    }

    /**
     * Leaves the security protocol null, so getSecurityProtocol only has a value for entries built
     * by the other constructor.
     */
    public WirelessNetworkModel(ScanResult scanResult, String networkSsid, boolean isSecure, int signalStrength,
                                int level, String capabilities) {
        this.mSignalStrength = signalStrength;
        this.mCapabilities = capabilities;
        this.mNetworkSsid = networkSsid;
        this.mScanResult = scanResult;
        this.mIsSecure = isSecure;
        this.mLevel = level;

    }

    public String getSecurityProtocol() {
        return mSecurityProtocol;
    }

    public String getNetworkSsid() {
        return mNetworkSsid;
    }

    public boolean isSecure() {
        return mIsSecure;
    }

    public int getLevel() {
        return mLevel;
    }

    public int getSignalStrength() {
        return mSignalStrength;
    }

    public String getCapabilities() {
        return mCapabilities;
    }

    public ScanResult getScanResult() {
        return mScanResult;
    }

    /**
     * The scan result is the only field that can change after construction.
     */
    public void setScanResult(ScanResult scanResult) {
        this.mScanResult = scanResult;
    }
}
