/*
 * Holds one email subscription as Gson maps it, with setters only for name and the subscribed
 * flag.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EmailSubscription {

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("subscribed")
    private Boolean subscribed;

    @Expose
    @SerializedName("descr")
    private String descr;

    @Expose
    @SerializedName("frequency")
    private String frequency;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    /**
     * Boxed Boolean, so this returns null until a value is set or parsed, and unboxing it directly
     * can throw.
     */
    public Boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public String getDescr() {
        return this.descr;
    }

    public String getFrequency() {
        return this.frequency;
    }
}
