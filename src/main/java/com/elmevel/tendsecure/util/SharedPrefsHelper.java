/*
 * Persists the app's user settings, account fields, server hosts and one-off UI flags as key/value
 * pairs in one private SharedPreferences file, with a static getter and setter per setting. Each
 * call looks the file up again through the supplied Context, so the class holds no state and a
 * reader sees whatever a writer stored under the same literal key. Getters fall back to a fixed
 * default when a key was never written. Some methods return a default or do nothing for a null
 * Context, while others require one. The app-version display map is stored as Gson JSON and
 * validated on both write and read, and the three host getters rewrite a legacy stored host to the
 * current default when they read it.
 */
package com.elmevel.tendsecure.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.renriza.mobilesdk.AppVersionInfo;
import com.renriza.mobilesdk.ISO8601DateFormat;
import com.renriza.mobilesdk.UiSettingClockType;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All members are static, so callers never create an instance. Setters that use commit() write to
 * disk synchronously on the calling thread. Setters that use apply() update the in-memory values
 * at once and write to disk in the background.
 */
public class SharedPrefsHelper implements SharedPrefConstants {

    /**
     * Stores the map as JSON only if it passes validation. A null map removes the stored entry. An
     * invalid map returns early and leaves any earlier stored value untouched rather than clearing
     * it.
     */
    public static void setAppVersionSupportDisplayInfo(final Context context, final Map<String, String> appVersionSupportDisplayInfo) {
        if (context == null)
            return;

        // Every method opens the same file name in MODE_PRIVATE. A difference in either argument
        // would split settings across separate files.
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefsStore.edit();

        if (appVersionSupportDisplayInfo == null) {
            // Clear the prefs
            prefsEditor.putString("app_version_support_display_info", null);
            prefsEditor.apply();
            return;
        }

        // Validation runs before serializing. A map with no parseable lastDisplayedDate, or with
        // an UNKNOWN status, never reaches storage.
        if (!isValidAppVersionSupportDisplayInfo(appVersionSupportDisplayInfo))
            return; // Make sure the Map is valid before setting it

        // Pretty printing adds line breaks and indentation to the stored text, which the plain
        // Gson reader in getAppVersionSupportDisplayInfo parses just as well. With String keys,
        // complex-key serialization still produces an ordinary JSON object.
        final Gson gson = new GsonBuilder().enableComplexMapKeySerialization().setPrettyPrinting().create();
        final String jsonString = gson.toJson(appVersionSupportDisplayInfo, new TypeToken<HashMap<String, String>>(){}.getType());

        if (jsonString == null || jsonString.isEmpty())
            return;

        prefsEditor.putString("app_version_support_display_info", jsonString);
        prefsEditor.apply();
    }

    /**
     * Returns null in three cases: a null Context, an absent entry, or a stored map that fails
     * validation. In the last case it also deletes the entry, so later reads return null without
     * parsing again.
     */
    public static Map<String, String> getAppVersionSupportDisplayInfo(final Context context) {
        if (context == null)
            return null;

        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefsStore.edit();

        final String jsonString = prefsStore.getString("app_version_support_display_info", null);
        if (jsonString == null)
            return null; // No info present in the prefs, return null

        final Gson gson = new Gson();
        // Stored text that is not valid JSON makes Gson throw JsonSyntaxException here. The
        // exception propagates to the caller rather than clearing the entry.
        final Map<String, String> appVersionSupportDisplayInfo = gson.fromJson(jsonString, new TypeToken<HashMap<String, String>>(){}.getType());

        // A value written before the current validation rules, or edited outside this class, is
        // removed here. The map is only returned if it still meets them.
        if (!isValidAppVersionSupportDisplayInfo(appVersionSupportDisplayInfo)) {
            prefsEditor.putString("app_version_support_display_info", null);
            prefsEditor.apply();
            return null; // Make sure the Map is valid before returning it
        }

        return appVersionSupportDisplayInfo;
    }

    /**
     * Neither talkback method checks for a null Context, so callers must pass one. Uses apply, so
     * the flag reaches disk asynchronously.
     */
    public static void setTalkbackHelpShownStatus(final Context context, final boolean showStatus) {
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefsStore.edit();

        prefsEditor.putBoolean("talkback_shown_status", showStatus);
        prefsEditor.apply();
    }

    public static boolean getTalkbackHelpShownStatus(final Context context) {
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        // Defaults to false, so the help counts as not yet shown until a setter stores true.
        return prefsStore.getBoolean("talkback_shown_status", false);
    }

    /**
     * On API level 19 or lower, every page reports shown, so those devices skip the tutorial
     * entirely.
     */
    public static boolean isTutorialPageShown(final Context context, final int pageNumber) {
        if (Build.VERSION.SDK_INT <= 19) {
            return true;
        }
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        // Pages 1 to 5 each map to their own flag, which is false until setTutorialPageShown
        // records it. For example, page 3 on API 28 with nothing stored returns false.
        switch (pageNumber){
            case 1:
                return prefsStore.getBoolean("tutorial_shown_video_tap", false);
            case 2:
                return prefsStore.getBoolean("tutorial_shown_video_double_tap", false);
            case 3:
                return prefsStore.getBoolean("tutorial_shown_talkback", false);
            case 4:
                return prefsStore.getBoolean("tutorial_shown_face_identity", false);
            case 5:
                return prefsStore.getBoolean("tutorial_shown_premium_service", false);
            default:
                // Any page number outside 1 to 5 also reports shown; for example, page 6 returns
                // true.
                return true;
        }
    }

    /**
     * Only ever stores true, so no method here resets a page. The five page-to-key pairs must stay
     * identical to those in isTutorialPageShown.
     */
    public static void setTutorialPageShown(final Context context, final int pageNumber) {
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefsStore.edit();
        switch (pageNumber){
            case 1:
                prefsEditor.putBoolean("tutorial_shown_video_tap", true);
                break;
            case 2:
                prefsEditor.putBoolean("tutorial_shown_video_double_tap", true);
                break;
            case 3:
                prefsEditor.putBoolean("tutorial_shown_talkback", true);
                break;
            case 4:
                prefsEditor.putBoolean("tutorial_shown_face_identity", true);
                break;
            case 5:
                prefsEditor.putBoolean("tutorial_shown_premium_service", true);
                break;
        }
        // A page number outside 1 to 5 reaches here with an empty edit, so the commit changes
        // nothing. The commit's boolean result is ignored, so a failed write goes unnoticed.
        prefsEditor.commit();
    }

    public static void setOverlayHelpShownStatus(final Context context, final boolean showStatus) {
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefsStore.edit();

        prefsEditor.putBoolean("show_overlay_status", showStatus);
        prefsEditor.apply();
    }

    /**
     * Returns false for a null Context, the same as the unset default.
     */
    public static boolean getOverlayHelpShownStatus(final Context context) {
        if (context == null)
            return false;

        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        return prefsStore.getBoolean("show_overlay_status", false);
    }

    /**
     * Returns false both for a null Context and when setup was never flagged.
     */
    public static boolean isDoingCamSetup(final Context context) {
        if (context == null)
            return false;
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        return prefsStore.getBoolean("camSetup", false);
    }

    /**
     * Uses commit, so the setup flag is on disk before the caller continues. A null Context is not
     * guarded against here.
     */
    public static void setIsDoingCamSetup(final Context context, final boolean doingIt) {
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefsStore.edit();

        prefsEditor.putBoolean("camSetup", doingIt);
        prefsEditor.commit();
    }

    /**
     * Frame rates are stored per resolution as plain ints without range checks, so any value,
     * including zero or a negative number, is kept as given.
     */
    public static void setFps1080p(final Context context, int fps) {
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefsStore.edit();

        prefsEditor.putInt("fps1080p", fps);
        prefsEditor.commit();
    }

    public static int getFps1080p(final Context context) {
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        // Returns 0 when no rate was stored. Callers can tell an unset rate from a stored one only
        // if nothing ever stores 0.
        return prefsStore.getInt("fps1080p", 0);
    }

    public static void setFps720p(final Context context, int fps) {
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefsStore.edit();

        prefsEditor.putInt("fps720p", fps);
        prefsEditor.commit();
    }

    public static int getFps720p(final Context context) {
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        // Returns 0 when unset, as with the other resolutions.
        return prefsStore.getInt("fps720p", 0);
    }

    public static void setFpsVGA(final Context context, int fps) {
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefsStore.edit();

        prefsEditor.putInt("fpsVGA", fps);
        prefsEditor.commit();
    }

    public static int getFpsVGA(final Context context) {
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        // Returns 0 when unset, as with the other resolutions.
        return prefsStore.getInt("fpsVGA", 0);
    }

    public static void setSaveAccountFromOnboard(final Context context, final boolean saved) {
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefsStore.edit();
        // The key begins with a space, and isSaveAccountFromOnboarding reads the identical string.
        // Both must change together, or the stored value can no longer be reached.
        prefsEditor.putBoolean(" saveAccountOnboard", saved);
        prefsEditor.commit();
    }

    /**
     * Returns false for a null Context or when the flag was never set.
     */
    public static boolean isSaveAccountFromOnboarding(final Context context) {
        if (context == null)
            return false;
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        return prefsStore.getBoolean(" saveAccountOnboard", false);
    }

    public static void saveFCMToken(Context context, String token) {
        SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefsStore.edit();

        prefsEditor.putString("fcmToken", token);
        // apply updates the in-memory copy first, so a getFCMToken call right after this sees the
        // new token even before the disk write ends.
        prefsEditor.apply();
    }

    public static String getFCMToken(Context context) {
        SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        // Returns an empty string when no token was saved, and also after saveFCMToken(null),
        // because a null put removes the key.
        String token = prefsStore.getString("fcmToken", ""); // default empty token

        return token;
    }

    public static void setMobileNotificationMode(final Context context, final String uiSettingsModeLabel) {
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefsStore.edit();
        // The mode label is stored as free text without validation. The getter returns exactly
        // what was stored.
        prefsEditor.putString("notificationMode", uiSettingsModeLabel);
        prefsEditor.commit();
    }

    public static String getMobileNotificationMode(final Context context) {
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        // Defaults to the label "Off" when no mode was stored.
        return prefsStore.getString("notificationMode", "Off");
    }

    public static void setMotionDetectionMode(final Context context, final String uiSettingsModeLabel) {
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefsStore.edit();
        prefsEditor.putString("motionDetection", uiSettingsModeLabel);
        prefsEditor.commit();
    }

    public static String getMotionDetectionMode(final Context context) {
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        // Defaults to the label "Disabled" when no mode was stored.
        return prefsStore.getString("motionDetection", "Disabled");
    }

    public static void setRememberMe(final Context context, final boolean rememberMe) {
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefsStore.edit();
        prefsEditor.putBoolean("rememberMe", rememberMe);
        prefsEditor.commit();
    }

    /**
     * The two fallbacks differ: a null Context gives false, but a Context with nothing stored
     * gives true.
     */
    public static boolean isRememberMe(final Context context) {
        if (context == null)
            return false;
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        return prefsStore.getBoolean("rememberMe", true);
    }

    public static void setNotificationDesc(final Context context, final String desc) {
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefsStore.edit();
        prefsEditor.putString("notification_desc", desc);
        prefsEditor.commit();
    }

    public static String getNotificationDesc(final Context context) {
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        // Defaults to the text "Set time" when no description was stored.
        return prefsStore.getString("notification_desc", "Set time");
    }

    public static void setEventRecordingEnabled(final Context context, final boolean enabled) {
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefsStore.edit();
        prefsEditor.putBoolean("event_recording", enabled);
        prefsEditor.commit();
    }

    /**
     * Returns false for a null Context or when recording was never enabled.
     */
    public static boolean isEventRecordingEnabled(final Context context) {
        if (context == null)
            return false;
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        return prefsStore.getBoolean("event_recording", false);
    }

    public static void setNotificationEnabled(final Context context, final boolean enabled) {
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefsStore.edit();
        prefsEditor.putBoolean("mobile_notification", enabled);
        prefsEditor.commit();
    }

    /**
     * Returns false for a null Context or when notifications were never enabled.
     */
    public static boolean isNotificationEnabled(final Context context) {
        if (context == null)
            return false;
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        return prefsStore.getBoolean("mobile_notification", false);
    }

    /**
     * Both fields are written in one commit, so they are stored together. A null argument removes
     * its key, after which the matching getter returns an empty string.
     */
    public static void saveAccount(final Context context, final String username, final String password) {
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefsStore.edit();
        prefsEditor.putString("username", username);
        prefsEditor.putString("password", password);
        prefsEditor.commit();
    }

    /**
     * Writes empty strings rather than removing the keys. getUsername and getPassword return an
     * empty string either way, so callers cannot tell a cleared account from one never saved.
     */
    public static void clearAccount(final Context context) {
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefsStore.edit();
        prefsEditor.putString("username", "");
        prefsEditor.putString("password", "");
        prefsEditor.commit();
    }

    public static String getUsername(final Context context) {
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        return prefsStore.getString("username", "");
    }

    public static String getPassword(final Context context) {
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        return prefsStore.getString("password", "");
    }

    /**
     * Defaults to true, so a fresh install reports first use until setFirstUseFlag(false) is
     * stored.
     */
    public static boolean isFirstUse(final Context context) {
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        return prefsStore.getBoolean("is_first_use", true);
    }

    public static void setFirstUseFlag(final Context context, final boolean isFirstUse) {
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefsStore.edit();
        prefsEditor.putBoolean("is_first_use", isFirstUse);
        prefsEditor.commit();
    }

    /**
     * A null Context is ignored silently. The write uses apply, so it finishes in the background.
     */
    public static void setLoginHost(final Context _context, String loginHost) {
        if(_context == null) return;

        final SharedPreferences prefsStore = _context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefsStore.edit();
        prefsEditor.putString("tend_server_key", loginHost);
        prefsEditor.apply();
    }

    /**
     * Returns the default host for a null Context or an unset key. A stored value equal to the
     * single legacy host is swapped for the default and written back. Any other stored value is
     * returned unchanged.
     */
    public static String getLoginHost(final Context _context) {
        if(_context == null) return "server.primary.example";
        String loginHost =  _context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE).getString("tend_server_key", "server.primary.example");

        // a legacy host is replaced by the default one
        if(Collections.singletonList("server.legacy.example").contains(loginHost)) {
            loginHost = "server.primary.example";
            // Writing back means later reads find the default and skip this branch. It also means
            // a getter call can trigger an asynchronous disk write.
            setLoginHost(_context, loginHost);
        }
        return loginHost;
    }

    public static void setApiHost(final Context _context, String apiHost) {
        if(_context == null) return;

        final SharedPreferences prefsStore = _context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefsStore.edit();
        prefsEditor.putString("api_host_key", apiHost);
        prefsEditor.apply();
    }

    /**
     * Follows the same pattern as getLoginHost, with its own key, default and single legacy host.
     * A null Context returns the default without touching storage.
     */
    public static String getApiHost(final Context _context) {
        if(_context == null) return "web.primary.example";
        String apiHost =  _context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE).getString("api_host_key", "web.primary.example");

        // a legacy host is replaced by the default one
        if(Collections.singletonList("www.legacy.example").contains(apiHost)) {
            apiHost = "web.primary.example";
            setApiHost(_context, apiHost);
        }
        return apiHost;
    }

    public static void setWebsiteHost(final Context _context, String websiteHost) {
        if(_context == null) return;

        final SharedPreferences prefsStore = _context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefsStore.edit();
        prefsEditor.putString("website_host_key", websiteHost);
        prefsEditor.apply();
    }

    /**
     * Uses the same default as getApiHost but a separate key. Either of two legacy hosts is
     * replaced: reading the second one, for example, returns the default and stores it.
     */
    public static String getWebsiteHost(final Context _context) {
        if(_context == null) return "web.primary.example";
        String websiteHost =  _context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE).getString("website_host_key", "web.primary.example");

        // legacy hosts are replaced by the default one
        List<String> rejectedHosts = Arrays.asList("app.legacy-one.example", "app.legacy-two.example");
        if(rejectedHosts.contains(websiteHost)) {
            websiteHost = "web.primary.example";
            setWebsiteHost(_context, websiteHost);
        }

        return websiteHost;
    }

    /**
     * Falls back to Constants.TEND_WIFI_GATEWAY for a null Context or an unset key. Unlike the
     * other hosts, no legacy value is rewritten here.
     */
    public static String getAccessPointHost(final Context _context) {
        if(_context == null) return Constants.TEND_WIFI_GATEWAY;
        return _context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE).getString("access_point_host_key", Constants.TEND_WIFI_GATEWAY);
    }

    public static void setAudioAlertMode(final Context context, final String uiSettingsModeLabel) {
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefsStore.edit();
        prefsEditor.putString("audioalert", uiSettingsModeLabel);
        prefsEditor.commit();
    }

    public static String getAudioAlertMode(final Context context) {
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        // Defaults to the label "Off" when no mode was stored.
        return prefsStore.getString("audioalert", "Off");
    }

    public static void setNightVisionMode(final Context context, final String uiSettingsModeLabel) {
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefsStore.edit();
        prefsEditor.putString("nightvision", uiSettingsModeLabel);
        prefsEditor.commit();
    }

    public static String getNightVisionMode(final Context context) {
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        // Defaults to the label "Auto" when no mode was stored.
        return prefsStore.getString("nightvision", "Auto");
    }

    public static void setTimeZoneId(final Context context, final String timezoneId) {
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefsStore.edit();
        prefsEditor.putString("timezone", timezoneId);
        prefsEditor.commit();
    }

    public static String getTimezoneId(final Context context) {
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        // Returns the stored zone string as is, without conversion, and defaults to the
        // descriptive name "Pacific Standard Time".
        return prefsStore.getString("timezone", "Pacific Standard Time");
    }

    public static void setRotationMode(final Context context, final String rotationMode) {
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefsStore.edit();
        prefsEditor.putString("rotation", rotationMode);
        prefsEditor.commit();
    }

    public static String getRotationMode(final Context context) {
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        // Defaults to the label "Regular" when no rotation was stored.
        return prefsStore.getString("rotation", "Regular");
    }

    public static void setSnapShotMode(final Context context, final boolean snapShotMode) {
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefsStore.edit();
        prefsEditor.putBoolean("cameraCaptureMode", snapShotMode);
        prefsEditor.commit();
    }

    public static boolean getSnapShotMode(final Context context) {
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        // Defaults to true, so snapshot mode counts as on until false is stored.
        return prefsStore.getBoolean("cameraCaptureMode", true);
    }

    /**
     * Each profile has its own flag, keyed by the prefix plus the id; for example, id "42" reads
     * "fdfr_alert_needed_42". Defaults to true, so an alert is due for any profile never recorded.
     * A null or empty id returns false without reading storage.
     */
    public static boolean isFdfrProfileAlertNeeded(final Context context, final String profileId) {
        if (profileId == null || profileId.isEmpty())
            return false;

        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        return prefsStore.getBoolean("fdfr_alert_needed_" + profileId, true);
    }

    public static void setFdfrProfileAlertNeeded(final Context context, final String profileId, final boolean isAlertNeeded) {
        // Skipping a null or empty id keeps the bare prefix from ever being written as a key.
        if (profileId == null || profileId.isEmpty())
            return;

        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefsStore.edit();
        prefsEditor.putBoolean("fdfr_alert_needed_" + profileId, isAlertNeeded);
        prefsEditor.commit();
    }

    public static void setTimeDisplay(final Context context, final Integer timeDisplayId) {
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefsStore.edit();
        // putInt unboxes the Integer, so a null timeDisplayId throws NullPointerException before
        // anything is written.
        prefsEditor.putInt("timeDisplay", timeDisplayId);
        prefsEditor.commit();
    }

    public static Integer getTimeDisplay(final Context context) {
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        // Defaults to the 12-hour clock type's int value, so an unset preference reads as a
        // 12-hour display.
        return prefsStore.getInt("timeDisplay", UiSettingClockType.CLOCK_12HR.getIntValue());
    }

    public static void setLiveTimestampStatus(final Context context, final boolean show) {
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefsStore.edit();
        prefsEditor.putBoolean("liveTimestamp", show);
        prefsEditor.commit();
    }

    public static boolean getLiveTimestampStatus(final Context context) {
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        // Defaults to false, so the live timestamp is hidden until enabled.
        return prefsStore.getBoolean("liveTimestamp", false);
    }

    public static void setRecordingTimestampStatus(final Context context, final boolean show){
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefsStore.edit();
        prefsEditor.putBoolean("recordingTimestamp", show);
        prefsEditor.commit();
    }

    public static boolean getRecordingTimestampStatus(final Context context){
        final SharedPreferences prefsStore = context.getSharedPreferences("tend_default_sp_key", Context.MODE_PRIVATE);
        // Defaults to false, so recording timestamps are hidden until enabled.
        return prefsStore.getBoolean("recordingTimestamp", false);
    }

    // Helpers

    private static boolean isValidAppVersionSupportDisplayInfo(final Map<String, String> appVersionSupportDisplayInfo) {
        // Accepts a map only if three things hold: lastDisplayedDate is non-empty and parses as
        // ISO 8601, appVersionStatus is non-empty and maps to a status other than UNKNOWN, and
        // supportedThrough is either absent or parseable. A map with a valid date and a known
        // status but no supportedThrough passes.
        if (appVersionSupportDisplayInfo == null)
            return false;

        final String lastDisplayedDate = appVersionSupportDisplayInfo.get("lastDisplayedDate");
        final Date lastDisplayed = ISO8601DateFormat.parse(lastDisplayedDate);
        if (lastDisplayedDate == null || lastDisplayedDate.isEmpty() || lastDisplayed == null)
            return false;

        final String appVersionStatus = appVersionSupportDisplayInfo.get("appVersionStatus");
        final AppVersionInfo.Status status = AppVersionInfo.Status.statusForStringValue(appVersionStatus);
        if (appVersionStatus == null || appVersionStatus.isEmpty() || status == AppVersionInfo.Status.UNKNOWN)
            return false;

        final String supportedThrough = appVersionSupportDisplayInfo.get("supportedThrough");
        // supportedThrough is optional. Only a present value that fails to parse rejects the map.
        if (supportedThrough != null && ISO8601DateFormat.parse(supportedThrough) == null)
            return false;

        return true;
    }

}
