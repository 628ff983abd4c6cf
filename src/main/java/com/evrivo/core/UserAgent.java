/*
 * Builds a User-Agent string from the package name, its version name, the Android release and the
 * device model.
 */
package com.evrivo.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * The User-Agent header the app sends with its downloads.
 */
public final class UserAgent {

    private UserAgent() {
    }

    public static String build(Context context) {
        // If the package lookup fails, the version stays empty and the result starts with the
        // package name and "/ (Linux; Android".
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return context.getPackageName() + "/" + version + " (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }
}
