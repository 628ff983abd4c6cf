package com.torvibex.container.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {
    /** Returns the size of the given {@code file} or {@code -1} if it can't be queried. */
    public static long getFileSize(ContentResolver resolver, Uri file) {
        Cursor cursor = resolver.query(file, null, null, null, null);
        if (cursor != null) {
            try {
                int index = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (cursor.moveToFirst() && index >= 0) {
                    return cursor.getLong(index);
                }
            } finally {
                cursor.close();
            }
        }
        return -1L;
    }

    /** Closes {@code closeable} swallowing IOException if any. Accept null values. */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null)
                closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
