// Stands in for the Firebase Realtime Database here: a small working replacement for the real SDK
// holding one in-memory tree per process; child listeners are called on the main thread.
package com.google.firebase.database;

import android.app.ActivityThread;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private final Object lock = new Object();
    /** null (empty), a String, Long, Double, Boolean, or an unmodifiable SortedMap of such nodes. */
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, parsePath(path));
    }

    // ---- the tree ----

    void write(List<String> path, Object value) {
        Object node = normalize(value);
        synchronized (lock) {
            Object old = root;
            root = put(root, path, 0, node);
            // A listener added under another Application belongs to an earlier run of the app in
            // this JVM (one Robolectric test after another); it stops hearing about changes.
            Object app = ActivityThread.currentApplication();
            if (app != null) registrations.removeIf(r -> r.app != app);
            for (Registration r : registrations) {
                dispatchChanges(r.listener, r.path, get(old, r.path), get(root, r.path));
            }
        }
    }

    void addListener(List<String> path, ChildEventListener listener) {
        synchronized (lock) {
            registrations.add(new Registration(path, listener, ActivityThread.currentApplication()));
            String previous = null;
            for (Map.Entry<String, Object> e : children(get(root, path)).entrySet()) {
                DataSnapshot snapshot = new DataSnapshot(e.getKey(), e.getValue());
                String prev = previous;
                post(() -> listener.onChildAdded(snapshot, prev));
                previous = e.getKey();
            }
        }
    }

    void removeListener(ChildEventListener listener) {
        synchronized (lock) {
            // A listener is removed from every path it was added under, whereas the SDK's
            // removeEventListener removes only the registration on the reference it is called on.
            registrations.removeIf(r -> r.listener == listener);
        }
    }

    private static void dispatchChanges(ChildEventListener listener, List<String> path, Object before, Object after) {
        if (before == after) return; // unchanged subtrees are shared between versions of the tree
        SortedMap<String, Object> oldChildren = children(before), newChildren = children(after);
        for (Map.Entry<String, Object> e : oldChildren.entrySet()) {
            if (!newChildren.containsKey(e.getKey())) {
                DataSnapshot snapshot = new DataSnapshot(e.getKey(), e.getValue());
                post(() -> listener.onChildRemoved(snapshot));
            }
        }
        String previous = null;
        for (Map.Entry<String, Object> e : newChildren.entrySet()) {
            Object was = oldChildren.get(e.getKey());
            DataSnapshot snapshot = new DataSnapshot(e.getKey(), e.getValue());
            String prev = previous;
            if (was == null) {
                post(() -> listener.onChildAdded(snapshot, prev));
            } else if (!was.equals(e.getValue())) {
                post(() -> listener.onChildChanged(snapshot, prev));
            }
            previous = e.getKey();
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> copy = new TreeMap<>();
        copy.putAll(children(node)); // a leaf on the way is replaced by a map
        Object child = put(copy.get(path.get(i)), path, i + 1, value);
        if (child == null) copy.remove(path.get(i)); else copy.put(path.get(i), child);
        return copy.isEmpty() ? null : Collections.unmodifiableSortedMap(copy);
    }

    static Object get(Object node, List<String> path) {
        for (String key : path) {
            node = children(node).get(key);
            if (node == null) return null;
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    static SortedMap<String, Object> children(Object node) {
        return node instanceof SortedMap ? (SortedMap<String, Object>) node : Collections.emptySortedMap();
    }

    /** Copies a value into the tree's form; an empty map, like null, means no value. */
    private static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value instanceof Map) {
            TreeMap<String, Object> copy = new TreeMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!(e.getKey() instanceof String)) throw new IllegalArgumentException("Map keys must be strings: " + e.getKey());
                Object child = normalize(e.getValue());
                if (child != null) copy.put((String) e.getKey(), child);
            }
            return copy.isEmpty() ? null : Collections.unmodifiableSortedMap(copy);
        }
        // Lists and plain Java objects end here with IllegalArgumentException, whereas the SDK's
        // setValue also accepts them, storing a List under index keys and an object by its bean
        // properties.
        throw new IllegalArgumentException("Unsupported value type: " + value.getClass().getName());
    }

    static List<String> parsePath(String path) {
        List<String> keys = new ArrayList<>();
        // Keys are taken as written, so any characters are accepted, unlike the SDK, which throws
        // DatabaseException for a path holding '.', '#', '$', '[' or ']'.
        for (String key : path.split("/")) {
            if (!key.isEmpty()) keys.add(key);
        }
        return keys;
    }

    private static final class Registration {
        final List<String> path;
        final ChildEventListener listener;
        final Object app;

        Registration(List<String> path, ChildEventListener listener, Object app) {
            this.path = path;
            this.listener = listener;
            this.app = app;
        }
    }
}
