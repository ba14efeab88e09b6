package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson target for the event list body, whose "items" array holds Event entries.
 */
public class EventItems {

    @Expose
    @SerializedName("items")
    private List<Event> items;

    /**
     * Null when the body had no "items" array.
     */
    public List<Event> getItems() {
        return items;
    }
}
