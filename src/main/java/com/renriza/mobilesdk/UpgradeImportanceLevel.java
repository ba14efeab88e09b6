package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public enum UpgradeImportanceLevel
{
    @Expose @SerializedName("N") NORMAL,
    @Expose @SerializedName("I") IMPORTANT,
    @Expose @SerializedName("C") CRITICAL
}
