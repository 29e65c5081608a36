/*
 * Looks up download URLs for files in the Firebase Storage "projects" folder. The folder reference
 * is built once, when the class loads, and the URL arrives asynchronously through the returned
 * Task.
 */
package com.zalvino.dev.avasystem.utils.firebase;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

public class ProjectDownloadUrlHelper {

    private static StorageReference mFilePath = FirebaseStorage.getInstance().getReference().child("projects");

    ProjectDownloadUrlHelper(){

    }

    public static Task<Uri> getDownloadUrl(String fileName) {
        return mFilePath.child(fileName).getDownloadUrl();
    }
}
