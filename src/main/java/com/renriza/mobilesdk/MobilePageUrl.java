/*
 * Builds a page URL from a server-supplied pattern by replacing three placeholders: {{authority}}
 * with the website host, {{params}} with a query string, and {{routeParams}} with a second
 * query-style string. Only keys listed in params or routeParams get through. For several
 * well-known query keys, values the caller leaves out are filled in from the current user, the SDK
 * config, the default locale or the app's package info.
 */
package com.renriza.mobilesdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.renriza.im.ServerManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MobilePageUrl {
    @Expose @SerializedName("urlPattern") private String urlPattern;
    @Expose @SerializedName("params") private List<String> params;
    @Expose @SerializedName("routeParams") private List<String> routeParams;
    @Expose @SerializedName("descr") private String description;

    /**
     * Returns null when no pattern was deserialized. Caller entries are appended in the map's key
     * iteration order, and only if the key is listed in params and the value is non-null and
     * non-empty. These values go in exactly as given, with no URL encoding, whereas username and u
     * are encoded below.
     */
    public String getMobilePageUrl(Map<String, String> queryParams, Map<String, String> routeParamValues) {
        if (urlPattern == null) {
            return null;
        }

        String authority = ServerManager.getWebsiteHost();
        // The string starts as "?" so that a length of 1 later means nothing was added. For
        // example, params ["userId"], no caller map and user id 42 give "?userId=42&", which is
        // trimmed to "?userId=42".
        String queryParamStr = "?";
        // Parse querystring params
        if (params != null) {
            if (queryParams != null) {
                for (String paramKey : queryParams.keySet()) {
                    if (params.contains(paramKey)) {
                        String paramValue = queryParams.get(paramKey);
                        if (paramValue != null && !paramValue.isEmpty()) {
                            queryParamStr += paramKey + "=" + paramValue + "&";
                        }
                    }
                }
            }

            // Auto-fill checks containsKey, not the value. So a caller entry for userId with a
            // null or empty value blocks the auto-fill and is also skipped by the loop above,
            // which leaves userId out of the URL entirely.
            if (params.contains("userId") && (queryParams == null || !queryParams.containsKey("userId"))) {
                RenrizaUser user = UsersManager.getInstance().getCurrentUser();
                if (user != null) {
                    String userId = user.getUserId();
                    if (userId != null && !userId.isEmpty()) {
                        queryParamStr += "userId=" + userId + "&";
                    }
                }
            }

            if (params.contains("username") && (queryParams == null || !queryParams.containsKey("username"))) {
                RenrizaUser user = UsersManager.getInstance().getCurrentUser();
                if (user != null) {
                    String username = user.getUsername();
                    if (username != null && !username.isEmpty()) {
                        try {
                            // If the UTF-8 encoding throws, the stack trace is printed and only
                            // this parameter is dropped; the rest of the URL is still built.
                            queryParamStr += "username=" + URLEncoder.encode(username, "UTF-8") + "&";
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            if (params.contains("u") && (queryParams == null || !queryParams.containsKey("u"))) {
                RenrizaUser user = UsersManager.getInstance().getCurrentUser();
                if (user != null) {
                    String username = user.getUsername();
                    if (username != null && !username.isEmpty()) {
                        try {
                            // Flag 0 is Base64.DEFAULT, which ends the output with a newline. That
                            // final newline is cut off, and the result is URL-encoded because
                            // Base64 can contain '+', '/' and '='.
                            String base64Str = Base64.encodeToString(username.getBytes("UTF-8"), 0);
                            if (base64Str.endsWith("\n")) {
                                base64Str = base64Str.substring(0, base64Str.length() - 1);
                            }
                            String uriEncodedBase64Str = URLEncoder.encode(base64Str, "UTF-8");
                            queryParamStr += "u=" + uriEncodedBase64Str + "&";
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            if (params.contains("locale") && (queryParams == null || !queryParams.containsKey("locale"))) {
                queryParamStr += "locale=" + RequestSender.localeToTag(Locale.getDefault()) + "&";
            }

            if (params.contains("partnerId") && (queryParams == null || !queryParams.containsKey("partnerId"))) {
                // This value is appended without the null or empty check the other auto-filled
                // values get.
                String partnerId = SdkConfig.getPartnerId();
                queryParamStr += "partnerId=" + partnerId + "&";
            }

            if (params.contains("appVersion") && (queryParams == null || !queryParams.containsKey("appVersion"))) {
                Context appContext = SdkConfig.getAppContext();
                if (appContext != null) {
                    PackageManager packageManager = appContext.getPackageManager();
                    if (packageManager != null) {
                        try {
                            // Uses the versionName of the running app's own package; if the
                            // package lookup throws, only appVersion is left out.
                            String appVersion = packageManager.getPackageInfo(appContext.getPackageName(), 0).versionName;
                            if (appVersion != null && !appVersion.isEmpty()) {
                                queryParamStr += "appVersion=" + appVersion + "&";
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Every append ends with '&', so exactly one trailing '&' is removed here.
            if (queryParamStr.endsWith("&")) {
                queryParamStr = queryParamStr.substring(0, queryParamStr.length() - 1);
            }
        }

        // A bare "?" becomes empty, so a pattern with {{params}} and no usable values gets no
        // stray question mark.
        if (queryParamStr.length() <= 1) {
            queryParamStr = "";
        }

        // Route parameters are filtered the same way, but no keys are auto-filled. The result also
        // starts with "?", so {{routeParams}} receives text such as "?id=7".
        String routeParamStr = "?";
        if (routeParams != null) {
            if (routeParamValues != null) {
                for (String paramKey : routeParamValues.keySet()) {
                    if (routeParams.contains(paramKey)) {
                        String paramValue = routeParamValues.get(paramKey);
                        if (paramValue != null && !paramValue.isEmpty()) {
                            routeParamStr += paramKey + "=" + paramValue + "&";
                        }
                    }
                }
            }

            if (routeParamStr.endsWith("&")) {
                routeParamStr = routeParamStr.substring(0, routeParamStr.length() - 1);
            }
        }

        if (routeParamStr.length() <= 1) {
            routeParamStr = "";
        }

        // String.replace replaces every occurrence, so each placeholder may appear more than once
        // in the pattern.
        String fullUrl = urlPattern.replace("{{authority}}", authority);
        fullUrl = fullUrl.replace("{{params}}", queryParamStr);
        fullUrl = fullUrl.replace("{{routeParams}}", routeParamStr);
        return fullUrl;
    }

    public String getUrlPattern() { return urlPattern; }

    public List<String> getParams() { return params; }

    public List<String> getRouteParams() { return routeParams; }

    public String getDescription() { return description; }
}
