package com.torvibex.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.torvibex.dictionary.LaunchApplication;

/**
 * Request get accounts permission class
 */
public class GetAccountsPermission extends PermissionRequest {

    private static String PERMISSION = Manifest.permission.GET_ACCOUNTS;

    public GetAccountsPermission() {
        super("denied_by_user_get_account", PERMISSION);
    }

    /**
     * Check if current context has permission
     *
     * @return <code>true</code> when it already granted
     */
    public static boolean hasPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, PERMISSION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Check that permission was granted
     *
     * @param permissions  Permissions
     * @param grantResults Grant result
     * @return <code>true</code> when permission was granted {@link PackageManager#PERMISSION_GRANTED}
     */
    public static boolean checkGranted(String[] permissions,
                                       int[] grantResults) {
        return wasGranted(permissions, grantResults, PERMISSION);
    }

    /**
     * Request this permission from user
     *
     * @param activity Activity from
     */
    public void requestPermission(Activity activity) {
        // 61680 must match the code tested in onRequestPermissionsResult.
        ActivityCompat
                .requestPermissions(activity,
                        new String[]{permission}, 61680);
    }

    @Override
    public void request(PermissionHolder holder) {

    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean result = false;
        // Only the stored denial flag changes; no holder is notified.
        if (61680 == requestCode) {
            setDenied(!wasGranted(permissions, grantResults, permission));
            result = true;
        }
        return result;
    }

    /**
     * @return <true> when permission granted in landscape level
     */
    public boolean isGranted() {
        return hasPermission(LaunchApplication.getInstance().getApplicationContext());
    }
}
