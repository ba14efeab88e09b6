/*
 * Declares the callback interfaces for device setup operations: connection check, info, settings
 * read and write, visible and current wifi, owner login and owner signup. Each operation except
 * the connection check has a success method and a failure method. The failure method always takes
 * an int status code and an ErrorResponse. In DeviceBluetoothSetupManager, status 0 marks errors
 * found locally before anything is sent.
 */
package com.renriza.mobilesdk;

import java.util.List;

public interface DeviceNativeSetupManager {

    //----------------------------------------------------------------------------------------------
    // Connection status
    //----------------------------------------------------------------------------------------------

    public interface ConnectedToDeviceCheckListener {
        /**
         * DeviceBluetoothSetupManager calls this synchronously, and it passes false when no
         * BluetoothManager instance exists.
         */
        void onConnectedToDeviceCheckCompleted(boolean isConnectedToDevice);
    }

    //----------------------------------------------------------------------------------------------
    // Info
    //----------------------------------------------------------------------------------------------

    public interface InfoRetrievalListener {
        /**
         * The argument can be null: the Bluetooth implementation passes null when the reply is not
         * a String.
         */
        void onInfoRetrievalSucceeded(DeviceSetupInfo deviceSetupInfo);

        void onInfoRetrievalFailed(int statusCode, ErrorResponse errorResponse);
    }

    //----------------------------------------------------------------------------------------------
    // Settings
    //----------------------------------------------------------------------------------------------

    public interface SettingsRetrievalListener {
        void onSettingsRetrievalSucceeded(DeviceSetupSettings deviceSetupSettings);

        void onSettingsRetrievalFailed(int statusCode, ErrorResponse errorResponse);
    }

    public interface SettingsUpdateListener {
        void onSettingsUpdateSucceeded(DeviceSetupResponse deviceSetupResponse);

        void onSettingsUpdateFailed(int statusCode, ErrorResponse errorResponse);
    }

    //----------------------------------------------------------------------------------------------
    // WiFi
    //----------------------------------------------------------------------------------------------

    public interface VisibleWifiRetrievalListener {
        /**
         * Either argument can be null independently, when its JSON key is missing or the reply is
         * not a String.
         */
        void onVisibleWifiRetrievalSucceeded(List<DeviceSetupVisibleWifi> visibleWifiList, String currentWifiId);

        void onVisibleWifiRetrievalFailed(int statusCode, ErrorResponse errorResponse);
    }

    public interface WifiSettingsUpdateListener {
        void onWifiSettingsUpdateSucceeded(DeviceSetupResponse deviceSetupResponse);

        void onWifiSettingsUpdateFailed(int statusCode, ErrorResponse errorResponse);
    }

    //----------------------------------------------------------------------------------------------
    // Owner login
    //----------------------------------------------------------------------------------------------

    public interface OwnerLoginListener {
        void onOwnerLoginSucceeded(DeviceSetupResponse deviceSetupResponse);

        /**
         * statusCode is 0 when the username or password was rejected locally and no command was
         * sent.
         */
        void onOwnerLoginFailed(int statusCode, ErrorResponse errorResponse);
    }

    //----------------------------------------------------------------------------------------------
    // Owner signup
    //----------------------------------------------------------------------------------------------

    public interface OwnerSignupListener {
        /**
         * The response passed here is the one from the owner login that follows a successful
         * server signup.
         */
        void onOwnerSignupSucceeded(DeviceSetupResponse deviceSetupResponse);

        /**
         * Failures from every step of signup (local validation, device info, server signup and
         * device login) arrive here with that step's status code.
         */
        void onOwnerSignupFailed(int statusCode, ErrorResponse errorResponse);
    }
}
