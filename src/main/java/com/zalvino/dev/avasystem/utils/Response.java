package com.zalvino.dev.avasystem.utils;

/**
 * Success body of the server api: {"message": ...}. A login's message carries the token.
 */
public class Response {

    /**
     * Gson fills this from the body's "message" field. It is null when the field is absent.
     */
    private String message;

    public String getMessage() {
        return message;
    }
}
