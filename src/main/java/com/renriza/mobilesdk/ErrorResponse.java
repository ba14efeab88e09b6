package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Error body sent by the server on failure: {"errors":[Error, ...]}.
 */
public class ErrorResponse {

    @Expose
    @SerializedName("errors")
    private List<Error> errors;

    public ErrorResponse() {
    }

    /**
     * Null when the body carried no "errors" array.
     */
    public List<Error> getErrors() {
        return errors;
    }

    public void setErrors(List<Error> errors) {
        this.errors = errors;
    }
}
