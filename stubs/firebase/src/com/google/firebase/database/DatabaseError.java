// Stands in for the Firebase Realtime Database here: a small working replacement for the real SDK.
package com.google.firebase.database;

/** The reason a listener was cancelled; the in-memory database never cancels one. */
public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
