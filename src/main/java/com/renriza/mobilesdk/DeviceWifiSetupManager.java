/*
 * Talks to a device's setup HTTP service at the access-point host to check connectivity, read
 * info, settings and visible Wi-Fi networks, update settings and Wi-Fi, and log in or sign up an
 * owner. Each public method builds an endpoint spec and an optional JSON body, then hands
 * RequestSender a callback that forwards the response to a private handle method. That handler
 * decodes the body with the shared Gson instance and reports to the caller's listener. Only HTTP
 * 200 counts as success; any other status goes to the listener's failure method with the body
 * decoded as an ErrorResponse. Failures that never reach the device, from local validation or a
 * RequestException while sending, report status 0.
 */
package com.renriza.mobilesdk;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Every method here is static and keeps no state between calls, so each request stands alone and
 * carries its own listener.
 */
public class DeviceWifiSetupManager extends PendingStateStore implements DeviceNativeSetupManager
{
    /**
     * The listener gets a single boolean rather than an error body, so a send failure, a non-200
     * status and a reply whose success flag is false all look the same to the caller.
     */
    public static void checkIsConnectedToDevice(final ConnectedToDeviceCheckListener listener)
    {
        try
        {
            // The host is read from SdkConfig on every call, so a changed access-point host
            // applies from the next request on.
            RequestSender.sendRequest(generateRequestId(), "http://" + SdkConfig.getAccessPointHost(), new ApiEndpointSpec(ApiEndpointSpec.HttpMethod.GET, "/setup/check"), null, null, new JsonResponseCallback()
            {
                @Override
                public void onJsonResponseCompleted(String requestId, JsonServerResponse response)
                {
                    handleConnectedToDeviceCheckResponse(listener, requestId, response);
                }
            });
        }
        catch (RequestSender.RequestException e)
        {
            e.printStackTrace();

            // The stack trace is printed before this check, so a send failure is logged even when
            // no listener was given.
            if (listener == null)
                return;

            listener.onConnectedToDeviceCheckCompleted(false);
        }
    }

    /**
     * The result is true only for status 200 with a body that decodes to a response whose success
     * flag is set; a null body makes Gson return null, which leaves connected false.
     */
    private static void handleConnectedToDeviceCheckResponse(final ConnectedToDeviceCheckListener listener, String requestId, JsonServerResponse response)
    {
        if (listener == null)
            return;

        int httpStatusCode = response.getResponseCode();
        if (httpStatusCode == HttpURLConnection.HTTP_OK)
        {
            DeviceSetupResponse setupResponse = JsonMapper.getDefaultGson().fromJson(response.getBody(), DeviceSetupResponse.class);

            boolean connected = false;
            if (setupResponse != null)
                connected = setupResponse.isSuccess();

            listener.onConnectedToDeviceCheckCompleted(connected);
        }
        else
        {
            listener.onConnectedToDeviceCheckCompleted(false);
        }
    }

    /**
     * Fetches the device's setup info; on a send failure the listener gets status 0 and a null
     * error.
     */
    public static void retrieveInfo(final InfoRetrievalListener listener)
    {
        try
        {
            RequestSender.sendRequest(generateRequestId(), "http://" + SdkConfig.getAccessPointHost(), new ApiEndpointSpec(ApiEndpointSpec.HttpMethod.GET, "/setup/info"), null, null, new JsonResponseCallback()
            {
                @Override
                public void onJsonResponseCompleted(String requestId, JsonServerResponse response)
                {
                    handleInfoRetrievalResponse(listener, requestId, response);
                }
            });
        }
        catch (RequestSender.RequestException e)
        {
            e.printStackTrace();

            if (listener == null)
                return;

            // Status 0 marks that there is no HTTP reply at all, which lets callers tell a local
            // failure from a device reply.
            listener.onInfoRetrievalFailed(0, null);
        }
    }

    /**
     * A 200 body is decoded as DeviceSetupInfo and any other as ErrorResponse; with no body Gson
     * yields null on either path, so listeners must accept a null value on both.
     */
    private static void handleInfoRetrievalResponse(final InfoRetrievalListener listener, String requestId, JsonServerResponse response)
    {
        if (listener == null)
            return;

        int httpStatusCode = response.getResponseCode();
        if (httpStatusCode == HttpURLConnection.HTTP_OK)
        {
            DeviceSetupInfo info = JsonMapper.getDefaultGson().fromJson(response.getBody(), DeviceSetupInfo.class);
            listener.onInfoRetrievalSucceeded(info);
        }
        else
        {
            ErrorResponse errorResponse = JsonMapper.getDefaultGson().fromJson(response.getBody(), ErrorResponse.class);
            listener.onInfoRetrievalFailed(httpStatusCode, errorResponse);
        }
    }

    /**
     * Same request pattern as retrieveInfo, aimed at the settings endpoint, with the reply decoded
     * as DeviceSetupSettings.
     */
    public static void retrieveSettings(final SettingsRetrievalListener listener)
    {
        try
        {
            RequestSender.sendRequest(generateRequestId(), "http://" + SdkConfig.getAccessPointHost(), new ApiEndpointSpec(ApiEndpointSpec.HttpMethod.GET, "/setup/device/settings"), null, null, new JsonResponseCallback()
            {
                @Override
                public void onJsonResponseCompleted(String requestId, JsonServerResponse response)
                {
                    handleSettingsRetrievalResponse(listener, requestId, response);
                }
            });
        }
        catch (RequestSender.RequestException e)
        {
            e.printStackTrace();

            if (listener == null)
                return;

            listener.onSettingsRetrievalFailed(0, null);
        }
    }

    private static void handleSettingsRetrievalResponse(final SettingsRetrievalListener listener, String requestId, JsonServerResponse response)
    {
        if (listener == null)
            return;

        int httpStatusCode = response.getResponseCode();
        if (httpStatusCode == HttpURLConnection.HTTP_OK)
        {
            DeviceSetupSettings settings = JsonMapper.getDefaultGson().fromJson(response.getBody(), DeviceSetupSettings.class);
            listener.onSettingsRetrievalSucceeded(settings);
        }
        else
        {
            ErrorResponse errorResponse = JsonMapper.getDefaultGson().fromJson(response.getBody(), ErrorResponse.class);
            listener.onSettingsRetrievalFailed(httpStatusCode, errorResponse);
        }
    }

    /**
     * The settings object is serialized to a string and parsed back so that sendRequest receives
     * it as a JsonObject body for the PUT.
     */
    public static void updateSettings(DeviceSetupSettings settings, final SettingsUpdateListener listener)
    {
        try
        {
            String requestId = generateRequestId();
            ApiEndpointSpec api = new ApiEndpointSpec(ApiEndpointSpec.HttpMethod.PUT, "/setup/device/settings");
            String json = JsonMapper.getDefaultGson().toJson(settings);
            JsonObject args = new JsonParser().parse(json).getAsJsonObject();
            RequestSender.sendRequest(requestId, "http://" + SdkConfig.getAccessPointHost(), api, null, args, new JsonResponseCallback() {
                @Override
                public void onJsonResponseCompleted(String requestId, JsonServerResponse response)
                {
                    handleSettingsUpdateResponse(listener, requestId, response);
                }
            });
        }
        catch (RequestSender.RequestException e)
        {
            e.printStackTrace();

            if (listener == null)
                return;

            listener.onSettingsUpdateFailed(0, null);
        }
    }

    /**
     * A successful update is decoded as the general DeviceSetupResponse, the type also used for
     * the connectivity check and the owner calls.
     */
    private static void handleSettingsUpdateResponse(final SettingsUpdateListener listener, String requestId, JsonServerResponse response)
    {
        if (listener == null)
            return;

        int httpStatusCode = response.getResponseCode();
        if (httpStatusCode == HttpURLConnection.HTTP_OK)
        {
            DeviceSetupResponse returnValue = JsonMapper.getDefaultGson().fromJson(response.getBody(), DeviceSetupResponse.class);
            listener.onSettingsUpdateSucceeded(returnValue);
        }
        else
        {
            ErrorResponse errorResponse = JsonMapper.getDefaultGson().fromJson(response.getBody(), ErrorResponse.class);
            listener.onSettingsUpdateFailed(httpStatusCode, errorResponse);
        }
    }

    /**
     * Asks for the Wi-Fi networks the device can see together with the network it is on now.
     */
    public static void retrieveVisibleWifi(final VisibleWifiRetrievalListener listener)
    {
        try
        {
            RequestSender.sendRequest(generateRequestId(), "http://" + SdkConfig.getAccessPointHost(), new ApiEndpointSpec(ApiEndpointSpec.HttpMethod.GET, "/setup/device/visibleWifi"), null, null, new JsonResponseCallback()
            {
                @Override
                public void onJsonResponseCompleted(String requestId, JsonServerResponse response)
                {
                    handleVisibleWifiRetrievalResponse(listener, requestId, response);
                }
            });
        }
        catch (RequestSender.RequestException e)
        {
            e.printStackTrace();

            if (listener == null)
                return;

            listener.onVisibleWifiRetrievalFailed(0, null);
        }
    }

    /**
     * Unlike the other handlers, this one does not map the 200 body as a whole: the list key
     * becomes the network list and the current key the SSID string. A missing body or key leaves
     * that value null, so a body holding only list gives the listener the networks and a null
     * current SSID.
     */
    private static void handleVisibleWifiRetrievalResponse(final VisibleWifiRetrievalListener listener, String requestId, JsonServerResponse response)
    {
        if (listener == null)
            return;

        int httpStatusCode = response.getResponseCode();
        if (httpStatusCode == HttpURLConnection.HTTP_OK)
        {
            // Both values start null so that a 200 reply with no body still reaches the listener,
            // as two nulls.
            List<DeviceSetupVisibleWifi> wifiList = null;
            String currentSsid = null;
            JsonObject body = response.getBody();
            if (body != null)
            {
                // The anonymous TypeToken subclass keeps the generic element type, which a plain
                // ArrayList.class would lose, so Gson builds DeviceSetupVisibleWifi items rather
                // than generic maps.
                Type type = (new TypeToken<ArrayList<DeviceSetupVisibleWifi>>(){}).getType();
                JsonElement wifiListJson = body.get("list");
                if (wifiListJson != null)
                    wifiList = JsonMapper.getDefaultGson().fromJson(wifiListJson, type);

                JsonElement currentSsidJson = body.get("current");
                if (currentSsidJson != null)
                    currentSsid = JsonMapper.getDefaultGson().fromJson(currentSsidJson, String.class);
            }

            listener.onVisibleWifiRetrievalSucceeded(wifiList, currentSsid);
        }
        else
        {
            ErrorResponse errorResponse = JsonMapper.getDefaultGson().fromJson(response.getBody(), ErrorResponse.class);
            listener.onVisibleWifiRetrievalFailed(httpStatusCode, errorResponse);
        }
    }

    /**
     * Same pattern as updateSettings, sending the Wi-Fi settings as the PUT body to the Wi-Fi
     * endpoint.
     */
    public static void updateWifi(DeviceSetupWifiSettings wifiSettings, final WifiSettingsUpdateListener listener)
    {
        try
        {
            String requestId = generateRequestId();
            ApiEndpointSpec api = new ApiEndpointSpec(ApiEndpointSpec.HttpMethod.PUT, "/setup/device/wifi");
            String json = JsonMapper.getDefaultGson().toJson(wifiSettings);
            JsonObject args = new JsonParser().parse(json).getAsJsonObject();
            RequestSender.sendRequest(requestId, "http://" + SdkConfig.getAccessPointHost(), api, null, args, new JsonResponseCallback()
            {
                @Override
                public void onJsonResponseCompleted(String requestId, JsonServerResponse response)
                {
                    handleWifiSettingsUpdateResponse(listener, requestId, response);
                }
            });
        }
        catch (RequestSender.RequestException e)
        {
            e.printStackTrace();

            if (listener == null)
                return;

            listener.onWifiSettingsUpdateFailed(0, null);
        }
    }

    private static void handleWifiSettingsUpdateResponse(final WifiSettingsUpdateListener listener, String requestId, JsonServerResponse response)
    {
        if (listener == null)
            return;

        int httpStatusCode = response.getResponseCode();
        if (httpStatusCode == HttpURLConnection.HTTP_OK)
        {
            DeviceSetupResponse returnValue = JsonMapper.getDefaultGson().fromJson(response.getBody(), DeviceSetupResponse.class);
            listener.onWifiSettingsUpdateSucceeded(returnValue);
        }
        else
        {
            ErrorResponse errorResponse = JsonMapper.getDefaultGson().fromJson(response.getBody(), ErrorResponse.class);
            listener.onWifiSettingsUpdateFailed(httpStatusCode, errorResponse);
        }
    }

    /**
     * Validation runs before any network call: ParseUtils normalizes the username and checks the
     * password, and either failure yields one loginFailed error on the account field with status
     * 0, without saying which part was wrong.
     */
    public static void ownerLogin(String username, String password, final OwnerLoginListener listener)
    {
        username = ParseUtils.getValidatedUsername(username);
        if (username == null || !ParseUtils.isValidPassword(password))
        {
            if (listener != null)
            {
                Error error = new Error();
                error.setCode("loginFailed");
                error.setField("account");
                error.setDescription("Invalid username or password.");
                List<Error> errors = new ArrayList<>();
                errors.add(error);
                ErrorResponse errorResponse = new ErrorResponse();
                errorResponse.setErrors(errors);
                listener.onOwnerLoginFailed(0, errorResponse);
            }

            return;
        }

        try
        {
            String requestId = generateRequestId();
            ApiEndpointSpec api = new ApiEndpointSpec(ApiEndpointSpec.HttpMethod.POST, "/setup/owner/do/login");
            // The user object is built from properties holding only the validated username, so its
            // JSON carries the normalized name rather than the raw input.
            Properties props = new Properties();
            props.setProperty("username", username);
            RenrizaUser user = new RenrizaUser(props);
            String json = JsonMapper.getDefaultGson().toJson(user);
            JsonObject args = new JsonParser().parse(json).getAsJsonObject();
            // The password is added to the JSON body as a plain property after the user object has
            // been serialized.
            args.addProperty("password", password);
            RequestSender.sendRequest(requestId, "http://" + SdkConfig.getAccessPointHost(), api, null, args, new JsonResponseCallback()
            {
                @Override
                public void onJsonResponseCompleted(String requestId, JsonServerResponse response)
                {
                    handleOwnerLoginResponse(listener, requestId, response);
                }
            });
        }
        catch (RequestSender.RequestException e)
        {
            e.printStackTrace();

            if (listener == null)
                return;

            // A send failure gives status 0 with a null error, unlike the validation failure
            // above, which carries a built ErrorResponse.
            listener.onOwnerLoginFailed(0, null);
        }
    }

    /**
     * A 200 reply is decoded as DeviceSetupResponse and anything else as ErrorResponse.
     */
    private static void handleOwnerLoginResponse(final OwnerLoginListener listener, String requestId, JsonServerResponse response)
    {
        if (listener == null)
            return;

        int httpStatusCode = response.getResponseCode();
        if (httpStatusCode == HttpURLConnection.HTTP_OK)
        {
            DeviceSetupResponse loginResponse = JsonMapper.getDefaultGson().fromJson(response.getBody(), DeviceSetupResponse.class);
            listener.onOwnerLoginSucceeded(loginResponse);
        }
        else
        {
            ErrorResponse errorResponse = JsonMapper.getDefaultGson().fromJson(response.getBody(), ErrorResponse.class);
            listener.onOwnerLoginFailed(httpStatusCode, errorResponse);
        }
    }

    /**
     * Checks run in a fixed order: null user, username, password, then email. Only the first
     * failure is reported, each as an ErrorResponse with one error, status 0 and no request sent.
     * The codes are usernameEmpty, incorrectPassword, and cameraRegisterFailed for both the
     * username and email cases, so only the description tells those two apart.
     */
    public static void ownerSignup(RenrizaUser user, boolean isSubscribedToEmail, Locale locale, final OwnerSignupListener listener)
    {
        if (user == null)
        {
            if (listener != null)
            {
                Error error = new Error();
                error.setCode("usernameEmpty");
                error.setField("account");
                error.setDescription("Username is empty.");
                List<Error> errors = new ArrayList<>();
                errors.add(error);
                ErrorResponse errorResponse = new ErrorResponse();
                errorResponse.setErrors(errors);
                listener.onOwnerSignupFailed(0, errorResponse);
            }

            return;
        }

        String username = ParseUtils.getValidatedUsername(user.getUsername());
        if (username == null)
        {
            if (listener != null)
            {
                Error error = new Error();
                error.setCode("cameraRegisterFailed");
                error.setField("account");
                error.setDescription("Username is invalid.");
                List<Error> errors = new ArrayList<>();
                errors.add(error);
                ErrorResponse errorResponse = new ErrorResponse();
                errorResponse.setErrors(errors);
                listener.onOwnerSignupFailed(0, errorResponse);
            }

            return;
        }

        String password = user.getPassword();
        if (!ParseUtils.isValidPassword(password))
        {
            if (listener != null)
            {
                Error error = new Error();
                error.setCode("incorrectPassword");
                error.setField("account");
                error.setDescription("Password is invalid.");
                List<Error> errors = new ArrayList<>();
                errors.add(error);
                ErrorResponse errorResponse = new ErrorResponse();
                errorResponse.setErrors(errors);
                listener.onOwnerSignupFailed(0, errorResponse);
            }

            return;
        }

        if (!ParseUtils.isEmailAddress(user.getEmail()))
        {
            if (listener != null)
            {
                Error error = new Error();
                error.setCode("cameraRegisterFailed");
                error.setField("account");
                error.setDescription("Email is invalid.");
                List<Error> errors = new ArrayList<>();
                errors.add(error);
                ErrorResponse errorResponse = new ErrorResponse();
                errorResponse.setErrors(errors);
                listener.onOwnerSignupFailed(0, errorResponse);
            }

            return;
        }

        // The validated username is loaded into the user object before it is serialized, so the
        // request body carries the normalized form.
        Properties props = new Properties();
        props.setProperty("username", username);
        user.loadFromProperties(props);

        try
        {
            String requestId = generateRequestId();
            ApiEndpointSpec api = new ApiEndpointSpec(ApiEndpointSpec.HttpMethod.POST, "/setup/owner/do/signup");
            String json = JsonMapper.getDefaultGson().toJson(user);
            JsonObject userJson = new JsonParser().parse(json).getAsJsonObject();

            // The password was read from the user before this point and is added to the body as
            // its own property after serialization.
            userJson.addProperty("password", password);

            // emailLists is sent as an array with one subscription named basic whose flag is
            // isSubscribedToEmail.
            List<EmailSubscription> subscriptions = new ArrayList<>();
            EmailSubscription basicSubscription = new EmailSubscription();
            basicSubscription.setName("basic");
            basicSubscription.setSubscribed(isSubscribedToEmail);
            subscriptions.add(basicSubscription);
            userJson.add("emailLists", JsonMapper.getDefaultGson().toJsonTree(subscriptions));
            // The locale goes out as language_country: en and US give en_US, a locale with no
            // country gives en_, and a null locale leaves the key out.
            if (locale != null)
                userJson.addProperty("locale", locale.getLanguage() + "_" + locale.getCountry());

            RequestSender.sendRequest(requestId, "http://" + SdkConfig.getAccessPointHost(), api, null, userJson, new JsonResponseCallback()
            {
                @Override
                public void onJsonResponseCompleted(String requestId, JsonServerResponse response)
                {
                    handleOwnerSignupResponse(listener, requestId, response);
                }
            });
        }
        catch (RequestSender.RequestException e)
        {
            e.printStackTrace();

            if (listener == null)
                return;

            // As in ownerLogin, a send failure reports status 0 with a null error instead of a
            // built one.
            listener.onOwnerSignupFailed(0, null);
        }
    }

    /**
     * Decodes the signup reply the same way as the login reply.
     */
    private static void handleOwnerSignupResponse(final OwnerSignupListener listener, String requestId, JsonServerResponse response)
    {
        if (listener == null)
            return;

        int httpStatusCode = response.getResponseCode();
        if (httpStatusCode == HttpURLConnection.HTTP_OK)
        {
            DeviceSetupResponse loginResponse = JsonMapper.getDefaultGson().fromJson(response.getBody(), DeviceSetupResponse.class);
            listener.onOwnerSignupSucceeded(loginResponse);
        }
        else
        {
            ErrorResponse errorResponse = JsonMapper.getDefaultGson().fromJson(response.getBody(), ErrorResponse.class);
            listener.onOwnerSignupFailed(httpStatusCode, errorResponse);
        }
    }
}
