// Stands in for Firebase Instance ID here: a small working replacement for the real SDK. The
// token is a random UUID made once per install and kept in the private prefs file "firebase_iid".
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** This install's token, made and saved on first use. */
    public synchronized String getToken() {
        Application app = ActivityThread.currentApplication();
        if (app == null) throw new IllegalStateException("No Android application to keep the instance id in");
        SharedPreferences prefs = app.getSharedPreferences("firebase_iid", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        // Never null here; the SDK returns null until its token has been fetched.
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }
}
