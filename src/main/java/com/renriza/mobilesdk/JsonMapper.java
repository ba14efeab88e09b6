/*
 * Builds Gson instances for the SDK. Each call creates a new one with DateTypeAdapter registered
 * for Date, optionally restricted to fields marked @Expose.
 */
package com.renriza.mobilesdk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

class JsonMapper {

    /* GSON OBJECT CONSTRUCTION ****************************************************************************************/

    static Gson getDefaultGson(){
        // Default callers read and write only @Expose fields.
        return getGson(true);
    }

    static Gson getGson(boolean restrictToExposedFields){
        GsonBuilder gsonBuilder = new GsonBuilder();

        if(restrictToExposedFields){
            gsonBuilder = gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        }

        return gsonBuilder.registerTypeAdapter(
                Date.class,
                new DateTypeAdapter()
        ).create();
    }
}
