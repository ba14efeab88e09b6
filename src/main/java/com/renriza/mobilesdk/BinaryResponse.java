/*
 * Wraps a raw byte payload with its response code; no JSON body is parsed, and getResponse returns
 * null.
 */
package com.renriza.mobilesdk;

class BinaryResponse extends JsonServerResponse {
    private byte[] data;

    public BinaryResponse(int responseCode, byte[] data) {
        super(responseCode);
        this.data = data;
    }

    byte[] getData() {
        return this.data;
    }

    @Override
    public String getResponse() {
        return null;
    }
}
