/*
 * Handles the three highlight endpoints (status, background music and generation) the same way the
 * other handlers do. It registers a pending request under requestId, sends it with itself as the
 * callback, and dispatches the answer by endpoint type. On HTTP 200, background music is stored in
 * HighlightsManager, while status and generation read the body's "status" member and pass it to
 * the listener. Other codes parse the body as an ErrorResponse. Send exceptions are only printed,
 * so the listener then gets no callback.
 */
package com.renriza.mobilesdk;

import com.google.gson.JsonObject;

import java.net.HttpURLConnection;

class HighlightsApiHandler implements ResponseCallback {

    void requestHighlightStatus(String requestId, HighlightsManager.HighlightStatusListener listener) {
        try {
            PendingRequest pendingRequest = new PendingRequest(ApiUrls.ApiEndpoint.HIGHLIGHTS_STATUS, listener);
            PendingRequestRegistry.getInstance().addPending(requestId, pendingRequest);
            RequestSender.sendJsonRequest(requestId, ApiUrls.ApiEndpoint.HIGHLIGHTS_STATUS, null, null, this);
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    void requestBackgroundMusic(String requestId, HighlightsManager.BackgroundMusicListener listener) {
        try {
            PendingRequest pendingRequest = new PendingRequest(ApiUrls.ApiEndpoint.HIGHLIGHTS_BACKGROUND_MUSIC, listener);
            PendingRequestRegistry.getInstance().addPending(requestId, pendingRequest);
            RequestSender.sendJsonRequest(requestId, ApiUrls.ApiEndpoint.HIGHLIGHTS_BACKGROUND_MUSIC, null, null, this);
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    void requestHighlightGeneration(String requestId, Highlight parameters, HighlightsManager.HighlightGenerationListener listener) {
        try {
            PendingRequest pendingRequest = new PendingRequest(ApiUrls.ApiEndpoint.HIGHLIGHTS_GENERATE, listener);
            PendingRequestRegistry.getInstance().addPending(requestId, pendingRequest);
            // The default Gson writes only the @Expose fields of the Highlight. A null parameters
            // object gives JsonNull, whose getAsJsonObject throws, and the catch prints that.
            JsonObject jsonBody = JsonMapper.getDefaultGson().toJsonTree(parameters).getAsJsonObject();
            RequestSender.sendJsonRequest(requestId, ApiUrls.ApiEndpoint.HIGHLIGHTS_GENERATE, null, jsonBody, this);

        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResponseReceived(String requestId, JsonServerResponse serverResponse) {
        PendingRequest pendingRequest = PendingRequestRegistry.getInstance().removePending(requestId);

        // Unlike the friends handler, this one also drops responses whose listener is null, so
        // every case below casts and calls the listener without a null check.
        if(serverResponse == null || pendingRequest == null || pendingRequest.getType() == null || pendingRequest.getListener() == null) {
            return;
        }
        int responseCode = serverResponse.getResponseCode();

        switch(pendingRequest.getType()) {
            case HIGHLIGHTS_BACKGROUND_MUSIC:
                if(responseCode == HttpURLConnection.HTTP_OK) {
                    // The whole body becomes the ItemListResponse. A null body makes Gson return
                    // null, which is stored before success is reported.
                    ItemListResponse backgroundMusic = JsonMapper.getDefaultGson().fromJson(serverResponse.getBody(), ItemListResponse.class);
                    HighlightsManager.getInstance().setBackgroundMusic(backgroundMusic);
                    ((HighlightsManager.BackgroundMusicListener)pendingRequest.getListener()).onBackgroundMusicRetrievalSucceeded();
                }else {
                    ErrorResponse responseError = JsonMapper.getDefaultGson().fromJson(serverResponse.getBody(), ErrorResponse.class);
                    ((HighlightsManager.BackgroundMusicListener)pendingRequest.getListener()).onBackgroundMusicRetrievalFailed(responseCode, responseError);
                }
                break;
            case HIGHLIGHTS_STATUS:
                if(responseCode == HttpURLConnection.HTTP_OK) {
                    try {
                        // Any exception here, such as a missing body, is printed, and then neither
                        // listener method runs.
                        HighlightsManager.HighlightStatus status = JsonMapper.getDefaultGson().fromJson(serverResponse.getBody().get("status"), HighlightsManager.HighlightStatus.class);
                        ((HighlightsManager.HighlightStatusListener)pendingRequest.getListener()).onHighlightStatusRetrievalSucceeded(status);
                    }catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }else {
                    // The error body is parsed for the failure callback. A null body gives a null
                    // error.
                    ErrorResponse responseError = JsonMapper.getDefaultGson().fromJson(serverResponse.getBody(), ErrorResponse.class);
                    ((HighlightsManager.HighlightStatusListener)pendingRequest.getListener()).onHighlightStatusRetrievalFailed(responseCode, responseError);
                }
                break;
            case HIGHLIGHTS_GENERATE:
                if(responseCode == HttpURLConnection.HTTP_OK) {
                    try {
                        // Generation answers with the same "status" shape as the status endpoint,
                        // and it has the same catch-and-print rule.
                        HighlightsManager.HighlightStatus status = JsonMapper.getDefaultGson().fromJson(serverResponse.getBody().get("status"), HighlightsManager.HighlightStatus.class);
                        ((HighlightsManager.HighlightGenerationListener)pendingRequest.getListener()).onHighlightGenerationSucceeded(status);
                    }catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }else {
                    ErrorResponse responseError = JsonMapper.getDefaultGson().fromJson(serverResponse.getBody(), ErrorResponse.class);
                    ((HighlightsManager.HighlightGenerationListener)pendingRequest.getListener()).onHighlightGenerationFailed(responseCode, responseError);
                }
                break;
        }
    }
}
