/*
 * Gson model for a response whose "items" array is read as a list of BackgroundMusic.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

class ItemListResponse {

    @Expose
    @SerializedName("items")
    private List<BackgroundMusic> items;

    List<BackgroundMusic> getItems() {
        return items;
    }
}
