package com.renriza.mobilesdk;

import java.util.HashMap;

/**
 * Stores the type of a request, its listener and extra string parameters that are needed once
 * the response arrives.
 */
class PendingRequest {

    /**
     * Extra string values that the response handler needs, such as the subscription JSON saved by
     * updateEmailSubscription.
     */
    private HashMap<String, String> params = new HashMap<>();
    private ApiUrls.ApiEndpoint type;
    /**
     * Handlers cast this by type, so the listener must implement the interface that matches type.
     */
    private ApiMarker listener;

    PendingRequest(ApiUrls.ApiEndpoint type, ApiMarker listener) {
        this.type = type;
        this.listener = listener;
    }

    ApiUrls.ApiEndpoint getType() {
        return type;
    }

    ApiMarker getListener() {
        return listener;
    }

    void putParam(String key, String value) {
        params.put(key, value);
    }

    String getParam(String key) {
        return params.get(key);
    }

}
