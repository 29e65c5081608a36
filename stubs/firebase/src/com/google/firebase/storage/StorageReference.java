// Stands in for Firebase Storage here: a small working replacement for the real SDK. An object
// at path "a/b" is the file <storage dir>/a/b; every operation completes its Task from the
// storage I/O thread, and play-services-tasks delivers the listeners on the main looper.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.app.Application;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

public class StorageReference {

    private final String path; // normalized: no leading, trailing or doubled "/"; "" is the root

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder sb = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (segment.isEmpty()) continue;
            if (sb.length() > 0) sb.append('/');
            sb.append(segment);
        }
        return new StorageReference(sb.toString());
    }

    /** Reads the content behind the Uri through the app's ContentResolver and stores it. */
    public UploadTask putFile(Uri uri) {
        UploadTask task = new UploadTask();
        FirebaseStorage.IO.execute(() -> {
            try {
                Application app = ActivityThread.currentApplication();
                if (app == null) throw new IllegalStateException("No Android application to read " + uri);
                Path target = objectFile().toPath();
                Files.createDirectories(target.getParent());
                Path tmp = Files.createTempFile(target.getParent(), ".upload", ".tmp");
                try (InputStream in = app.getContentResolver().openInputStream(uri)) {
                    if (in == null) throw new FileNotFoundException("Cannot open " + uri);
                    Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
                    Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } finally {
                    Files.deleteIfExists(tmp);
                }
                task.source.setResult(task.new TaskSnapshot(Uri.fromFile(target.toFile())));
            } catch (Exception e) {
                task.source.setException(e);
            }
        });
        return task;
    }

    /** Writes the stored object's bytes to the given file; fails when there is no such object. */
    public FileDownloadTask getFile(File destination) {
        FileDownloadTask task = new FileDownloadTask();
        FirebaseStorage.IO.execute(() -> {
            try {
                Files.copy(existingObject().toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
                task.source.setResult(task.new TaskSnapshot());
            } catch (Exception e) {
                task.source.setException(e);
            }
        });
        return task;
    }

    /** A file:// Uri of the stored object; fails when there is no such object. */
    public Task<Uri> getDownloadUrl() {
        return run(() -> Uri.fromFile(existingObject()));
    }

    public Task<Void> delete() {
        return run(() -> {
            Files.delete(existingObject().toPath());
            return null;
        });
    }

    private <T> Task<T> run(Callable<T> work) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        FirebaseStorage.IO.execute(() -> {
            try {
                source.setResult(work.call());
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    private File objectFile() {
        if (path.isEmpty()) throw new IllegalArgumentException("The storage root is not an object");
        return new File(FirebaseStorage.rootDir(), path);
    }

    private File existingObject() throws IOException {
        File file = objectFile();
        // Failures are plain IOExceptions here; the SDK fails with a StorageException
        // (ERROR_OBJECT_NOT_FOUND for a missing object).
        if (!file.isFile()) throw new FileNotFoundException("Object does not exist at location: " + path);
        return file;
    }
}
