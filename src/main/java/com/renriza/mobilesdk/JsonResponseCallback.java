package com.renriza.mobilesdk;

/**
 * Callback for a single request whose response is handled in place, without a pending request
 * entry.
 */
abstract class JsonResponseCallback implements ResponseCallback {

    @Override
    public void onResponseReceived(String requestId, JsonServerResponse serverResponse) {
        onJsonResponseCompleted(requestId, serverResponse);
    }

    public abstract void onJsonResponseCompleted(String requestId, JsonServerResponse response);
}
