/*
 * Read-only holder for the JSON fields statusCode and success, both kept as Strings and filled
 * only through Gson deserialization.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceSetupCheck {
    @Expose
    @SerializedName("statusCode")
    private String statusCode;

    @Expose
    @SerializedName("success")
    private String success;

    public String getStatusCode() {
        return statusCode;
    }

    public String getSuccess() {
        return success;
    }
}
