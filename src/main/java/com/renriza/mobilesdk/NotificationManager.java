/*
 * Registers a device's push-notification token with the server. It reads the signed-in user's
 * alias through AuthenticationManager, collects the app version, device model and OS release, and
 * fills named arguments in a URL template from ServerManager. It then sends the request as a GET.
 * Failures are reported through ActivityLogManager with the URL and the exception details that
 * exceptionToJson builds. Nothing is kept between calls, and each call generates a new random
 * device UUID.
 */
package com.renriza.mobilesdk;

import android.content.Context;
import android.os.Build;

import com.google.gson.JsonObject;
import com.renriza.im.ServerManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class NotificationManager {

    /**
     * Returns without a request when the context is null, when there is no alias, or when the
     * token is null or empty; only the missing-token case is logged.
     */
    public static void registerPushNotificationToken(String deviceToken, Context context) {

        if(context == null) {
            return;
        }

        // The alias starts empty so that one check below covers a missing AuthenticationManager, a
        // missing user and a user whose alias is null or empty.
        String username = "";
        RenrizaUser currentUser = null;

        if(AuthenticationManager.getInstance() != null) {

            currentUser = AuthenticationManager.getInstance().getCurrentUser();

            if (currentUser != null) {
                username = currentUser.getAlias();
            }
        }

        if (username == null || username.isEmpty()) {
            return;
        }

        if(deviceToken == null || deviceToken.isEmpty()) {
            ActivityLogManager.buildAndSendLog("device_token_register",
                    "Call to pushNotificationRegistrationURLString with no device token",null,
                    currentUser,null);

            return;
        }

        LogUtils.println("===== registrationId=" + deviceToken + " username=" + username);

        // These defaults are sent when the package lookup or Build values are unavailable or when
        // the block below throws.
        String appName = SdkConfig.getPartnerId();
        String appVersion = "0.0.0";
        String deviceModel = "unknownDevice";
        String deviceSystemVersion = "2.2";
        String deviceUuid = UUID.randomUUID().toString();

        // An exception here keeps the values assigned before it; for example, if the package
        // lookup fails, all three device fields stay at their defaults.
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (versionName != null && !versionName.isEmpty()) {
                appVersion = versionName;
            }
            // device model and system version may contain characters that require URL encoding
            String s = URLEncoder.encode(Build.MODEL, "UTF-8");
            if (s != null && !s.isEmpty()) {
                deviceModel = s;
            }
            s = URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8");
            if (s != null && !s.isEmpty()) {
                deviceSystemVersion = s;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        String url = ServerManager.getPushNotificationRegistrationURLString();
        LogUtils.println("=========== url="+ url);
        // deviceModel and deviceSystemVersion were URL-encoded above. The token, alias and
        // app fields are encoded here.
        url = ServerManager.replaceArgWithValue(url, "appName", encodeQueryValue(appName));
        url = ServerManager.replaceArgWithValue(url, "appVersion", encodeQueryValue(appVersion));
        // The UUID is sent unencoded because its string form contains only hex digits and hyphens.
        url = ServerManager.replaceArgWithValue(url, "deviceUuid", deviceUuid);
        url = ServerManager.replaceArgWithValue(url,"deviceToken", encodeQueryValue(deviceToken));
        url = ServerManager.replaceArgWithValue(url,"deviceName", "whatever");
        url = ServerManager.replaceArgWithValue(url,"deviceModel", deviceModel);
        url = ServerManager.replaceArgWithValue(url,"deviceSystemVersion", deviceSystemVersion);
        url = ServerManager.replaceArgWithValue(url,"pushBadge", "enabled");
        url = ServerManager.replaceArgWithValue(url,"pushAlert", "enabled");
        url = ServerManager.replaceArgWithValue(url,"pushSound", "enabled");
        url = ServerManager.replaceArgWithValue(url,"os", "android");
        url = ServerManager.replaceArgWithValue(url,"username", encodeQueryValue(username));

        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL targetUrl = new URL(url);
            urlConnection = (HttpURLConnection) targetUrl.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            // For an HTTP error status, getInputStream throws, so server-side failures are handled
            // by the catch block as well.
            inputStream = urlConnection.getInputStream();
            BufferedReader rd;

            // Both branches decode UTF-8; StandardCharsets is only used from API level 19.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                rd = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            } else {
                rd = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            }

            // The response body is only logged and is never parsed or checked.
            StringBuffer response = new StringBuffer();
            String line = null;
            while ((line = rd.readLine()) != null)
            {
                response.append(line);
            }

            LogUtils.println("C2DMessaging", response.toString());

        } catch (Exception e) {
            e.printStackTrace();

            // The failure report puts the request URL under "response" and adds "error" only when
            // exceptionToJson finds some text.
            JsonObject jResult = new JsonObject();

            JsonObject jResponse = new JsonObject();
            jResponse.addProperty("url",url);
            if (jResponse!=null && jResponse.size()>0)
                jResult.add("response",jResponse);

            JsonObject jError = exceptionToJson(e);
            if (jError!=null && jError.size()>0)
                jResult.add("error", jError);

            ActivityLogManager.buildAndSendLog("device_token_register",
                    "Call to pushNotificationRegistrationURLString failed",
                    (jResult!=null && jResult.size()>0) ? jResult.toString() : null,
                    currentUser,null);

            return;
        } finally {
            // The finally block also runs after the return in the catch block, so the stream is
            // closed and the connection released on both paths.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

    }

    /**
     * A null value is passed through unchanged, and if encoding throws, the raw value is returned;
     * for example "a b@c" becomes "a+b%40c".
     */
    private static String encodeQueryValue(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }



    /**
     * Returns null instead of an empty object when the exception has no message and no cause, so
     * the caller leaves out the "error" entry.
     */
    private static JsonObject exceptionToJson(Exception e) {
        if (e==null)
            return null;

        JsonObject jError = new JsonObject();

        String str = e.getLocalizedMessage();
        if (str!=null && str.length()>0)
            jError.addProperty("description", str);

        str = e.getMessage();
        if (str!=null && str.length()>0)
            jError.addProperty("message", str);

        Throwable t = e.getCause();
        if (t!=null) {
            str = t.toString();
            if (str!=null && str.length()>0)
                jError.addProperty("cause", str);
        }

        if (jError.size()>0)
            return jError;
        else
            return null;
    }

}
