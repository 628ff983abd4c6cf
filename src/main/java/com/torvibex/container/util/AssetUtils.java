/*
 * Looks up and extracts files bundled in the app's assets. findAssetPath matches a requested name
 * against the listing from listAssets. listAssets keeps each directory listing in a static map, so
 * repeated lookups skip the asset manager. The path it returns can then go to copyAsset, which
 * streams the asset into a file.
 */
package com.torvibex.container.util;

import android.content.Context;


import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class AssetUtils {

    /**
     * Keyed by asset directory, and entries are never removed, so each listing is read at most
     * once per process. Failed listings are not stored.
     */
    private static HashMap<String, String[]> assetListCache = new HashMap<>(10);

    public static String findAssetPath(Context context, String assetDir, String assetName) {
        String assets[] = AssetUtils.listAssets(context, assetDir);

        for (String asset : assets) {
            // ".mp3" assets are matched under the ".sdc" name
            String name = asset.toLowerCase();
            // Example: "Track.MP3" becomes "track.sdc", so a request for "TRACK.SDC" returns
            // assetDir + "/Track.MP3", keeping the original spelling.
            if (name.endsWith(".mp3")) {
                name = name.substring(0, name.length() - 4) + ".sdc";
            }

            if (name.equalsIgnoreCase(assetName)) {
                return assetDir + "/" + asset;
            }
        }

        return null;
    }

    public static boolean copyAsset(Context context, String assetPath, File dst, boolean overwrite) {
        // An existing file is left untouched and false is returned unless overwrite is set.
        if (!overwrite && dst.exists()) {
            return false;
        }

        if (overwrite && dst.exists()) {
            dst.delete();
        }

        InputStream inputStream = null;
        OutputStream outputStream = null;
        boolean success = false;
        try {
            inputStream = new BufferedInputStream(context.getAssets().open(assetPath));
            outputStream = new BufferedOutputStream(new FileOutputStream(dst));
            byte data[] = new byte[8192];
            int nRead;
            while ((nRead = inputStream.read(data)) != -1) {
                outputStream.write(data, 0, nRead);
            }
            outputStream.close();
            success = true;

        } catch (Exception e) {
            e.printStackTrace();
            // Removes the partly written file so a failed copy does not leave a truncated file in
            // place.
            dst.delete();
        } finally {
            AppUtils.closeInput(inputStream);
            AppUtils.closeOutput(outputStream);
        }
        return success;
    }

    public static String[] listAssets(Context context, String path) {
        String files[];

        if (assetListCache.containsKey(path)) {
            files = assetListCache.get(path);
        } else {

            try {
                files = context.getAssets().list(path);
                assetListCache.put(path, files);
            } catch (Exception e) {
                e.printStackTrace();
                // Returns an empty array rather than null, so findAssetPath can loop without a
                // check. Because it is not cached, the next call tries the listing again.
                files = new String[0];
            }
        }

        return files;
    }


}
