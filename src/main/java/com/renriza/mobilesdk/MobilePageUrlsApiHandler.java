/*
 * Fetches the mobile page URLs. It posts {"partnerId": ...} to the website host from ServerManager
 * instead of the default base. On HTTP 200, each top-level member of the body is parsed as a
 * MobilePageUrl and stored in MobilePageUrlsManager under its key, and then the listener is told
 * of success. Other codes report failure with a null error.
 */
package com.renriza.mobilesdk;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renriza.im.ServerManager;

import java.net.HttpURLConnection;
import java.util.Map;

class MobilePageUrlsApiHandler implements ResponseCallback {

    void requestMobilePageUrls(String requestId, MobilePageUrlsManager.MobilePageUrlsListener listener) {
        try {
            PendingRequest pendingRequest = new PendingRequest(ApiUrls.ApiEndpoint.MOBILE_PAGE_URLS, listener);
            PendingRequestRegistry.getInstance().addPending(requestId, pendingRequest);
            JsonObject jsonBody = new JsonObject();
            jsonBody.addProperty("partnerId", SdkConfig.getPartnerId());
            ServerManager.getWebsiteHost();
            RequestSender.sendJsonRequestWithBase(requestId, ServerManager.getWebsiteHost(), ApiUrls.ApiEndpoint.MOBILE_PAGE_URLS, null, jsonBody, this);

        }catch(Exception ex) {
            // Send failures are logged, the pending request is dropped and the listener is told.
            ex.printStackTrace();
            // The listener is told only if the entry was still registered, so a failure is not
            // reported after onResponseReceived has already taken that id. The failure is reported
            // as HTTP 503.
            if(PendingRequestRegistry.getInstance().removePending(requestId) != null && listener != null) {
                listener.onMobilePageUrlsRetrievalFailed(HttpURLConnection.HTTP_UNAVAILABLE, null);
            }
        }
    }

    @Override
    public void onResponseReceived(String requestId, JsonServerResponse serverResponse) {
        PendingRequest pendingRequest = PendingRequestRegistry.getInstance().removePending(requestId);

        if(serverResponse == null || pendingRequest == null || pendingRequest.getType() == null) {
            return;
        }
        int responseCode = serverResponse.getResponseCode();

        switch(pendingRequest.getType()) {
            case MOBILE_PAGE_URLS:
                if(responseCode == HttpURLConnection.HTTP_OK) {
                    JsonObject responseBody = serverResponse.getBody();
                    if(responseBody != null){
                        // Each member is parsed on its own. For {"a": {...}, "b": "x"}, if "b"
                        // fails to parse it is printed and skipped, "a" is still stored, and
                        // success is still reported.
                        for(Map.Entry<String, JsonElement> entry : responseBody.entrySet()){
                            try {
                                String key = entry.getKey();
                                MobilePageUrl value = JsonMapper.getDefaultGson().fromJson(entry.getValue(), MobilePageUrl.class);
                                MobilePageUrlsManager.getInstance().putMobilePageUrl(key, value);
                            }catch(Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    }

                    if(pendingRequest.getListener() != null) {
                        ((MobilePageUrlsManager.MobilePageUrlsListener) pendingRequest.getListener()).onMobilePageUrlsRetrievalSucceeded();
                    }
                }else {
                    // Failures never read the body, so the error argument is always null.
                    if(pendingRequest.getListener() != null) {
                        ((MobilePageUrlsManager.MobilePageUrlsListener) pendingRequest.getListener()).onMobilePageUrlsRetrievalFailed(responseCode, null);
                    }
                }
                break;
        }
    }
}
