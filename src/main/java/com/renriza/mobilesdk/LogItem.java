/*
 * Holds one log record as a set of fields with setters only, no getters. The Gson annotations give
 * each field its JSON key, so an instance is filled in through the setters and then serialized.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LogItem {
    /**
     * Each constant converts to and from the lowercase string in its SerializedName; for example,
     * ISSUE is written as "issue", and "pay" is read back as PAY.
     */
    public enum LogType {
        @Expose @SerializedName("issue") ISSUE,
        @Expose @SerializedName("success") SUCCESS,
        @Expose @SerializedName("pay") PAY;
    }

    @Expose @SerializedName("userAlias") private String userAlias;
    @Expose @SerializedName("deviceAlias") private String deviceAlias;
    @Expose @SerializedName("logType") private LogType logType;
    @Expose @SerializedName("category") private String category;
    @Expose @SerializedName("action") private String action;
    @Expose @SerializedName("code") private String code;
    @Expose @SerializedName("descr") private String descr;
    /**
     * The field is a boxed Integer, so it stays null until setData1 is called. The setter takes a
     * primitive int, so once set, the field can never go back to null.
     */
    @Expose @SerializedName("data1") private Integer data1;
    @Expose @SerializedName("data2") private String data2;
    /**
     * Every new instance starts with "android" here, unlike the other fields, which start as null;
     * setClientType can replace it with any string, including null.
     */
    @Expose @SerializedName("clientType") private String clientType = "android";
    @Expose @SerializedName("clientAppId") private String clientAppId;
    @Expose @SerializedName("clientAppName") private String clientAppName;
    @Expose @SerializedName("clientAppVersion") private String clientAppVersion;

    public void setUserAlias(String userAlias) {
        this.userAlias = userAlias;
    }

    public void setDeviceAlias(String deviceAlias) {
        this.deviceAlias = deviceAlias;
    }

    public void setLogType(LogType logType) {
        this.logType = logType;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public void setData1(int data1) {
        this.data1 = data1;
    }

    public void setData2(String data2) {
        this.data2 = data2;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public void setClientAppId(String clientAppId) {
        this.clientAppId = clientAppId;
    }

    public void setClientAppName(String clientAppName) {
        this.clientAppName = clientAppName;
    }

    public void setClientAppVersion(String clientAppVersion) {
        this.clientAppVersion = clientAppVersion;
    }
}
