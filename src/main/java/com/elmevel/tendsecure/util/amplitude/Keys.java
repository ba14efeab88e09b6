/*
 * Defines the string vocabulary for Amplitude analytics: dotted event names such as
 * "viewPage.live" or "auth.login", short property keys such as "name" or "duration(sec)", and
 * plain property values such as "success" or "p2p". Every entry is a public static String field on
 * one class, so callers read the fields directly with no instance and no setup order. Sections
 * group the strings by area: session, page views, results, camera, onboarding, auth and media
 * connection. Fields whose names end in Key hold property names, while the rest hold event names
 * or values.
 */
package com.elmevel.tendsecure.util.amplitude;

/**
 * None of the fields are final, so an assignment from any code changes the string that every later
 * reader of that field gets, process-wide.
 */
public class Keys {
    public static String amplitudeDefaultText = "n/a";

    //==================== Session ===================================
    public static String amplitudeHostKey = "host";
    /**
     * The session property keys are plain words with no dotted prefix, unlike the event names that
     * follow.
     */
    public static String amplitudePublicKeyHashKey = "publicKeyHash";

    //==================== View Page ====================
    //------------------ Common ---------------------
    public static String amplitudeLaunchView = "viewPage.launchView";
    /**
     * Page-view names share the "viewPage." prefix, but the suffix casing is not uniform ("Login"
     * versus "events"), so copy a name exactly rather than derive it from its neighbours.
     */
    public static String amplitudeIntroductionView = "viewPage.introductionView";
    public static String amplitudeLoginView = "viewPage.Login";
    public static String amplitudeEventsView = "viewPage.events";
    public static String amplitudeLiveView = "viewPage.live";
    public static String amplitudeCameraSettings = "viewPage.cameraSettings";
    public static String amplitudeMotionDetectionSettings = "viewPage.motionDetectionSettings";
    public static String amplitudeFaceDetectionList = "viewPage.faceDetectionList";
    public static String amplitudeAppSettingsView = "viewPage.appSettings";
    public static String amplitudeCameraControlView = "viewPage.cameraControlView";
    public static String amplitudeUpgradeCloudStorage = "viewPage.upgradeCloudStorage";
    //--------------------------------------------------
    //------------------ Special ---------------------
    public static String amplitudeAuthSslPinningFailed = "auth.sslPinningFailed";
    public static String amplitudeAuthLoseServerConnection = "auth.loseServerConnection";
    //--------------------------------------------------
    public static String amplitudeMediaTypeKey = "media.type";
    public static String amplitudeMediaVideo = "video";
    public static String amplitudeMediaAudio = "audio";
    //=============================================================

    //=================== Results =====================
    public static String amplitudeResultSuccess = "success";
    public static String amplitudeResultFailed = "failed";
    //=================================================

    //==================== camera information =====================
    public static String amplitudeCameraNameKey = "name";
    public static String amplitudeCameraModelKey = "camera.model";
    public static String amplitudeCameraOwnerKey = "owner";
    public static String amplitudeCameraOwnerSelf = "self";
    public static String amplitudeCameraOwnerFriend = "friend";
    public static String amplitudeCameraOnlineKey = "online";
    /**
     * The key text itself contains parentheses and a percent sign and must be sent exactly as
     * written.
     */
    public static String amplitudeCameraWifiPercentKey = "wifi(%)";
    /**
     * Holds the same string as amplitudeCameraModelKey, so both fields yield the one property name
     * "camera.model" and cannot be told apart downstream.
     */
    public static String amplitudeCameraSystemModelKey = "camera.model";
    public static String amplitudeCameraModelAllBle = "camera.allBluetoothCams";
    //==============================================================

    //================== Onboarding =============================
    public static String amplitudeOnboardingSignupView = "onboarding.signupView";
    public static String amplitudeOnboardingSetupLogin = "onboarding.setup.login";
    public static String amplitudeOnboardingSetupAccountSettings = "onboarding.setup.accountSettings";
    public static String amplitudeOnboardingSelectCameraType = "onboarding.selectCameraType";
    public static String amplitudeOnboardingWifi = "wifi";
    public static String amplitudeOnboardingBle = "bluetooth";
    public static String amplitudeOnboardingOtherCameraType = "onboarding.otherCameraType";
    public static String amplitudeOnboardingAccountSelect = "onboarding.accountSelect";
    public static String amplitudeOnboardingExistingUser = "user.existing";
    public static String amplitudeOnboardingNewUser = "user.new";
    public static String amplitudeOnboardingEnterPassword = "onboarding.enterPassword";
    public static String amplitudeOnboardingSelectCamera = "onboarding.selectCamera";
    public static String amplitudeOnboardingFinished = "onboarding.finished";
    public static String amplitudeOnboardingBleReconnect = "onboarding.bluetoothReconnect";
    /**
     * "bluetoothReconnect.success" drops the "onboarding." prefix that
     * amplitudeOnboardingBleReconnect carries.
     */
    public static String amplitudeOnboardingBleReconnectSuccess = "bluetoothReconnect.success";
    public static String amplitudeOnboardingSelectWifiNetwork = "onboarding.selectWifiNetwork";
    public static String amplitudeOnboardingManualNetwork = "onboarding.manualNetwork";
    public static String amplitudeOnboardingSelectionConfirmed = "onboarding.selectionConfirmed";
    public static String amplitudeOnboardingOneLastStep = "onboarding.oneLastStep";
    public static String amplitudeOnboardingWifiRefreshButtonPressed = "wifiRefresh";
    public static String amplitudeOnboardingCameraName = "onboarding.cameraName";
    public static String amplitudeOnboardingCameraPosition = "onboarding.cameraPosition";
    public static String amplitudeOnboardingUsernameKey = "username";
    public static String amplitudeOnboardingSsidKey = "SSID";
    public static String amplitudeOnboardingCameraNameKey = "cameraName";
    public static String amplitudeOnboardingAccountTypeKey = "account";
    public static String amplitudeOnboardingWifiStrengthKey = "wifiStrength";
    /**
     * Holds "connection", the same string as amplitudeMediaConnectionStausKey.
     */
    public static String amplitudeOnboardingConnectionKey = "connection";
    public static String amplitudeOnboardingSecurityProtocolKey = "securityProtocol";
    public static String amplitudeOnboardingFromAccountSettingKey = "fromAccountSetting";



    //================================================

    //================== Auth ================================
    public static String amplitudeAuthLogin = "auth.login";
    public static String amplitudeAuthLoginResultKey = "auth.login.result";
    public static String amplitudeAuthLoginFailedReason = "auth.login.failed.reason";
    public static String amplitudeLoginFromReconnection = "Reconnection";
    public static String amplitudeLoginFromCamOnboarding = "Onboarding";
    public static String amplitudeLoginFromLaunchView = "LaunchView";
    public static String amplitudeLoginFromLoginView = "LoginView";
    /**
     * "viewSource" is also the value of amplitudeMediaConnectionViewKey.
     */
    public static String amplitudeLoginViewSourceKey = "viewSource";
    public static String amplitudeLoginErrorTimeout = "login.error.timeout";
    public static String amplitudeLoginTimeDuration = "login.time.duration";
    /**
     * The unit in the key text is seconds, so a value under this key should be a count of seconds.
     */
    public static String amplitudeLoginTimeDurationKey = "duration(sec)";
    //========================================================


    //================ Media Connection ================
    public static String amplitudeMediaConnection = "media.connection";
    public static String amplitudeMediaConnectionTime = "media.connection.time";

    public static String amplitudeMediaConnectionStausKey = "connection";
    public static String amplitudeMediaConnectionTypeKey = "connection.type";
    public static String amplitudeMediaConnectionSessionTypeKey = "session.type";
    public static String amplitudeMediaconnectionFailedReasonKey = "failed.reason";
    /**
     * "start video" contains a space, unlike the other values in this section.
     */
    public static String amplitudeMediaConnectionFromStartVideo = "start video";
    public static String amplitudeMediaConnectionViewKey = "viewSource";
    /**
     * These hold the same strings as amplitudeCameraNameKey ("name") and
     * amplitudeLoginTimeDurationKey ("duration(sec)").
     */
    public static String amplitudeMediaConnectionTimeDeviceNameKey = "name";
    public static String amplitudeMediaConnectionTimeDurationKey = "duration(sec)";

    public static String amplitudeMediaConnectionRequested = "requested";
    /**
     * The transport values are upper-case, while the session types "server" and "p2p" are
     * lower-case.
     */
    public static String amplitudeMediaConnectionTypeRTP = "RTP";
    public static String amplitudeMediaConnectionTypeTCP = "TCP";
    public static String amplitudeMediaSessionTypeServer = "server";
    public static String amplitudeMediaSessionTypeP2P = "p2p";

    /**
     * "timeout" is a plain value, distinct from the event name "login.error.timeout".
     */
    public static String amplitudeMediaconnectionFailedReasonTimeout = "timeout";

    //===================================================
}
