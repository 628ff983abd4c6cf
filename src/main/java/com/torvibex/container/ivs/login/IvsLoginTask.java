/*
 * Carries the credentials and the originating dialog through a READ_PHONE_STATE permission
 * request; whatever the grant result, notifyResult starts the login through
 * IvsLoginDialog.executeWithProgress, which reads both fields.
 */
package com.torvibex.container.ivs.login;

import android.Manifest;

import com.torvibex.ActionBarActivity;
import com.torvibex.permissions.PermissionHolder;

import shdd.android.components.activation.model.Credentials;

class IvsLoginTask extends PermissionHolder {
    final Credentials loginResult;
    final IvsLoginDialog dialog;

    IvsLoginTask(ActionBarActivity activity, Credentials loginResult, IvsLoginDialog dialog) {
        super(activity, Manifest.permission.READ_PHONE_STATE);
        this.loginResult = loginResult;
        this.dialog = dialog;
    }

    @Override
    public BehaviourType getBehaviour() {
        return BehaviourType.IVS;
    }

    @Override
    public void notifyResult(GrantResult result) {
        IvsLoginDialog.executeWithProgress(getActivity(), this);
    }
}
