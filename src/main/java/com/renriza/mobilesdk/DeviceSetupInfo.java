/*
 * Read-only holder for four strings that Gson maps from the JSON keys deviceModel, systemModel,
 * partnerId and serverDomain. There are no setters, so the values come only from deserialization,
 * and any key absent from the JSON reads as null.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceSetupInfo {
    @Expose
    @SerializedName("deviceModel")
    private String deviceModel;

    @Expose
    @SerializedName("systemModel")
    private String systemModel;

    @Expose
    @SerializedName("partnerId")
    private String partnerId;

    @Expose
    @SerializedName("serverDomain")
    private String serverDomain;

    public String getDeviceModel(){
        return deviceModel;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public String getServerDomain() {return serverDomain; }

    public String getSystemModel() {
        return systemModel;
    }
}
