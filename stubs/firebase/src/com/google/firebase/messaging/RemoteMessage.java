// Stands in for Firebase Cloud Messaging here: a small working replacement for the real SDK.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    /** The data payload is every String extra of the bundle. */
    @SuppressWarnings("deprecation") // Bundle.get: the extras' types are not known in advance
    public RemoteMessage(Bundle extras) {
        Map<String, String> map = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            // The SDK would drop its google.* and gcm.* keys.
            if (value instanceof String) map.put(key, (String) value);
        }
        data = Collections.unmodifiableMap(map);
    }

    public Map<String, String> getData() {
        return data;
    }
}
