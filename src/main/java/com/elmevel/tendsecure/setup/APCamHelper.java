/*
 * Checks whether the phone is on the camera's access-point network by comparing the Wi-Fi DHCP
 * gateway with the host stored in shared preferences.
 */
package com.elmevel.tendsecure.setup;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.elmevel.tendsecure.util.SharedPrefsHelper;

public class APCamHelper {

    private static String getWifiGateway(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.getDhcpInfo() != null) {
            return intToIp(wifiManager.getDhcpInfo().gateway);
        }
        return null;
    }

    private static String intToIp(int addressInteger) {
        return ( addressInteger & 0xFF) + "." +
                ((addressInteger >>  8) & 0xFF) + "." +
                ((addressInteger >> 16) & 0xFF) + "." +
                ( addressInteger >> 24  & 0xFF) ;
    }

    public static boolean checkIsAPCam(Context context) {
        if (context == null) {
            return false;
        } else {
            String gateWay = getWifiGateway(context);
            if (gateWay == null) {
                return false;
            } else {
                // A stored value of the form host:port is compared by its host alone.
                return gateWay.equals(SharedPrefsHelper.getAccessPointHost(context).split(":")[0]);
            }
        }
    }

}
