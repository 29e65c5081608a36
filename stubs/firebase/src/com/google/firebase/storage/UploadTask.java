// Stands in for Firebase Storage here: a small working replacement for the real SDK.
package com.google.firebase.storage;

import android.net.Uri;

/** The upload started by {@link StorageReference#putFile}; completes with a {@link TaskSnapshot}. */
public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    UploadTask() {
    }

    public class TaskSnapshot {
        private final Uri downloadUrl;

        TaskSnapshot(Uri downloadUrl) {
            this.downloadUrl = downloadUrl;
        }

        /** A file:// Uri of the stored object, which Picasso, Glide and VideoView can open. */
        public Uri getDownloadUrl() {
            return downloadUrl;
        }
    }
}
