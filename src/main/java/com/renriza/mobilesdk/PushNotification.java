/*
 * Plain mutable holder for the fields of an incoming push message: payload string, device alias,
 * event id and message type. It does no parsing or validation, and every field stays null until
 * its setter is called.
 */
package com.renriza.mobilesdk;

public class PushNotification{

    private String tendGcmPayload;
    private String deviceAlias;
    private String eventId;
    private String messageType;

    public String getTendGcmPayload(){
        return tendGcmPayload;
    }

    public void setTendGcmPayload(String tendGcmPayload){
        this.tendGcmPayload = tendGcmPayload;
    }

    public String getDeviceAlias() {
        return deviceAlias;
    }

    public void setDeviceAlias(String deviceAlias) {
        this.deviceAlias = deviceAlias;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }


}
