/*
 * Requests the record-audio permission and notifies the stored holder when it is already granted
 * or when the system grants it.
 */
package com.torvibex.permissions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.torvibex.dictionary.LaunchApplication;

/**
 * Request record audio permission class
 */
public class RecordAudioPermission extends PermissionRequest {


    private static String PERMISSION = Manifest.permission.RECORD_AUDIO;

    private PermissionHolder holder;

    public RecordAudioPermission() {
        super("denied_by_user_record_audio", PERMISSION);
    }

    /**
     * Check if current context has permission
     *
     * @return <code>true</code> when it already granted
     */
    public static boolean hasPermission(Context context) {
        return ContextCompat.checkSelfPermission(context,
                PERMISSION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void request(PermissionHolder holder) {
        // Kept for onRequestPermissionsResult, which reports to this holder. If the permission is
        // already granted, the holder is told ALREADY_GRANTED at once and no prompt is shown.
        this.holder = holder;
        if (!hasPermission(LaunchApplication.getInstance().getApplicationContext())) {
            ActivityCompat.requestPermissions(this.holder.getActivity(),
                    new String[]{permission}, 64160);
        } else {
            holder.notifyResult(PermissionHolder.GrantResult.ALREADY_GRANTED);
        }
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean result = false;

        // Only its own request code is handled; other codes return false so other requests can
        // process them.
        if (64160 == requestCode) {
            result = true;
            boolean granted = wasGranted(permissions, grantResults,
                    permission);
            // Only a grant is reported. On denial the holder is not notified and the stored denial
            // flag keeps its previous value.
            if (granted) {
                // The holder is checked only on a grant, so a denial arriving without a prior
                // request call passes silently.
                if (holder == null) {
                    throw new IllegalStateException(
                            "Cant find 'translate' instance after runtime permission request");
                }
                holder.notifyResult(PermissionHolder.GrantResult.GRANTED);
            }
        }
        return result;
    }
}
