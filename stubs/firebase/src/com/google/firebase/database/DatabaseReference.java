// Stands in for the Firebase Realtime Database here: a small working replacement for the real SDK.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = Collections.unmodifiableList(path);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        // No key check: the SDK throws on '.', '#', '$', '[' or ']' in a path.
        childPath.addAll(FirebaseDatabase.parsePath(pathString));
        return new DatabaseReference(database, childPath);
    }

    /**
     * Replaces the value here with a String, Number, Boolean or a Map&lt;String, Object&gt; of such
     * values (maps may nest); null or an empty map removes it. The in-memory write is done when
     * this returns, so the Task is already complete.
     */
    public Task<Void> setValue(Object value) {
        database.write(path, value);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /**
     * onChildAdded for each child already here, then for each child added later; onChildChanged
     * when a child's value is replaced, onChildRemoved when one goes. Called on the main thread.
     */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addListener(path, listener);
        return listener;
    }

    /** Stops the calls to a listener given to addChildEventListener. */
    public void removeEventListener(ChildEventListener listener) {
        database.removeListener(listener);
    }
}
