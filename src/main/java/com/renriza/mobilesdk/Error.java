/*
 * Describes one error item read through Gson, holding field, code, description and a separate
 * errorCode, and getErrorCode picks between the two codes.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Error {

    @Expose
    @SerializedName("field")
    private String field;

    @Expose
    @SerializedName("code")
    private String code;

    @Expose
    @SerializedName("descr")
    private String description;

    @Expose
    @SerializedName("errorCode")
    private String errorCode;

    public String getField() { return field; }
    public void setField(String field) { this.field = field; }

    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    // "code" takes precedence over "errorCode"
    public String getErrorCode() {
        // Example: code E1 with errorCode E2 returns E1. A null code returns errorCode, which may
        // itself be null.
        if (this.code != null) {
            return this.code;
        }
        return this.errorCode;
    }
}
