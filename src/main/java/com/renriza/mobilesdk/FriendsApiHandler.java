/*
 * Sends friends-list and delete-friend requests and handles their answers. Each request is first
 * registered in PendingRequestRegistry under the caller's requestId, with its endpoint type and
 * listener, and is then sent with this handler as the callback. onResponseReceived takes that
 * entry back by id, picks the branch from its type, updates FriendsManager on HTTP 200 and
 * notifies the listener. A RequestException while sending is reported to the listener as code 0
 * with no error.
 */
package com.renriza.mobilesdk;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.List;

class FriendsApiHandler implements ResponseCallback {

    void requestFriendsList(String requestId, FriendsManager.FriendListListener listener) {
        try {
            // The request is registered before sending so that the entry exists when
            // onResponseReceived looks it up.
            PendingRequest pendingRequest = new PendingRequest(ApiUrls.ApiEndpoint.FRIENDS_LIST, listener);
            PendingRequestRegistry.getInstance().addPending(requestId, pendingRequest);
            RequestSender.sendJsonRequest(requestId, ApiUrls.ApiEndpoint.FRIENDS_LIST, null, null, this);
        }catch(RequestSender.RequestException ex) {
            if(listener!= null) {
                // Code 0 marks a failure that happened before any HTTP status existed.
                listener.onFriendListRetrievalFailed(0, null);
            }
        }
    }

    void deleteFriend(String requestId, String userId, boolean force, FriendsManager.FriendDeleteListener listener) {
        try {
            PendingRequest pendingRequest = new PendingRequest(ApiUrls.ApiEndpoint.FRIENDS_DELETE_FRIEND, listener);
            // The user id is kept on the pending request because the response branch needs it to
            // remove the friend locally.
            pendingRequest.putParam("userId", userId);
            PendingRequestRegistry.getInstance().addPending(requestId, pendingRequest);

            JsonObject body = new JsonObject();
            body.addProperty("force", force);

            // The user id goes to the sender as the endpoint's single argument, and the body is
            // {"force": true} or {"force": false}.
            RequestSender.sendJsonRequest(requestId, ApiUrls.ApiEndpoint.FRIENDS_DELETE_FRIEND, new String[]{ userId }, body, this);
        }catch(RequestSender.RequestException ex) {
            if(listener!= null) {
                listener.onFriendDeleteFailed(0, null);
            }
        }
    }

    @Override
    public void onResponseReceived(String requestId, JsonServerResponse serverResponse) {
        // The entry is removed before the checks below, so a response with an unknown or already
        // handled id finds null and is dropped silently.
        PendingRequest pendingRequest = PendingRequestRegistry.getInstance().removePending(requestId);

        if(serverResponse == null || pendingRequest == null || pendingRequest.getType() == null) {
            return;
        }

        int responseCode = serverResponse.getResponseCode();
        // The listener is stored as an ApiMarker. Each case casts it to the listener type of the
        // endpoint it was registered with.
        ApiMarker callback = pendingRequest.getListener();
        ErrorResponse error = null;

        switch(pendingRequest.getType()) {
            case FRIENDS_LIST:
                LogUtils.println("------ FRIENDS_LIST: responseCode=" + responseCode );
                if(responseCode == HttpURLConnection.HTTP_OK) {
                    JsonObject responseBody = serverResponse.getBody();

                    // The "items" array is parsed as RenrizaUser objects, and each one is added to
                    // FriendsManager. A 200 with no items still reports success, and existing
                    // friends are not cleared here.
                    if(responseBody != null && responseBody.get("items") != null) {
                        Type type = new TypeToken<List<RenrizaUser>>(){}.getType();
                        List<RenrizaUser> friends = JsonMapper.getDefaultGson().fromJson(responseBody.get("items"), type);
                        if(friends != null) {
                            for(RenrizaUser friend : friends) {
                                FriendsManager.getInstance().addFriend(friend);
                            }
                        }
                    }

                    if(callback != null) {
                        ((FriendsManager.FriendListListener) callback).onFriendListRetrievalSucceeded();
                    }
                } else {
                    // The error body is parsed as an ErrorResponse when present. Otherwise the
                    // listener receives a null error.
                    if(serverResponse != null && serverResponse.getBody() != null) {
                        error = JsonMapper.getDefaultGson().fromJson(serverResponse.getBody(), ErrorResponse.class);
                    }

                    if(callback != null) {
                        ((FriendsManager.FriendListListener) callback).onFriendListRetrievalFailed(responseCode, error);
                    }
                }
                break;
            case FRIENDS_DELETE_FRIEND:
                if(responseCode == HttpURLConnection.HTTP_OK) {
                    String userId = pendingRequest.getParam("userId");
                    FriendsManager.getInstance().removeFriendByUserId(userId);

                    if(callback != null) {
                        ((FriendsManager.FriendDeleteListener) callback).onFriendDeleteSucceeded();
                    }
                } else {
                    // A failed delete does not read the body, so the error is always null.
                    if(callback != null) {
                        ((FriendsManager.FriendDeleteListener) callback).onFriendDeleteFailed(responseCode, null);
                    }
                }

                break;
        }
    }
}
