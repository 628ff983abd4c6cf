/*
 * Requests the phone-state permission in two flows, IVS or SERIAL, chosen by the holder's
 * behaviour type. Each flow first shows a non-cancelable explanation dialog, and pressing its
 * positive button triggers the runtime request through a broadcast receiver. The request code
 * carried along decides which stored holder onRequestPermissionsResult later notifies. Separate
 * holder fields let both flows be pending on one instance without overwriting each other's
 * callback target. The persisted denial flag keeps the dialog from showing again once the user has
 * refused.
 */
package com.torvibex.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.dialogs.CommonDialogCharSequence;
import com.torvibex.container.dialogs.CommonDialogFragment;
import com.torvibex.container.dialogs.DialogTag;
import com.torvibex.container.ivs.IvsSettings;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;

/**
 * Helper class for work with read phone state permission
 */
public class PhoneStatePermission extends PermissionRequest {

    private static String PERMISSION = Manifest.permission.READ_PHONE_STATE;
    private PermissionHolder serialHolder;
    private PermissionHolder ivsHolder;

    public PhoneStatePermission() {
        super("denied_by_user_read_phone_state", PERMISSION);
    }

    /**
     * The receiver starts the runtime request only when the dialog reports the positive button. A
     * broadcast without a button extra, or with any other button, does nothing.
     */
    private BroadcastReceiver createReceiver(final Activity activity, final int requestCode) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra(CommonDialogFragment.BUTTON_TYPE_KEY)) {
                    int requestButtonCode = intent.getIntExtra(CommonDialogFragment.BUTTON_TYPE_KEY, 100);
                    if (requestButtonCode == Dialog.BUTTON_POSITIVE) {
                        ActivityCompat.requestPermissions(activity,
                                new String[]{permission}, requestCode);
                    }
                }
            }
        };
    }

    /**
     * The dialog cannot be cancelled and offers a single OK button. The receiver passed with it
     * starts the system prompt using the given request code.
     */
    private void showExplanationDialog(ActionBarActivity activity, String message, int requestCode) {
        CommonDialogCharSequence.CharSequenceArgs dlgArgs = new CommonDialogCharSequence.CharSequenceArgs();
        dlgArgs.setCancelable(false);
        dlgArgs.setMessage(message);
        dlgArgs.setButtons(new CommonDialogFragment.DialogButton[]{CommonDialogFragment.DialogButton.OK});
        new CommonDialogCharSequence().showWithType(activity, dlgArgs, DialogTag.PHONE_STATE_EXPLANATION_TAG, createReceiver(activity, requestCode));
    }

    /**
     * The denial is persisted before the holder check. fromBoolean then maps true to GRANTED and
     * false to DENIED.
     */
    private void handleResult(boolean result, PermissionHolder holder) {
        setDenied(!result);
        if (holder == null) {
            throw new IllegalStateException(
                    "Cant find serial dialog after runtime permission request");
        }
        holder.notifyResult(PermissionHolder.GrantResult.fromBoolean(result));
    }

    private boolean hasDeviceId() {
        return new IvsSettings(LaunchApplication.getInstance().getApplicationContext()).getValue("deviceId") != null;
    }

    private void requestIvs(PermissionHolder holder) {
        ivsHolder = holder;
        Context context = LaunchApplication.getInstance().getApplicationContext();
        // The explanation is shown only when no device id is stored, the user has not refused
        // before and the permission is missing. In every other case the holder gets
        // ALREADY_GRANTED, including after an earlier refusal.
        if (!hasDeviceId() && !denied && ContextCompat.checkSelfPermission(context,
                permission) != PackageManager.PERMISSION_GRANTED) {
            String phoneStateText = ResourceUtils.getString(R.string.explanation_read_phone_state_for_ivs_1);
            // The %ivs_my% placeholder in the first text is replaced with the brand's text, and a
            // blank line then joins both parts.
            phoneStateText = phoneStateText.replace("%ivs_my%", BrandSpecs.getInstance().getIvsMyText(context)) + "\n\n" + ResourceUtils.getString(R.string.explanation_read_phone_state_for_ivs_2);
            showExplanationDialog(ivsHolder.getActivity(), phoneStateText, 65521);
        } else {
            ivsHolder.notifyResult(PermissionHolder.GrantResult.ALREADY_GRANTED);
        }
    }

    private void requestSerial(PermissionHolder holder) {
        serialHolder = holder;
        // Same rule as the IVS flow, but without the device-id check.
        if (!denied && ContextCompat.checkSelfPermission(LaunchApplication.getInstance().getApplicationContext(),
                permission) != PackageManager.PERMISSION_GRANTED) {
            String phoneStateText = ResourceUtils.getString(R.string.explanation_read_phone_state_for_serial_1) + "\n\n" + ResourceUtils.getString(R.string.explanation_read_phone_state_for_serial_2);
            showExplanationDialog(serialHolder.getActivity(), phoneStateText, 65520);
        } else {
            serialHolder.notifyResult(PermissionHolder.GrantResult.ALREADY_GRANTED);
        }
    }

    @Override
    public void request(PermissionHolder holder) {

        PermissionHolder.BehaviourType behaviour = holder.getBehaviour();

        if (behaviour == PermissionHolder.BehaviourType.IVS) {
            requestIvs(holder);
        } else if (behaviour == PermissionHolder.BehaviourType.SERIAL) {
            requestSerial(holder);
        } else {
            // DEFAULT holders, and any other behaviour, are rejected here.
            throw new IllegalArgumentException("Undefined behaviour for holder with sender type : " + behaviour);
        }
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode,
                                              String[] permissions, int[] grantResults) {
        boolean result = true;
        // wasGranted is false when the permission is absent from the result arrays, for example
        // when the system delivers empty arrays after an interrupted request.
        boolean wasGranted = wasGranted(permissions, grantResults, permission);
        if (65520 == requestCode) {
            handleResult(wasGranted, serialHolder);
        } else if (65521 == requestCode) {
            handleResult(wasGranted, ivsHolder);
        } else {
            // Other request codes belong to other requests, so returning false lets the caller
            // pass them on.
            result = false;
        }
        return result;
    }
}
