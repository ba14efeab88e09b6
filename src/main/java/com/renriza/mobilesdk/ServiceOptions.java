/*
 * Holds a service type, two string options and two integer values for Gson mapping; each field
 * carries Expose and a JSON name equal to its field name.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * This holds service-specific options and data.
 */
class ServiceOptions {

    @Expose
    @SerializedName("serviceType")
    protected String serviceType;

    @Expose
    @SerializedName("opt1")
    protected String opt1;

    @Expose
    @SerializedName("opt2")
    protected String opt2;

    @Expose
    @SerializedName("val1")
    protected Integer val1;

    @Expose
    @SerializedName("val2")
    protected Integer val2;

}
