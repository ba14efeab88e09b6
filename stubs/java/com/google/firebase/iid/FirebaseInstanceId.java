/*
 * Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid). The served releases of that
 * package no longer hold FirebaseInstanceIdService, and Google's token service can't be reached
 * here. This stand-in hands out one token per process, made on this device, so the app's
 * registration code runs and sends it to the push-registration URL.
 */
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        return token;
    }
}
