/*
 * Gson adapter that turns Date fields into ISO-8601 strings and back by handing each value to the
 * SDK's ISO8601DateFormat. It takes effect only once it is registered for Date on the Gson
 * builder.
 */
package com.elmevel.tendsecure.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.renriza.mobilesdk.ISO8601DateFormat;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Writes dates as ISO-8601 text and reads them back. Text that does not parse gives null.
 */
public class ISO8601DateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(ISO8601DateFormat.format(src));
    }

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // The element is read as text, so a date stored as a JSON number is passed to the parser
        // as its digits.
        return ISO8601DateFormat.parse(json.getAsString());
    }
}
