/*
 * Handlers pass themselves to RequestSender as this callback, and each response is matched to its
 * request by requestId.
 */
package com.renriza.mobilesdk;

interface ResponseCallback {
    void onResponseReceived(String requestId, JsonServerResponse serverResponse);
}
