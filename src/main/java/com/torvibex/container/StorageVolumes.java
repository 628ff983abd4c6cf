/*
 * Builds and caches the list of storage directories the app can write to: its per-app folders on
 * mounted external storage, found in the way each API level allows, plus the internal files dir.
 * loadVolumes scans once into a static cache and then hands out copies of it. getAllVolumes
 * appends the internal volume to such a copy, and the remaining helpers inspect lists it returns.
 * Volumes count as equal when their paths match, which is how duplicates are dropped and lookups
 * are done. clearCache makes the next loadVolumes call scan again.
 */
package com.torvibex.container;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.torvibex.dictionary.LaunchApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;

public class StorageVolumes {

    /**
     * One storage directory; equality and hash use only the path, so the two flags never affect
     * lookups.
     */
    public static class StorageVolume {
        public final String path;
        public final boolean emulated;
        public final boolean removable;

        private StorageVolume(String path, boolean emulated, boolean removable) {
            this.path = path;
            this.emulated = emulated;
            this.removable = removable;
        }

        /**
         * Path-only equality lets a throwaway volume with placeholder flags test whether a folder
         * is already listed.
         */
        private static boolean containsPath(File folder, LinkedList<StorageVolume> storageVolumes){
            return storageVolumes.contains(new StorageVolume(folder.getAbsolutePath(), false, false));
        }

        @Override
        public boolean equals(Object volume){
            return volume instanceof StorageVolume && path.equals(((StorageVolume) volume).path);
        }

        @Override
        public int hashCode() {
            return path.hashCode();
        }

        @Override
        public String toString() {
            return "path: " + path + "; emulated: " + emulated + "; removable: " + removable;
        }
    }

    // cached result of loadVolumes, cleared by clearCache()
    private static LinkedList<StorageVolume> cachedVolumes;

    /**
     * Built when the class is first loaded, from the app's internal files directory; getAllVolumes
     * appends it after the external volumes.
     */
    public static final StorageVolume internalVolume = new StorageVolume(LaunchApplication.getInstance().getFilesDir().getAbsolutePath(), false, false);

    /**
     * The type argument only matters during a scan; while the cache is set it is ignored and a
     * copy of the cached list is returned, so callers may modify the result freely.
     */
    public static LinkedList<StorageVolume> loadVolumes(String type) {
        if (cachedVolumes != null) {
            return new LinkedList<StorageVolume>(cachedVolumes);
        }

        final Context context = LaunchApplication.getInstance();
        final LinkedList<StorageVolume> externalVolumes = new LinkedList<StorageVolume>();

        // we get all external files dirs on API >= 21
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (File ext : context.getExternalFilesDirs(type)) {
                // Null entries and storage that is not mounted are skipped.
                if (ext == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(ext)))
                    continue;
                if (!StorageVolume.containsPath(ext, externalVolumes)) {
                    externalVolumes.add(new StorageVolume(ext.getAbsolutePath(), Environment.isExternalStorageEmulated(ext), Environment.isExternalStorageRemovable(ext)));
                }
            }
        // 19 <= API < 21
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            for (File ext : context.getExternalFilesDirs(null)) {
                if (ext == null || !Environment.MEDIA_MOUNTED.equals(Environment.getStorageState(ext)))
                    continue;

                // only the primary external dir takes the device's emulated/removable flags; others count as removable
                if (!StorageVolume.containsPath(ext, externalVolumes)) {
                    externalVolumes.add(new StorageVolume(ext.getAbsolutePath(), ext.equals(LaunchApplication.getExternalDir(type)) && Environment.isExternalStorageEmulated(), ext.equals(LaunchApplication.getExternalDir(type)) ? Environment.isExternalStorageRemovable() : true));
                }
            }
        // API < 19
        } else {
            // first the primary external storage
            final File primaryVolume = LaunchApplication.getExternalDir(type);
            // Added only if a primary dir exists and the device's external storage state is
            // mounted.
            if (primaryVolume != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                if (!StorageVolume.containsPath(primaryVolume, externalVolumes)) {
                    externalVolumes.add(new StorageVolume(primaryVolume.getAbsolutePath(), Environment.isExternalStorageEmulated(), Environment.isExternalStorageRemovable()));
                }
            }

            // then the mount points of SD cards listed in /proc/mounts
            BufferedReader reader = null;
            try {
                // Each /proc/mounts line lists the device, the mount point and further fields
                // separated by spaces; any failure is printed and ignored, keeping whatever the
                // primary step found.
                reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/mounts"), "utf-8"));
                String mount;
                while ((mount = reader.readLine()) != null) {
                    // Only lines whose device starts with this prefix are treated as cards, and
                    // the second field is taken as the mount point.
                    if (mount.startsWith("/dev/block/vold/179:")) {
                        final File ext = new File(mount.split(" ")[1]);
                        // The primary external storage was already handled above, so its mount
                        // point is skipped.
                        if (ext.equals(Environment.getExternalStorageDirectory())) {
                            continue;
                        }
                        final File extAppDir = new File(ext, "Android/data/" + LaunchApplication.getInstance().getPackageName() + "/files");
                        // The per-app files folder is created when missing; a mount where it can
                        // be neither found nor made is left out, and each one added counts as
                        // removable and not emulated.
                        if (extAppDir.exists() || extAppDir.mkdirs()) {
                            if (StorageVolume.containsPath(extAppDir, externalVolumes)) {
                                continue;
                            }
                            externalVolumes.add(new StorageVolume(extAppDir.getAbsolutePath(), false, true));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        // Close errors are swallowed so they cannot replace the result.
                        reader.close();
                    } catch (Exception e) {
                    }
                }
            }
        }

        // The cache holds this same list object, so the reordering below also applies to the
        // cached list.
        cachedVolumes = externalVolumes;

        // move emulated or non-removable volumes to the end of the list
        if (externalVolumes.size() > 1) {
            final LinkedList<StorageVolume> removedEmulated = new LinkedList<StorageVolume>();
            for (StorageVolume volume : externalVolumes) {
                if (volume.emulated || !volume.removable) {
                    removedEmulated.add(volume);
                }
            }

            externalVolumes.removeAll(removedEmulated);
            externalVolumes.addAll(removedEmulated);
        }

        // Calls itself once more, now hitting the cache, so the caller gets a copy rather than the
        // cached list itself.
        return loadVolumes(type);
    }

    static void clearCache() {
        cachedVolumes = null;
    }

    /**
     * Skips removable, non-emulated volumes and compares the first remaining volume with the given
     * one by path. Example: with [card, emulated primary] this is true only for the primary; it is
     * false when every volume is a removable card or the list is empty.
     */
    public static boolean isPrimaryStorage(StorageVolume volume, LinkedList<StorageVolume> externalVolumes) {
        for (StorageVolume ext : externalVolumes) {
            if (!ext.emulated && ext.removable) {
                continue;
            }
            return ext.equals(volume);
        }
        return false;
    }

    static boolean hasEmulated(LinkedList<StorageVolume> volumes) {
        for (StorageVolume volume : volumes) {
            if (volume.emulated) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks each given volume by path against all current volumes, internal one included; with no
     * arguments it returns true.
     */
    static boolean containsAll(StorageVolume... volumes) {
        LinkedList<StorageVolume> data = StorageVolumes.getAllVolumes(null);
        for (StorageVolume volume : volumes) {
            if (!data.contains(volume)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The list from loadVolumes is a fresh copy, so appending the internal volume leaves the cache
     * untouched; the result always ends with that volume.
     */
    public static LinkedList<StorageVolume> getAllVolumes(String type) {
        LinkedList<StorageVolume> volumes = StorageVolumes.loadVolumes(type);
        volumes.add(internalVolume);
        return volumes;
    }

    static boolean hasNonRemovable(LinkedList<StorageVolume> volumes) {
        for (StorageVolume volume : volumes) {
            if (!volume.removable) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the path begins with the path of any external volume or of the internal files dir,
     * using a plain string prefix test.
     */
    public static boolean isInStorage(String path) {
        for (StorageVolume volume : StorageVolumes.getAllVolumes(null)){
            if (path.startsWith(volume.path)){
                return true;
            }
        }
        return false;
    }
}
