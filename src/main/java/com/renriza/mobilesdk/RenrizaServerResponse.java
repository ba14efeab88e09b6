package com.renriza.mobilesdk;

/**
 * An HTTP response as received from the server: the status code and the body text.
 */
interface RenrizaServerResponse {
    int getResponseCode();

    String getResponse();
}
