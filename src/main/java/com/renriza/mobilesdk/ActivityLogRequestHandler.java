package com.renriza.mobilesdk;

import com.google.gson.JsonObject;

import java.net.HttpURLConnection;

/**
 * Posts activity log items and reports each result to a LogPostListener, using the request id as
 * the registry key.
 */
class ActivityLogRequestHandler implements ResponseCallback {

    /**
     * Sends a device log item to the server.
     *
     * @param requestId The requestId used as an identifier of the pending request
     * @param item      The log item to be sent to the back end
     * @param listener  A callback listener to receive the result of this post operation
     */
    void postLogItem(String requestId, LogItem item, ActivityLogManager.LogPostListener listener) {
        try {
            PendingRequest pending = new PendingRequest(ApiUrls.ApiEndpoint.ACTIVITY_LOG_ENTRIES, listener);
            PendingRequestRegistry.getInstance().addPending(requestId, pending);


            // The item must serialize to a JSON object for this cast to succeed. The broad catch
            // also covers a failed cast or serialization, and that path reports a failure to the listener.
            JsonObject jsonItem = (JsonObject) JsonMapper.getGson(false).toJsonTree(item);

            RequestSender.sendJsonRequest(requestId, ApiUrls.ApiEndpoint.ACTIVITY_LOG_ENTRIES, null, jsonItem, this);
        } catch (Exception e) {
            e.printStackTrace();
            PendingRequest failed = PendingRequestRegistry.getInstance().removePending(requestId);
            if (failed != null && listener != null) {
                // No HTTP response was received, so -1 is reported as the response code.
                listener.onLogPostFailed(-1, null);
            }
        }
    }

    @Override
    public void onResponseReceived(String requestId, JsonServerResponse jsonResponse) {
        PendingRequest originalRequest = PendingRequestRegistry.getInstance().removePending(requestId);
        // Without a listener nothing needs reporting, so the entry is just consumed.
        if (jsonResponse == null || originalRequest == null || originalRequest.getType() == null || originalRequest.getListener() == null) {
            return;
        }
        int responseCode = jsonResponse.getResponseCode();

        switch (originalRequest.getType()) {
            case ACTIVITY_LOG_ENTRIES:
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    ((ActivityLogManager.LogPostListener) originalRequest.getListener()).onLogPostSucceeded();
                } else {
                    ErrorResponse error = JsonMapper.getDefaultGson().fromJson(
                            jsonResponse.getBody(), ErrorResponse.class);
                    ((ActivityLogManager.LogPostListener) originalRequest.getListener()).onLogPostFailed(responseCode, error);
                }
                break;
            // Responses for any other endpoint type are consumed and ignored.
            default:
                break;
        }
    }
}
