// Stands in for Firebase Storage here: a small working replacement for the real SDK.
package com.google.firebase.storage;

/** The download started by {@link StorageReference#getFile}; completes once the file is written. */
public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {

    FileDownloadTask() {
    }

    public class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
