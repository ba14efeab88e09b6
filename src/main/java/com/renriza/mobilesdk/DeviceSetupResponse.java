/*
 * Gson model of the device's setup-status reply: a status code, a success flag and a list of
 * errors. Each error carries a code, a field, an error code and a description. Only @Expose fields
 * are mapped, under the JSON names shown, and the getters return the parsed values.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * An internal server response of requesting from APCam device the setup status.
 *
 * @hide
 */
public class DeviceSetupResponse {

    @Expose
    @SerializedName("statusCode")
    private int statusCode;
    @Expose
    @SerializedName("success")
    private boolean success;
    @Expose
    @SerializedName("errors")
    private List<Errors> errors;

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isSuccess() {
        return success;
    }

    public List<Errors> getErrors() {
        return errors;
    }

    /**
     * One error entry; its description is read from the JSON key "descr".
     */
    public class Errors {

        @Expose
        @SerializedName("code")
        private String code;
        @Expose
        @SerializedName("field")
        private String field;
        @Expose
        @SerializedName("errorCode")
        private String errorCode;
        @Expose
        @SerializedName("descr")
        private String description;

        public String getCode() {
            return code;
        }

        public String getField() {
            return field;
        }

        public String getErrorCode() {
            return errorCode;
        }

        public String getDescription() {
            return description;
        }
    }
}
