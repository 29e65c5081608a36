package com.zalvino.dev.avasystem.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Resolves a picked document to the file behind it.
 */
public class FileUtils {

    /**
     * A file uri gives its own path; a content uri gives the file path that its provider reports
     * in the media "_data" column, or null when it reports none.
     */
    public static String getPath(Context context, Uri uri) {
        // A file uri returns its path directly, without querying any provider.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        // try-with-resources closes the cursor and accepts a null one. A null or empty cursor
        // falls through to null.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // This throws IllegalArgumentException if the provider's cursor has no "_data"
                // column.
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        }
        return null;
    }

    public static File getFile(Context context, Uri uri) {
        String path = getPath(context, uri);
        // With no path the result is null, never a File for "".
        return path == null ? null : new File(path);
    }
}
