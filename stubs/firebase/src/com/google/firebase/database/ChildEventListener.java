// Stands in for the Firebase Realtime Database here: a small working replacement for the real SDK.
package com.google.firebase.database;

public interface ChildEventListener {

    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    /** Never called here: children are always in key order. */
    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    /** Never called here: the in-memory database has no permissions to lose. */
    void onCancelled(DatabaseError error);
}
