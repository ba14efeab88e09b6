/*
 * Gives static access to one shared DeviceSetupManager and forwards Wi-Fi binding, device
 * detection and setup calls to it. The manager is created when the class loads. After clear, every
 * forwarding method does nothing, bindProcessToWifi returns false, and getInstance returns null.
 */
package com.elmevel.tendsecure.setup;

import android.content.Context;
import android.webkit.WebView;

import com.renriza.mobilesdk.DeviceSetupManager;

public class DeviceSetupHelper {

    private static DeviceSetupManager deviceSetupManager = new DeviceSetupManager();

    public static DeviceSetupManager getInstance() {
        return deviceSetupManager;
    }

    /**
     * Unbinding must come first, because once the field is null, unbindProcessFromWifi returns
     * without reaching the manager. Nothing here assigns a new manager, so the cleared state
     * persists.
     */
    public static void clear(Context context) {
        unbindProcessFromWifi(context);
        deviceSetupManager = null;
    }

    public static boolean bindProcessToWifi(Context context) {
        if (deviceSetupManager == null) {
            return false;
        } else {
            return deviceSetupManager.bindProcessToWifi(context);
        }
    }

    public static void unbindProcessFromWifi(Context context) {
        if (deviceSetupManager == null) {
            return;
        } else {
            deviceSetupManager.unbindProcessFromWifi(context);
        }
    }

    public static void detectDevice(Context context, DeviceSetupManager.DeviceDetectionListener deviceDetectionListener) {
        if (deviceSetupManager == null) {
            return;
        } else {
            deviceSetupManager.detectDevice(context, deviceDetectionListener);
        }
    }

    public static void setupDevice(String ssid, WebView webView, DeviceSetupManager.DeviceSetupListener deviceSetupListener) {
        if (deviceSetupManager == null) {
            return;
        } else {
            deviceSetupManager.setupDevice(ssid, webView, deviceSetupListener);
        }
    }

    /**
     * Package-private instance accessor that returns the same static manager as getInstance.
     */
    DeviceSetupManager getDeviceSetupManager() {
        return deviceSetupManager;
    }


}
