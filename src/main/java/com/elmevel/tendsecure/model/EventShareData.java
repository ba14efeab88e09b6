/*
 * Maps a shared event record from JSON with Gson: each annotated field takes the JSON key of the
 * same name, and only getters are offered, so values come solely from deserialization. The nested
 * Values and Media classes declare no fields, so any JSON content under "values" or "media" is not
 * kept.
 */
package com.elmevel.tendsecure.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EventShareData {
    @SerializedName("id")
    @Expose
    private String id;
    /**
     * Kept as the raw JSON string, like duration; no date or number parsing happens here.
     */
    @SerializedName("dttm")
    @Expose
    private String dttm;
    @SerializedName("duration")
    @Expose
    private String duration;
    @SerializedName("srcId")
    @Expose
    private String srcId;
    @SerializedName("srcType")
    @Expose
    private String srcType;
    @SerializedName("srcName")
    @Expose
    private String srcName;
    @SerializedName("videoUri")
    @Expose
    private String videoUri;
    @SerializedName("downloadUri")
    @Expose
    private String downloadUri;
    @SerializedName("thumbUri")
    @Expose
    private String thumbUri;
    @SerializedName("values")
    @Expose
    private Values values;
    @SerializedName("media")
    @Expose
    private Media media;
    @SerializedName("addShareCodeUri")
    @Expose
    private String addShareCodeUri;

    /**
     * All fields stay null until Gson fills them from JSON.
     */
    public EventShareData() {

    }

    public String getAddShareCodeUri() {
        return addShareCodeUri;
    }

    public String getId() {
        return id;
    }

    public String getDttm() {
        return dttm;
    }

    public String getDuration() {
        return duration;
    }

    public String getSrcId() {
        return srcId;
    }

    public String getSrcType() {
        return srcType;
    }

    public String getSrcName() {
        return srcName;
    }

    public String getVideoUri() {
        return videoUri;
    }

    public String getDownloadUri() {
        return downloadUri;
    }

    public String getThumbUri() {
        return thumbUri;
    }

    public Media getMedia() {
        return media;
    }

    public Values getValues() {
        return values;
    }

    public class Values {
    }

    public class Media {
    }
}
