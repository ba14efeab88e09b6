/*
 * Builds a new Gson on each call that handles only @Expose fields and maps Date through
 * ISO8601DateAdapter.
 */
package com.elmevel.tendsecure.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

public class GsonUtils {
    public static Gson getGson() {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapter(Date.class, new ISO8601DateAdapter()).create();
    }
}
