package com.renriza.mobilesdk;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Gson adapter that writes dates as ISO-8601 strings and reads them back through
 * ISO8601DateFormat. A value that is not a date string is read as null.
 */
class DateTypeAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

    DateTypeAdapter() {
    }

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        if (src == null) {
            return JsonNull.INSTANCE;
        }
        return new JsonPrimitive(ISO8601DateFormat.format(src));
    }

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (json == null || !json.isJsonPrimitive()) {
            return null;
        }
        return ISO8601DateFormat.parse(json.getAsString());
    }
}
