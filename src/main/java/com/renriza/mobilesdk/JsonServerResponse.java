/*
 * Holds an HTTP response code and, when given text, parses that text into a JSON object body that
 * callers read through getBody, getResponse and getRedirect. Empty or null text leaves the body
 * null. Text that cannot be parsed also leaves the body null for code 200; for any other code the
 * body becomes an ErrorResponse tree instead.
 */
package com.renriza.mobilesdk;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/** holds state of an application-level http endpoint data response (json based). */
class JsonServerResponse implements RenrizaServerResponse {
    private int responseCode;
    private JsonObject body;

    /**
     * This constructor skips parsing, so the body stays null unless parseBody is called later.
     */
    JsonServerResponse(int responseCode) {
        this.responseCode = responseCode;
    }

    JsonServerResponse(int responseCode, String response) {
        this.responseCode = responseCode;
        parseBody(response);
    }

    @Override
    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public String getResponse() {
        try {
            // A null body throws here and is caught, so the caller gets null.
            return this.body.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    JsonObject getBody() {
        return body;
    }

    void parseBody(String response) {
        try {
            if ((response != null) && !response.equals("")) {
                JsonParser parser = new JsonParser();
                // A JSON array or primitive also fails getAsJsonObject and ends up in the catch
                // below.
                this.body = parser.parse(response).getAsJsonObject();
            }
        } catch (Exception e) {
            // if not succeeded and the reason is invalid json, add the invalid json as the description
            // of an error entry
            if (responseCode != 200) {
                Error error = new Error();
                List<Error> errors = new ArrayList<Error>();
                ErrorResponse errorResponse = new ErrorResponse();
                error.setDescription(response);
                errors.add(error);
                errorResponse.setErrors(errors);
                // Example: code 404 with the text oops yields a body holding one error whose
                // description is oops.
                this.body = JsonMapper.getDefaultGson().toJsonTree(errorResponse).getAsJsonObject();
            }
        }
    }

    String getRedirect() {
        try {
            // A null body or a missing redirect key throws, and the result is null.
            return this.body.get("redirect").getAsString();
        } catch (Exception e) {
            return null;
        }
    }
}
