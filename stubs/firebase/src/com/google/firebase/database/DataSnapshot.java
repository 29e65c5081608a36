// Stands in for the Firebase Realtime Database here: a small working replacement for the real SDK.
package com.google.firebase.database;

/** An immutable copy of the value at one location of the tree, as it was when the event fired. */
public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** The snapshot at the relative path (e.g. "filePath" or "a/b"); its value is null when absent. */
    public DataSnapshot child(String path) {
        java.util.List<String> keys = FirebaseDatabase.parsePath(path);
        return new DataSnapshot(keys.isEmpty() ? key : keys.get(keys.size() - 1), FirebaseDatabase.get(value, keys));
    }

    /**
     * The value as that class: null when there is none. Numbers are stored as Long (whole types)
     * or Double, maps as an unmodifiable Map&lt;String, Object&gt;; another class throws
     * ClassCastException.
     */
    public <T> T getValue(Class<T> valueType) {
        // Only casts; the SDK would also convert numbers and map POJOs.
        return value == null ? null : valueType.cast(value);
    }
}
