/*
 * Gathers string key constants for settings, account, tutorial, help-overlay and messaging
 * entries. The interface is package-private, so only code in this package can reference or
 * implement it, and each field is implicitly public, static and final.
 */
package com.elmevel.tendsecure.util;

interface SharedPrefConstants {
    String WEBSITE_HOST_KEY = "website_host_key";
    String API_HOST_KEY = "api_host_key";
    String TEND_SERVER_KEY = "tend_server_key";
    String DEFAULT_SP_KEY = "tend_default_sp_key";
    /**
     * Keys are compared exactly, so the mixed snake_case and camelCase spellings must be kept as
     * written.
     */
    String ACCOUNT_USERNAME = "username";
    String ACCOUNT_PASSWORD = "password";
    String REMEMBER_ME = "rememberMe";
    String CAMERA_SETTING_ROTATION = "rotation";
    String CAMERA_SETTING_NIGHTVISION = "nightvision";
    String CAMERA_SETTING_AUDIOALERT = "audioalert";
    String MOBILE_NOTIFICATION = "mobile_notification";
    String NOTIFICATION_DESC = "notification_desc";
    String NOTIFICATION_MODE = "notificationMode";
    /**
     * The value starts with a space that is part of the key, so code must use this constant rather
     * than retype the text.
     */
    String SAVE_ACCOUNT_ONBORD = " saveAccountOnboard";
    String TUTORIAL_SHOWN_TALKBACK = "tutorial_shown_talkback";
    String TUTORIAL_SHOWN_VIDEO_TAP = "tutorial_shown_video_tap";
    String TUTORIAL_SHOWN_VIDEO_DOUBLE_TAP = "tutorial_shown_video_double_tap";
    String TUTORIAL_SHOWN_PREMIUM_SERVICE = "tutorial_shown_premium_service";
    String TUTORIAL_SHOWN_FACE_IDENTITY = "tutorial_shown_face_identity";
    String IS_CAM_SETUP = "camSetup";

    /**
     * Every value here is distinct; a new key must not reuse an existing string, or both constants
     * would name the same entry.
     */
    String IS_FIRST_USE = "is_first_use";

    // camera setting
    String CAMERA_SETTING_LIVE_TIMESTAMP = "liveTimestamp";
    String CAMERA_SETTING_RECORDING_TIMESTAMP = "recordingTimestamp";
    String CAMERA_SETTING_TIMEZONE = "timezone";
    String MOTION_DECT = "motionDetection";
    String EVENT_RECORDING = "event_recording";
    String APP_SETTING_TIME_DISPLAY = "timeDisplay";
    String FPS_VGA = "fpsVGA";
    String FPS_720P = "fps720p";
    String FPS_1080P = "fps1080p";

    // account version app support
    String APP_VERSION_SUPPORT_INFO = "app_version_support_info";
    String APP_VERSION_SUPPORT_DISPLAY_INFO = "app_version_support_display_info";

    // help overlays
    String OVERLAY_HELP_SHOWN_STATUS = "show_overlay_status";
    String TALKBACK_HELP_SHOWN_STATUS = "talkback_shown_status";
    String FACE_IDENTITY_HELP_SHOWN_STATUS = "face_identity_shown_status";
    String FDFR_ALERT_NEEDED = "fdfr_alert_needed";

    // camera capture mode
    String CAMERA_CAPTURE_MODE = "cameraCaptureMode";

    // Firebase Cloud Messaging
    String FCM_TOKEN = "fcmToken";
}
