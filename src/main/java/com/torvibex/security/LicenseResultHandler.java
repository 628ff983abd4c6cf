/*
 * Decides license access from a purchase restore instead of a server query, reporting to the given
 * LicenseCheckerCallback. When account permission is granted but no Google account exists, it
 * reports an application error and starts nothing. Otherwise it restores with the accounts found:
 * onRestoreFinished leads to a denial and onRestoreFinishedWithProducts to an allow, whatever the
 * returned set holds. onDestroy cancels the shared RestoreManager's restore.
 */
package com.torvibex.security;

import android.content.ContextWrapper;

import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.torvibex.container.RestoreManager;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.util.AppUtils;

import java.util.HashSet;

public class LicenseResultHandler implements LicenseVerifier.LicenseCheckStrategy {

    private final ContextWrapper context;

    public LicenseResultHandler(final ContextWrapper context) {
        this.context = context;
    }

    @Override
    public void onDestroy() {
        RestoreManager.getInstance().cancel();
    }

    @Override
    public void checkAccess(final LicenseCheckerCallback callback) {
        AppUtils.AccountsInfo accountsInfo = AppUtils.getGoogleAccounts(context);
        // When permission was not granted, this check is skipped and the restore runs with
        // whatever accounts array the lookup returned.
        if (accountsInfo.permissionGranted && accountsInfo.accounts.length == 0) {
            // 3: not market managed
            callback.applicationError(3);
            return;
        }

        RestoreManager.getInstance().restoreWithListener(context, accountsInfo.accounts, new RestoreManager.RestoreListener() {
            @Override
            public void onRestoreFinished() {
                // 561: not licensed
                callback.dontAllow(561);
            }

            @Override
            public void onRestoreFinishedWithProducts(HashSet<Product2> products) {
                // 256: licensed
                callback.allow(256);
            }
        });
    }
}
