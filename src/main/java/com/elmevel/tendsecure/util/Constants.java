/*
 * Holds the app-wide fixed values in one place: the app's names, camera model names, client and
 * server identifiers, push and device key names, font files and asset folders, web page URLs,
 * typography choices, and the string keys used by bundles, deep links, dialog fragments and
 * preferences. Callers read the fields directly; the class has no methods or state.
 * AppRatingTracker, for example, formats APP_DISPLAY_NAME into its first rating dialog title.
 */
package com.elmevel.tendsecure.util;

import com.elmevel.tendsecure.model.TendFontType;

public class Constants {

    /**
     * APP_NAME and APP_DISPLAY_NAME hold the same text but are separate fields; the rating dialog
     * title reads APP_DISPLAY_NAME, so changing only APP_NAME leaves that title as it is.
     */
    public static final String APP_NAME = "Vigil";
    public static final String APP_DISPLAY_NAME = "Vigil";
    public static final int DEV_BUILD_NUMBER = 0;

    public static final String MINION_CAM = "MinionCam";
    public static final String STUART_CAM = "StuartCam";
    public static final String FLEXI_CAM = "FlexiCam";
    public static final String LYNX_PRO = "LynxPro";
    public static final String LYNX_INDOOR = "LynxIndoor";
    public static final String LYNX_INDOOR2 = "LynxIndoor2";
    public static final String LYNX_SOLAR = "LynxSolar";

    // Client specific
    public static final String PARTNER_ID = "Tend";
    public static final String APP_LANGUAGE_ID = "0";

    // Server stuff
    public static final String CN_SERVER_IP = "mobileserver.renriza.com.cn";
    /**
     * API_HOST and WEBSITE_HOST hold the same host but stay separate fields, so each can be
     * changed on its own.
     */
    public static final String LOGIN_HOST = "server.us.vigil-platform.example";
    public static final String API_HOST = "web.us.vigil-platform.example";
    public static final String WEBSITE_HOST = "web.us.vigil-platform.example";
    public static final String TEND_WIFI_GATEWAY = "10.68.68.22";

    //push
    public static final String TEND_SENDER_ID = "YOUR_FCM_SENDER_ID";
    /**
     * These are key strings, so any code that writes or reads the matching data has to use these
     * exact values.
     */
    public static final String TEND_FCM_KEY = "payload";
    //device specific key
    public static final String TEND_DEVICE_ALIAS = "deviceAlias";
    public static final String TEND_DEVICE_ID = "deviceId";

    // Fonts
    public static final String NOVOCENTO_SANS_WIDE_BOOK = "Synthview - Novecento sans wide Book.otf";
    /**
     * These are bare file names, unlike TEND_FONT, which carries its folder in the path; the
     * PATH_TO_ folders are kept separately from the names.
     */
    public static final String NOVOCENTO_SANS_WIDE_BOLD = "Synthview - Novecento sans wide Bold.otf";
    public static final String NOBEL_BOLD = "Font Bureau - Nobel-Bold.ttf";
    public static final String NOBEL_LIGHT = "Font Bureau - Nobel-Light.ttf";
    public static final String GOTHAM_ROUNDED_LIGHT = "gotham-rounded-light.otf";
    public static final String MONTSERRAT_LIGHT = "Montserrat-Light.ttf";
    public static final String MONTSERRAT_REGULAR = "Montserrat-Regular.ttf";
    public static final String MONTSERRAT_SEMI_BOLD = "Montserrat-SemiBold.ttf";
    public static final String TEND_FONT = "fonts/tend/tend-webfont.ttf";

    /**
     * Each folder path ends with a slash.
     */
    public static final String PATH_TO_NOVOCENTO_FONTS = "fonts/novocento/";
    public static final String PATH_TO_NOBEL_LIGHT_FONTS = "fonts/nobel-light/";
    public static final String PATH_TO_GOTHAM_ROUNDED_LIGHT = "fonts/gotham-rounded-light/";
    public static final String PATH_TO_MONTSERRAT = "fonts/montserrat/";

    // Web page URL for the UserManual
    public static final String USER_MANUAL = "https://www.vigil.example/pdfs/LynxIndoor-User-Manual.pdf";
    // Web page URL for the Privacy Policy Manual
    public static final String PRIVACY_POLICY_URL = "http://www.vigil-legal.example/privacy_mobile?hideLink=true";
    // Web page URL for the Terms of Service Manual
    public static final String TOS_URL = "http://www.vigil-legal.example/terms?hideLink=true";
    // Web page URL for the "Buy the device from us"
    public static final String BUY_THE_DEVICE_URL = "https://www.vigil.example/collections/lynx";
    // Web page URL for the "About Us"
    public static final String ABOUT_URL = "https://www.vigil.example/pages/about";

    public static final float LETTER_SPACING = 0.05f;

    // Font-specific stuff
    public static final TendFontType FONT_H1 = TendFontType.MONTSERRAT_SEMI_BOLD;
    /**
     * Each text style pairs a TendFontType here with the ALL_CAPS flag of the same prefix below.
     * The H1 exception uses the regular weight instead of semi-bold and, unlike H1, is not
     * upper-cased.
     */
    public static final TendFontType FONT_H1_EXCEPTION = TendFontType.MONTSERRAT_REGULAR;
    public static final TendFontType FONT_H2 = TendFontType.MONTSERRAT_REGULAR;
    public static final TendFontType FONT_BODY_COPY = TendFontType.MONTSERRAT_LIGHT;

    public static final boolean FONT_H1_ALL_CAPS = true;
    public static final boolean FONT_H1_EXCEPTION_ALL_CAPS = false;
    public static final boolean FONT_H2_ALL_CAPS = true;
    public static final boolean FONT_BODY_COPY_ALL_CAPS = false;

    // Bundle keys
    public static final String FACE_LIB_COUNT = "faceLibCount";
    /**
     * The code that puts an extra and the code that reads it must use the same constant, or the
     * reader gets its default.
     */
    public static final String FILTER_MODEL = "filterModel";
    public static final String EVENT_ID = "eventId";
    public static final String IS_BIPA_RESTRICTED = "isBipaRestricted";

    // Deeplink constants
    public static final String DEEP_LINK_PATH_STREAM = "stream";
    /**
     * The DEEP_LINK_PATH_ values are path segment strings and DEEP_LINK_QUERY_PARAM_TOKEN_KEY is a
     * query parameter name, while the two BUNDLE keys name bundle entries.
     */
    public static final String DEEP_LINK_PATH_DEVICES = "devices";
    public static final String DEEP_LINK_QUERY_PARAM_TOKEN_KEY = "accessToken";
    public static final String DEEP_LINK_BUNDLE_ACTION_KEY = "action";
    public static final String DEEP_LINK_BUNDLE_OAUTH2_TOKEN_KEY = "oauth2Token";

    // Dialog fragment tags
    public static final String LOGIN_PROGRESS_FRAGMENT = "loginFrag";
    /**
     * The two tags differ so that each dialog fragment can be told apart from the other.
     */
    public static final String SERVER_DIALOG_FRAGMENT = "serverDialogFragment";

    // Preference keys
    public static final String PREF_KEY_ADVANCED_MODE = "advanced_mode";
    /**
     * The stored entry is found by this exact text, so changing the value loses the saved setting
     * for existing users.
     */
    public static final String PREF_KEY_MEDIA_CONNECTION_TYPE = "media_connection_type";

}
