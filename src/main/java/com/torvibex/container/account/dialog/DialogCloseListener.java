/*
 * Receives the closed dialog and whether it was canceled rather than dismissed.
 */
package com.torvibex.container.account.dialog;

import android.app.Dialog;

public interface DialogCloseListener {
    public void onDialogClosed(Dialog dialog, boolean canceled);
}
