/*
 * Delivers an HTTP result as operation name, status and body text.
 */
package com.elmevel.tendsecure.listener;

public interface HttpResponseListener {
    void onResponseReceived(String operationName, int statusCode, String responseString);
}
