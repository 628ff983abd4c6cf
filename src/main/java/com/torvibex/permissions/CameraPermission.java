/*
 * Checks and requests the runtime camera permission and reports the outcome to a PermissionHolder.
 * request keeps the holder, then either reports ALREADY_GRANTED at once or starts a system
 * request. That request's answer later reaches onRequestPermissionsResult, which persists the
 * denial flag and notifies the stored holder. request must therefore be called on the same
 * instance first.
 */
package com.torvibex.permissions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;

import com.torvibex.dictionary.LaunchApplication;

/**
 * Request camera permission class. Checks the CAMERA permission depending on the target API and requests it.
 * <p/>
 * Literally do :
 * <p/>
 * <ol>
 * <li>Check permission</li>
 * <li>Requests permission</li>
 * </ol>
 */
public class CameraPermission extends PermissionRequest {

    private static String PERMISSION = Manifest.permission.CAMERA;

    private PermissionHolder holder;

    public CameraPermission() {
        super("denied_by_user_camera", PERMISSION);
    }

    /**
     * Check if current context has permission
     *
     * @return <code>true</code> when it already granted
     */
    public static boolean hasPermission(Context context) {
        boolean result;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Apps targeting Android M or later get a plain runtime check. Older targets use
            // PermissionChecker, which also takes app-op restrictions into account.
            if (packageInfo.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.M) {
                result = ContextCompat.checkSelfPermission(context, PERMISSION) == PackageManager.PERMISSION_GRANTED;
            } else {
                result = PermissionChecker.checkSelfPermission(context, PERMISSION) == PackageManager.PERMISSION_GRANTED;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be found, the permission is treated as not granted.
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    @Override
    public void request(PermissionHolder holder) {
        // The holder is kept because the result arrives later through onRequestPermissionsResult,
        // which has no other way to reach it.
        this.holder = holder;
        if (!isGranted()) {
            // This request code must match the one checked in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this.holder.getActivity(),
                    new String[]{permission}, 61938);
        } else {
            holder.notifyResult(PermissionHolder.GrantResult.ALREADY_GRANTED);
        }
    }

    /**
     * @return <true> when permission granted in landscape level
     */
    public boolean isGranted() {
        return hasPermission(LaunchApplication.getInstance().getApplicationContext());
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean result = false;

        // Returns true only for its own request code, so a dispatcher can tell which request
        // handled the callback.
        if (61938 == requestCode) {
            result = true;
            // The denial flag is persisted before the holder check, so it is stored even when the
            // exception below is thrown.
            setDenied(!wasGranted(permissions, grantResults, permission));
            if (this.holder == null) {
                throw new IllegalStateException(
                        "Cant find launch button QR scanner after runtime permission request");
            }
            if (wasGranted(permissions, grantResults, permission)) {
                this.holder.notifyResult(PermissionHolder.GrantResult.GRANTED);
            } else {
                this.holder.notifyResult(PermissionHolder.GrantResult.DENIED);
            }
        }
        return result;
    }
}
