/*
 * Gson-mapped track entry whose four @Expose fields are filled by name from JSON and only read
 * through getters. toString returns the name, so a list shows the track name.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BackgroundMusic {
    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("filename")
    private String filename;

    @Expose
    @SerializedName("attribution")
    private String attribution;

    @Expose
    @SerializedName("previewUrl")
    private String previewUrl;

    public String getName() { return name; }
    public String getFilename() {  return filename; }
    public String getAttribution() { return attribution; }
    public String getPreviewUrl() { return previewUrl; }

    @Override
    public String toString() {
        return name;
    }
}
