package com.renriza.mobilesdk;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends requests about the current user and their email settings, and dispatches the responses
 * back to the listeners. Each request is recorded in PendingRequestRegistry under the sdk token,
 * so the token is also the key used to match a response to its request.
 */
class UsersRequestHandler implements ResponseCallback {

    /**
     * Requests asynchronously the retrieval of the current user from the server. Notifies the user
     * through a listener. If the current user has been retrieved succeeded, it will be updated.
     *
     * @param sdkToken the sdk token to be used for authentication.
     * @param listener the callback to receive the result of this operation.
     */
    void retrieveCurrentUser(String sdkToken, UsersManager.OnUserRetrievalFinishedListener listener) {
        try {
            // The entry is registered before the request is sent. onResponseReceived looks the
            // request up by token and drops any response that has no entry.
            PendingRequest pending = new PendingRequest(ApiUrls.ApiEndpoint.USERS_CURRENT, listener);
            PendingRequestRegistry.getInstance().addPending(sdkToken, pending);

            // There are no path arguments and no body; the endpoint alone identifies the request.
            RequestSender.sendJsonRequest(sdkToken, ApiUrls.ApiEndpoint.USERS_CURRENT, (String[]) null, (JsonObject) null, this);

        } catch (RequestSender.RequestException e) {
            // A failure to send is reported with code 0 and a null error, because no HTTP response
            // exists.
            if (listener != null) {
                listener.onUserRetrievalFailed(0, null);
            }
        }
    }

    /**
     * Asks the server asynchronously to update the current user. Notifies the user through
     * a listener.
     *
     * @param sdkToken the sdk token to be used for authentication.
     * @param listener the callback to receive the result of this operation.
     */
    void updateCurrentUser(String sdkToken, UsersManager.OnUserUpdateListener listener) {
        try {
            PendingRequest pending = new PendingRequest(ApiUrls.ApiEndpoint.USERS_CURRENT_UPDATE, listener);
            PendingRequestRegistry.getInstance().addPending(sdkToken, pending);

            RenrizaUser user = UsersManager.getInstance().getCurrentUser();

            // The whole current user is serialized with the default Gson and sent as the request
            // body.
            JsonObject userToSend = JsonMapper.getDefaultGson().toJsonTree(user).getAsJsonObject();

            RequestSender.sendJsonRequest(sdkToken, ApiUrls.ApiEndpoint.USERS_CURRENT_UPDATE, null, userToSend, this);

        } catch (RequestSender.RequestException e) {
        }
    }

    /**
     * Requests asynchronously the verification of the email address of the current user. Notifies
     * the user through a listener.
     *
     * @param sdkToken       the sdk token to be used for authentication.
     * @param userId         the id of the user whose email will be verified.
     * @param verificationId a token provided to the user through an email or a link.
     * @param listener       the callback to receive the result of this operation.
     */
    void verifyEmail(String sdkToken, String userId, String verificationId, UsersManager.EmailVerificationListener listener) {
        try {
            PendingRequest pending = new PendingRequest(ApiUrls.ApiEndpoint.USERS_CURRENT_EMAIL_VERIFY, listener);
            PendingRequestRegistry.getInstance().addPending(sdkToken, pending);

            RenrizaUser currentUser = UsersManager.getInstance().getCurrentUser();

            JsonObject json = new JsonObject();
            // The user id and the verification token travel in the body. They are not placed in
            // the path.
            json.addProperty("userId", userId);
            json.addProperty("token", verificationId);

            RequestSender.sendJsonRequest(sdkToken, ApiUrls.ApiEndpoint.USERS_CURRENT_EMAIL_VERIFY, null, json, this);
        } catch (RequestSender.RequestException e) {
        }
    }

    /**
     * Requests asynchronously a resend of an email verification message to be sent to the current
     * user. Notifies the user through a listener.
     *
     * @param sdkToken the sdk token to be used for authentication.
     * @param listener the callback to receive the result of this operation.
     */
    void resendEmailVerification(String sdkToken, UsersManager.EmailVerificationListener listener) {
        try {
            PendingRequest pending = new PendingRequest(ApiUrls.ApiEndpoint.USERS_CURRENT_EMAIL_VERIFY_RESEND, listener);
            PendingRequestRegistry.getInstance().addPending(sdkToken, pending);

            RequestSender.sendJsonRequest(sdkToken, ApiUrls.ApiEndpoint.USERS_CURRENT_EMAIL_VERIFY_RESEND, (String[]) null, (JsonObject) null, this);
        } catch (RequestSender.RequestException e) {
        }
    }

    /**
     * Requests asynchronously an email subscription list.
     *
     * @param sdkToken the sdk token to be used for authentication.
     * @param listener the callback to receive the result of this operation.
     */
    void retrieveEmailSubscriptionList(String sdkToken, UsersManager.EmailSubscriptionListListener listener) {
        try {
            PendingRequest pending = new PendingRequest(ApiUrls.ApiEndpoint.USERS_GET_EMAIL_SUBSCRIPTION_LIST, listener);
            PendingRequestRegistry.getInstance().addPending(sdkToken, pending);

            RequestSender.sendJsonRequest(sdkToken, ApiUrls.ApiEndpoint.USERS_GET_EMAIL_SUBSCRIPTION_LIST, (String[]) null, (JsonObject) null, this);

        } catch (RequestSender.RequestException e) {
            e.printStackTrace();
        }

    }

    /**
     * Requests asynchronously an update of a subscription.<br>
     *
     * @param sdkToken          the sdk token to be used for authentication.
     * @param emailSubscription the subscription to be updated.
     * @param listener          the callback to receive the result of this operation.
     */
    void updateEmailSubscription(String sdkToken, EmailSubscription emailSubscription, UsersManager.EmailSubscriptionUpdateListener listener) {
        // A null subscription sends nothing and registers nothing, so the listener is never
        // called.
        if (emailSubscription == null) {
            return;
        }
        try {
            PendingRequest pending = new PendingRequest(ApiUrls.ApiEndpoint.USERS_EMAIL_SUBSCRIBE, listener);
            JsonObject json = JsonMapper.getDefaultGson().
                    toJsonTree(emailSubscription, EmailSubscription.class).getAsJsonObject();
            // Params hold strings only, so the subscription is stored as its JSON text. On success
            // it is parsed back and written into the local list.
            pending.putParam("subscription_str", JsonMapper.getDefaultGson().toJson(json));
            PendingRequestRegistry.getInstance().addPending(sdkToken, pending);

            // The subscription name is the single argument formatted into the endpoint path.
            RequestSender.sendJsonRequest(sdkToken, ApiUrls.ApiEndpoint.USERS_EMAIL_SUBSCRIBE, new String[]{emailSubscription.getName()}, json, this);

        } catch (RequestSender.RequestException e) {
            e.printStackTrace();
        }

    }

    /**
     * Removes the pending entry first, so each registered request is consumed by at most one
     * response. A null response, a missing entry or a missing type ends here without calling any
     * listener.
     */
    @Override
    public void onResponseReceived(String sdkToken, JsonServerResponse jsonResponse) {
        // Retrieves pending request
        PendingRequest originalRequest = PendingRequestRegistry.getInstance().removePending(sdkToken);

        if (jsonResponse == null || originalRequest == null || originalRequest.getType() == null) {
            return;
        }
        int responseCode = jsonResponse.getResponseCode();
        // The listener is cast by endpoint type below. This cast holds only if each method
        // registered a listener of the matching interface.
        ApiMarker listener = originalRequest.getListener();
        ErrorResponse error = null;

        switch (originalRequest.getType()) {

            case USERS_CURRENT:
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // The parsed user is not handed out directly when an AuthenticationManager
                    // exists. Its fields are merged into the stored current user, and the listener
                    // receives that stored instance.
                    RenrizaUser retrievedUser = JsonMapper.getDefaultGson().fromJson(jsonResponse.getBody(), RenrizaUser.class);

                    AuthenticationManager manager = AuthenticationManager.getInstance();
                    if (manager != null) {
                        RenrizaUser currentUser = manager.getCurrentUser();
                        if (currentUser == null) {
                            // With no current user, an empty one is created so the merge has a
                            // target.
                            manager.setCurrentUser(new RenrizaUser(null));
                            currentUser = manager.getCurrentUser();
                        }
                        if (retrievedUser != null) {
                            currentUser.mergeFrom(retrievedUser);
                        }
                        if (listener != null) {
                            ((UsersManager.OnUserRetrievalFinishedListener) listener).onUserRetrievalSucceeded(currentUser);
                        }


                    }else{

                        if (listener != null) {
                            ((UsersManager.OnUserRetrievalFinishedListener) listener).onUserRetrievalSucceeded(retrievedUser);
                        }

                    }

                } else {
                    // error stays null when the body is missing. The listener then gets only the
                    // code.
                    if (jsonResponse != null && jsonResponse.getBody() != null) {
                        error = JsonMapper.getDefaultGson().fromJson(jsonResponse.getBody(), ErrorResponse.class);
                    }
                    if (listener != null) {
                        ((UsersManager.OnUserRetrievalFinishedListener) listener).onUserRetrievalFailed(responseCode, error);
                    }
                }
                break;

            case USERS_CURRENT_UPDATE:
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    if (listener != null) {
                        ((UsersManager.OnUserUpdateListener) listener).onUserUpdateSucceeded();
                    }
                } else {
                    // Update failures never parse the body; the error passed is always null.
                    if (listener != null) {
                        ((UsersManager.OnUserUpdateListener) listener).onUserUpdateFailed(responseCode, null);
                    }
                }
                break;

            case USERS_GET_EMAIL_SUBSCRIPTION_LIST:
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    JsonObject body = jsonResponse.getBody();

                    Type typeMyType = new TypeToken<ArrayList<EmailSubscription>>() {
                    }.getType();
                    // A body without "items" leaves the stored subscription list unchanged, yet
                    // the listener is still told the retrieval succeeded.
                    if (body != null && body.get("items") != null) {
                        List<EmailSubscription> subscriptionList = JsonMapper.getDefaultGson().fromJson(body.get("items"), typeMyType);
                        UsersManager.getInstance().setEmailSubscriptions(subscriptionList);
                    }
                    if (listener != null) {
                        ((UsersManager.EmailSubscriptionListListener) listener).onEmailSubscriptionListRetrievalSucceeded();
                    }

                } else {
                    if (jsonResponse != null && jsonResponse.getBody() != null) {
                        error = JsonMapper.getDefaultGson().fromJson(jsonResponse.getBody(), ErrorResponse.class);
                    }
                    if (listener != null) {
                        ((UsersManager.EmailSubscriptionListListener) listener).onEmailSubscriptionListRetrievalFailed(responseCode, error);
                    }
                }
                break;

            // Falls through, so a resend is handled exactly like a verification and reports to the
            // same listener methods.
            case USERS_CURRENT_EMAIL_VERIFY_RESEND:

            case USERS_CURRENT_EMAIL_VERIFY:
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    if (listener != null) {
                        ((UsersManager.EmailVerificationListener) listener).onEmailVerificationSucceeded();
                    }
                } else {
                    if (jsonResponse != null && jsonResponse.getBody() != null) {
                        error = JsonMapper.getDefaultGson().fromJson(jsonResponse.getBody(), ErrorResponse.class);
                    }
                    if (listener != null) {
                        ((UsersManager.EmailVerificationListener) listener).onEmailVerificationFailed(responseCode, error);
                    }

                }
                break;

            case USERS_EMAIL_SUBSCRIBE:
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    // Rebuilds the subscription that was sent, from the JSON saved at request
                    // time. The server body is not used for this.
                    String subscribeStr = originalRequest.getParam("subscription_str");
                    EmailSubscription subscription = JsonMapper.getDefaultGson().fromJson(subscribeStr, EmailSubscription.class);
                    List<EmailSubscription> currentSubscriptions = UsersManager.getInstance().getEmailSubscriptionList();
                    if (subscription != null && currentSubscriptions != null) {
                        // Every stored entry whose name matches is replaced; when nothing matches,
                        // nothing is added. A null name matches no entry.
                        for (int i = 0; i < currentSubscriptions.size(); i++) {
                            if (subscription.getName() != null && subscription.getName().equals(currentSubscriptions.get(i).getName())) {
                                UsersManager.getInstance().getEmailSubscriptionList().set(i, subscription);
                            }
                        }
                    }

                    if (listener != null) {
                        ((UsersManager.EmailSubscriptionUpdateListener) listener).onEmailSubscriptionUpdateSucceeded();
                    }
                } else {
                    if (jsonResponse != null && jsonResponse.getBody() != null) {
                        error = JsonMapper.getDefaultGson().fromJson(jsonResponse.getBody(), ErrorResponse.class);
                    }
                    if (listener != null) {
                        ((UsersManager.EmailSubscriptionUpdateListener) listener).onEmailSubscriptionUpdateFailed(responseCode, error);
                    }
                }
                break;

        }

    }

}
