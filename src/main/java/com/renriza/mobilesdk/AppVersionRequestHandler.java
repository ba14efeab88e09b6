/*
 * Asks the server whether the running app version is supported and reports the answer to a
 * listener. requestAppVersionSupport registers a PendingRequest under the request id, builds a
 * JSON body from locale, OS, SDK and package details, and sends it with this object as the
 * callback. onResponseReceived later removes the entry by the same id and, for this endpoint,
 * hands the listener either an AppVersionSupportInfo or an ErrorResponse. A send failure removes
 * the entry again.
 */
package com.renriza.mobilesdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.net.HttpURLConnection;
import java.util.Locale;

class AppVersionRequestHandler implements com.renriza.mobilesdk.ResponseCallback {

    void requestAppVersionSupport(Locale locale, String requestId, UtilManager.OnAppVersionSupportRetrievalFinishedListener listener) {
        try {
            PendingRequest pending = new PendingRequest(ApiUrls.ApiEndpoint.UTIL_GET_APP_VERSION_SUPPORT, listener);
            // Registered before the request is sent so the callback can find it by requestId; a
            // second call with the same id replaces the earlier entry.
            PendingRequestRegistry.getInstance().addPending(requestId, pending);

            // A null locale falls back to the device default before it is turned into a tag.
            if (locale == null) {
                locale = Locale.getDefault();
            }
            JsonObject json = new JsonObject();
            String tag = RequestSender.localeToTag(locale);
            json.add("locale", new JsonPrimitive(tag));
            json.addProperty("osType", "Android");
            json.addProperty("osVersion", Build.VERSION.RELEASE);
            json.addProperty("sdkVersion", "2.0.3");

            Context context = com.renriza.mobilesdk.SdkConfig.getAppContext();
            if (context != null) {
                PackageManager pm = context.getPackageManager();
                if (pm != null) {
                    try {
                        // Flag 0 asks for no extra package details; only versionName and
                        // packageName are read.
                        PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
                        String currentVersion = packageInfo.versionName;
                        // Null or empty values are left out of the body instead of being sent as
                        // empty strings.
                        if (currentVersion != null && !currentVersion.isEmpty()) {
                            json.addProperty("currentVersion", currentVersion);

                        }
                        String appId = packageInfo.packageName;
                        if (appId != null && !appId.isEmpty()) {
                            json.addProperty("appId", appId);
                        }
                    } catch (PackageManager.NameNotFoundException ignored) {
                        // A missing package only skips the two optional fields; the request is
                        // still sent.
                        ignored.printStackTrace();
                    }
                }
            }


            RequestSender.sendJsonRequest(requestId, ApiUrls.ApiEndpoint.UTIL_GET_APP_VERSION_SUPPORT, (String[]) null, json, this);
        } catch (RequestSender.RequestException e) {
            e.printStackTrace();
            // Drops the entry so it does not linger, then reports failure with code 0 because no
            // response exists.
            PendingRequestRegistry.getInstance().removePending(requestId);
            if (listener != null) {
                listener.onAppVersionSupportRetrievalFailed(0, null);
            }
        }
    }



    @Override
    public void onResponseReceived(String requestId, JsonServerResponse jsonResponse) {
        // Retrieves pending request
        PendingRequest originalRequest = PendingRequestRegistry.getInstance().removePending(requestId);

        // Without a response or a matching pending entry there is nothing to report, so the
        // response is dropped.
        if (jsonResponse == null || originalRequest == null || originalRequest.getType() == null) {
            return;
        }
        int responseCode = jsonResponse.getResponseCode();

        switch (originalRequest.getType()) {
            case UTIL_GET_APP_VERSION_SUPPORT:
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    JsonObject body = jsonResponse.getBody();
                    AppVersionSupportInfo info = JsonMapper.getDefaultGson().fromJson(
                            body, AppVersionSupportInfo.class);

                    ApiMarker listener = originalRequest.getListener();
                    // The instanceof check skips the callback when the stored listener is null or
                    // of another type.
                    if (listener instanceof UtilManager.OnAppVersionSupportRetrievalFinishedListener) {
                        ((UtilManager.OnAppVersionSupportRetrievalFinishedListener) listener).onAppVersionSupportRetrievalSucceeded(info);
                    }
                } else {
                    ApiMarker listener = originalRequest.getListener();
                    if (listener instanceof UtilManager.OnAppVersionSupportRetrievalFinishedListener) {
                        ErrorResponse error = JsonMapper.getDefaultGson().fromJson(jsonResponse.getBody(),
                                ErrorResponse.class);

                        ((UtilManager.OnAppVersionSupportRetrievalFinishedListener) listener).onAppVersionSupportRetrievalFailed(responseCode,
                                error);
                    }
                }
                break;
        }

    }

}
