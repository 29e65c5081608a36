package com.zalvino.dev.avasystem.utils;

/**
 * Error body of the server api: {"message": ...}.
 */
public class ErrorResponse {

    /**
     * Gson fills this from the body's "message" field. It is null when the field is absent.
     */
    private String message;

    public String getMessage() {
        return message;
    }
}
