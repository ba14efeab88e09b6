/*
 * Process-wide singleton map from request key to PendingRequest; handlers add an entry before
 * sending and remove it when the response arrives.
 */
package com.renriza.mobilesdk;

import java.util.HashMap;

/**
 * Holds the pending requests by key until their response is received.
 */
class PendingRequestRegistry {

    private final HashMap<String, PendingRequest> pending = new HashMap<>();
    private static PendingRequestRegistry instance = new PendingRequestRegistry();

    static PendingRequestRegistry getInstance() {
        return instance;
    }

    /**
     * Returns null when the key is absent.
     */
    PendingRequest removePending(String sdkToken) {
        return pending.remove(sdkToken);
    }

    void addPending(String sdkToken, PendingRequest request) {
        pending.put(sdkToken, request);
    }
}
