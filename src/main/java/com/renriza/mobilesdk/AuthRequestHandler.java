package com.renriza.mobilesdk;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Properties;

/**
 * Sends sign-up, account recovery, password change and OAuth code grant requests. Requests made
 * before login are keyed by the api key, so only one of them can be pending per key at a time.
 */
class AuthRequestHandler implements RequestSender.RedirectListener, ResponseCallback {

    /**
     * Sends a request to the server to sign up a new user. In order to sign up, the username,
     * password and email are required. Any other field on ths RenrizaUser is optional. This call is
     * made asynchronously and the final result is provided through a listener.
     *
     * @param apiKey      the api key to be used for this request.
     * @param username    the username for the new user.
     * @param password    the password for the new user.
     * @param email       the email for the new user.
     * @param properties key value pairs that will be used to build the new user.
     * @param listener    the callback to receive feedback about this operation.
     */
    void signUp(String apiKey, String username, String password, String email, Properties properties, AuthenticationManager.OnSignupFinishedListener listener) {
        try {
            // username, password and email must not be null, because Gson's JsonPrimitive rejects
            // null. The resulting NullPointerException is not caught here.
            JsonObject jsonObj = new JsonObject();
            jsonObj.add("username", new JsonPrimitive(username));
            jsonObj.add("password", new JsonPrimitive(password));
            jsonObj.add("email", new JsonPrimitive(email));
            jsonObj.add("newApi", new JsonPrimitive(true));
            if (properties != null)
            {
               // Missing properties are sent as empty strings, so all four keys are present
               // whenever properties is non-null.
               jsonObj.add("firstName", new JsonPrimitive(properties.getProperty("firstName", "")));
               jsonObj.add("lastName", new JsonPrimitive(properties.getProperty("lastName", "")));
               jsonObj.add("fullName", new JsonPrimitive(properties.getProperty("fullName", "")));
               jsonObj.add("address", new JsonPrimitive(properties.getProperty("address", "")));
               // emailLists is included only as a List or an EmailSubscription array. Any other
               // type is left out without notice.
               if ((properties.get("emailLists") instanceof List) || (properties.get("emailLists") instanceof EmailSubscription[])) {
                   jsonObj.add("emailLists", JsonMapper.getDefaultGson().toJsonTree(properties.get("emailLists")));
               }
            }

            PendingRequest pending = new PendingRequest(ApiUrls.ApiEndpoint.AUTH_SIGNUP, listener);
            PendingRequestRegistry.getInstance().addPending(apiKey, pending);

            RequestSender.sendJsonRequest(apiKey, ApiUrls.ApiEndpoint.AUTH_SIGNUP, null, jsonObj, this);

        } catch (RequestSender.RequestException e) {
            e.printStackTrace();
            // The entry is removed so that a later response under the same api key does not reach
            // this listener. Code 0 marks the absence of any HTTP response.
            PendingRequestRegistry.getInstance().removePending(apiKey);
            if (listener != null) {
                listener.onSignupFailed(0, null);
            }
        }
    }

    /**
     * Sends an asynchronous request to the server to initiate a password reset for the user passed as
     * parameter.
     *
     * @param apiKey    the api key to be used for this request.
     * @param username  the username of the user whose password needs to be updated.
     * @param email     the email of the user whose password needs to be updated.
     * @param listener  the callback to receive feedback about this operation.
     */
    void initiatePasswordReset(String apiKey, String username, String email, AuthenticationManager.ForgotPasswordListener listener) {
        try {

            JsonObject json = new JsonObject();
            json.add("username", new JsonPrimitive(username));
            json.add("email", new JsonPrimitive(email));

            PendingRequest pending = new PendingRequest(ApiUrls.ApiEndpoint.AUTH_FORGOT_PASSWORD, listener);
            PendingRequestRegistry.getInstance().addPending(apiKey, pending);

            RequestSender.sendJsonRequest(apiKey, ApiUrls.ApiEndpoint.AUTH_FORGOT_PASSWORD, null, json, this);
        } catch (RequestSender.RequestException e) {
            e.printStackTrace();
            PendingRequestRegistry.getInstance().removePending(apiKey);
            if (listener != null) {
                listener.onInitiationFailed();
            }
        }
    }
    
    public void initiateForgotUsername(String apiKey, String email, AuthenticationManager.ForgotUsernameListener listener) {
        try {

            JsonObject json = new JsonObject();
            json.add("email", new JsonPrimitive(email));

            PendingRequest pending = new PendingRequest(ApiUrls.ApiEndpoint.AUTH_FORGOT_USERNAME, listener);
            PendingRequestRegistry.getInstance().addPending(apiKey, pending);

            RequestSender.sendJsonRequest(apiKey, ApiUrls.ApiEndpoint.AUTH_FORGOT_USERNAME, null, json, this);
        } catch (RequestSender.RequestException e) {
            e.printStackTrace();
            PendingRequestRegistry.getInstance().removePending(apiKey);
            if (listener != null) {
                listener.onInitiateForgotUsernameFailed();
            }
        }
    }

    /**
     * Sends a request to change the password of the current user. This call is request asynchronously.
     *
     * @param sdkToken    the sdk token to be used for authentication.
     * @param oldPassword the current password to be replaced.
     * @param newPassword the new password. The old password will be replaced by this one.
     * @param listener    the callback to receive feedback about this operation.
     */
    void changePassword(String sdkToken, String oldPassword, String newPassword, AuthenticationManager.ChangePasswordListener listener) {
        try {
            JsonObject json = new JsonObject();
            json.add("oldPassword", new JsonPrimitive(oldPassword));
            json.add("newPassword", new JsonPrimitive(newPassword));

            PendingRequest pending = new PendingRequest(ApiUrls.ApiEndpoint.AUTH_CHANGE_PASSWORD, listener);
            PendingRequestRegistry.getInstance().addPending(sdkToken, pending);

            RequestSender.sendJsonRequest(sdkToken, ApiUrls.ApiEndpoint.AUTH_CHANGE_PASSWORD, null, json, this);
        } catch (RequestSender.RequestException e) {
            e.printStackTrace();
            PendingRequestRegistry.getInstance().removePending(sdkToken);
            if (listener != null) {
                // A send failure is reported as HTTP_BAD_REQUEST with a null error, the same code
                // a server rejection can carry.
                listener.onChangePasswordFailed(HttpURLConnection.HTTP_BAD_REQUEST, null);
            }
        }
    }

    /**
     * Request the code grant to use for other api calls
     *
     * @param apiKey       the key to be used for this request.
     * @param clientId     the client Id of the app
     * @param responseType the response type can be code
     * @param redirectUri  the url where the user will be redirect
     * @param listener     the callback to be called after the request has succeeded or failed
     */
    void requestCodeGrant(String apiKey, String clientId, String responseType, String redirectUri, AuthenticationManager.CodeGrantListener listener) {
        try {
            JsonObject jsonObj = new JsonObject();
            jsonObj.add("client_id", new JsonPrimitive(clientId));
            jsonObj.add("response_type", new JsonPrimitive(responseType));
            jsonObj.add("redirect_uri", new JsonPrimitive(redirectUri));

            PendingRequest pending = new PendingRequest(ApiUrls.ApiEndpoint.OAUTH_CODE_GRANT, listener);
            PendingRequestRegistry.getInstance().addPending(apiKey, pending);

            RequestSender.sendJsonRequest(apiKey, ApiUrls.ApiEndpoint.OAUTH_CODE_GRANT, null, jsonObj, this);
        } catch (RequestSender.RequestException e) {
            e.printStackTrace();
            PendingRequestRegistry.getInstance().removePending(apiKey);
            if (listener != null) {
                // As in changePassword, a send failure is reported as HTTP_BAD_REQUEST.
                listener.onCodeGrantFailed(HttpURLConnection.HTTP_BAD_REQUEST);
            }
        }
    }


    @Override
    public void onResponseReceived(String sdkToken, JsonServerResponse jsonResponse) {
        // Retrieves pending request
        PendingRequest originalRequest = PendingRequestRegistry.getInstance().removePending(sdkToken);

        // A response whose request has no listener is consumed and dropped here, so the casts
        // below never see null.
        if (jsonResponse == null || originalRequest == null || originalRequest.getType() == null || originalRequest.getListener() == null) {
            return;
        }
        int responseCode = jsonResponse.getResponseCode();

        switch (originalRequest.getType()) {
            case AUTH_SIGNUP:
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    ((AuthenticationManager.OnSignupFinishedListener) originalRequest.getListener()).onSignupSucceeded();
                } else {
                    ErrorResponse error = JsonMapper.getDefaultGson().fromJson(
                            jsonResponse.getBody(), ErrorResponse.class);
                    ((AuthenticationManager.OnSignupFinishedListener) originalRequest.getListener()).onSignupFailed(responseCode, error);
                }
                break;
            case AUTH_FORGOT_PASSWORD:
                // The forgot password listener gets no code or error on failure, only the
                // callback.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    ((AuthenticationManager.ForgotPasswordListener) originalRequest.getListener()).onInitiationSucceeded();
                } else {
                    ((AuthenticationManager.ForgotPasswordListener) originalRequest.getListener()).onInitiationFailed();
                }
                break;
            case AUTH_FORGOT_USERNAME:
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    ((AuthenticationManager.ForgotUsernameListener) originalRequest.getListener()).onInitiateForgotUsernameSucceeded();
                } else {
                    ((AuthenticationManager.ForgotUsernameListener) originalRequest.getListener()).onInitiateForgotUsernameFailed();
                }
                break;
            case AUTH_CHANGE_PASSWORD:
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    ((AuthenticationManager.ChangePasswordListener) originalRequest.getListener()).onChangePasswordSucceeded();
                } else {
                    ErrorResponse error = null;
                    if (jsonResponse != null && jsonResponse.getBody() != null) {
                        error = JsonMapper.getDefaultGson().fromJson(
                                jsonResponse.getBody(), ErrorResponse.class);
                    }

                    ((AuthenticationManager.ChangePasswordListener) originalRequest.getListener()).onChangePasswordFailed(responseCode, error);
                }
                break;
            case OAUTH_CODE_GRANT:
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    JsonObject body = jsonResponse.getBody();

                    // A 200 response without a "code" field still reports success, with an empty
                    // code.
                    String code = "";
                    if (body != null && body.get("code") != null)
                        code = body.get("code").getAsString();

                    ((AuthenticationManager.CodeGrantListener) originalRequest.getListener()).onCodeGrantSucceeded(code);
                } else {
                    ((AuthenticationManager.CodeGrantListener) originalRequest.getListener()).onCodeGrantFailed(responseCode);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onRedirect(String url) {

    }
}
