// Stands in for Firebase Storage here: a small working replacement for the real SDK that keeps
// objects as files in a folder on this machine (system property avasystem.storageDir).
package com.google.firebase.storage;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    /** All object file I/O runs here, one operation at a time, off the main thread. */
    static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "firebase-storage-io");
        t.setDaemon(true);
        return t;
    });

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    /** Read on every call so a test or the start code may set the property at any time. */
    static File rootDir() {
        String dir = System.getProperty("avasystem.storageDir");
        if (dir == null || dir.isEmpty()) {
            dir = new File(System.getProperty("java.io.tmpdir"), "avasystem-storage").getPath();
        }
        return new File(dir);
    }
}
