package com.torvibex.permissions;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.torvibex.dictionary.LaunchApplication;

/**
 * Base class for permission request execution
 */
public abstract class PermissionRequest {
    //true when the user denied the permission last time

    protected boolean denied;

    private final String prefKey;

    protected final SharedPreferences prefs;

    //permission. i.e. CAMERA
    protected final String permission;


    /**
     * Create permission request
     *
     * @param preferenceKey Preference key for saving whether the user denied the permission
     * @param permission    Permission
     */
    public PermissionRequest(String preferenceKey, String permission) {
        this.prefKey = preferenceKey;
        // All requests share one private preferences file "rp"; each subclass keeps its own key in
        // it, so keys must stay distinct.
        this.prefs = LaunchApplication.getInstance().getSharedPreferences("rp",
                Context.MODE_PRIVATE);
        // Restores the denial flag saved by an earlier run, defaulting to not denied.
        denied = prefs.getBoolean(this.prefKey, false);
        this.permission = permission;
    }

    /**
     * Request permission
     *
     * @param holder Holds information about request context
     */
    public abstract void request(PermissionHolder holder);

    /**
     * Stores whether the user denied the permission
     */
    void setDenied(boolean denied) {
        this.denied = denied;
        // Writes asynchronously; the in-memory flag is set first so later reads in this process
        // see the new value at once.
        prefs.edit().putBoolean(this.prefKey, denied).apply();
    }

    /**
     * Check that permission was granted
     *
     * @param permissions  Permissions
     * @param grantResults Grant result at android landscape level (not application level)
     * @param permission   Permission
     * @return <code>true</code> when permission was granted {@link PackageManager#PERMISSION_GRANTED}
     */
    public static boolean wasGranted(String[] permissions,
                                     int[] grantResults, String permission) {
        boolean granted = false;
        // Only the first matching entry counts; a permission missing from the arrays reads as not
        // granted. grantResults must be at least as long as the matching index.
        for (int i = 0; i < permissions.length; i++) {
            if (permission.equals(permissions[i])) {
                granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                break;
            }
        }
        return granted;
    }

    /**
     * Call this method in bridge (activity) method :
     * <p/>
     * {@link android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback#onRequestPermissionsResult(int, String[], int[])}
     * <p/>
     * It's make some state changes of permission and notify subscribers about permission result
     *
     * @param requestCode  Request code from {@link android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback#onRequestPermissionsResult(int, String[], int[])} call
     * @param permissions  Permissions from {@link android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback#onRequestPermissionsResult(int, String[], int[])} call
     * @param grantResults Grant results from {@link android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback#onRequestPermissionsResult(int, String[], int[])} call
     * @return <code>true</code> when the request code was handled by this request
     */
    public abstract boolean onRequestPermissionsResult(int requestCode,
                                            String[] permissions, int[] grantResults);

    /**
     * @return <code>true</code> when the user denied the permission
     */
    public boolean isDenied() {
        return denied;
    }

    /**
     * @return <code>true</code> when this permission request matches input holder
     */
    public boolean matches(PermissionHolder holder) {
        // Requests match holders by permission name only.
        return permission.equals(holder.permission);
    }

}
