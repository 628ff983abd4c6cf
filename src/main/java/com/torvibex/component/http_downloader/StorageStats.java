/*
 * Answers space questions for a path by asking StatFs about its nearest existing ancestor.
 */
package com.torvibex.component.http_downloader;

import android.os.StatFs;

import java.io.File;

/**
 * Free and total space of the file system that holds a path (the nearest existing parent is asked).
 */
public class StorageStats {

    /**
     * With no stat, both sizes read 0, so a positive request fails and a request of 0 bytes
     * passes.
     */
    public static boolean hasFreeSpace(File path, long bytes) {
        return getAvailableBytes(path) >= bytes;
    }

    public static long getAvailableBytes(File path) {
        StatFs stat = statOf(path);
        return stat == null ? 0 : stat.getAvailableBytes();
    }

    public static long getTotalBytes(File path) {
        StatFs stat = statOf(path);
        return stat == null ? 0 : stat.getTotalBytes();
    }

    private static StatFs statOf(File path) {
        File dir = path;
        // Walks up from a missing path, such as a download directory not yet created, to the first
        // folder that exists; finding none, or a StatFs failure, gives null.
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        if (dir == null) {
            return null;
        }
        try {
            return new StatFs(dir.getPath());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
