/*
 * Starts a background purchase restore when the current product is not available locally, then
 * runs the supplied callback exactly once. That happens either when the restore reports back or
 * after a half-second timer, whichever comes first. Finishing cancels the restore and unregisters
 * this listener, so a late report changes nothing.
 */
package com.torvibex.container;

import com.torvibex.container.util.AppUtils;
import android.accounts.Account;
import android.content.ContextWrapper;
import android.util.Pair;

import com.torvibex.container.catalog.Product2;
import com.torvibex.container.drawer.NavDrawerController;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.DictionaryVendors.Store;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class RestoreTrigger implements RestoreManager.RestoreResultListener {
    /**
     * Becomes true once finishRestore has run its body, which limits the callback to a single
     * call.
     */
    private AtomicBoolean restoreStarted = new AtomicBoolean(false);
    private AppUtils.Converter callback;

    RestoreTrigger(AppUtils.Converter callback) {
        this.callback = callback;
    }

    /**
     * Synchronized together with the flag check, so the timer thread and the restore listener
     * cannot both get past the check.
     */
    private synchronized void finishRestore() {
        if (!restoreStarted.get()) {
            restoreStarted.set(true);
            RestoreManager.getInstance().cancel();
            RestoreManager.getInstance().removeListener(this);
            callback.apply(null);
        }
    }

    private void applyPendingResult() {
        Pair<NavDrawerController.PendingAction, String> pendingDict = BrandSpecs.getInstance().getCatalogHeader();
        if (pendingDict != null) {
            NavDrawerController.PendingAction.setPendingPair(pendingDict);
        }
    }

    private boolean tryStartRestore(ContextWrapper context) {
        boolean started = false;
        if (Store.GOOGLE_STORE.equals(Store.GOOGLE)) {
            if (!RestoreManager.getInstance().isRestoring()) {
                Product2 activeProduct = LaunchApplication.getCurrentProduct();
                if ((activeProduct == null) || (!activeProduct.isAvailableLocally())) {
                    // Starts from an empty account list, which is used unless promo mode fetches
                    // the Google accounts.
                    AppUtils.AccountsInfo accountsInfo = new AppUtils.AccountsInfo(new Account[0], false);
                    if (BrandSpecs.getInstance().isPromoEnabled()) {
                        accountsInfo = AppUtils.getGoogleAccounts(context);
                        // With the permission granted but no accounts found, there is nothing to
                        // restore, so no restore starts.
                        if (accountsInfo.permissionGranted && accountsInfo.accounts.length == 0) {
                            return false;
                        }
                    }
                    // The restore starts when feature 103 is on or when the device has a network
                    // connection.
                    if (BrandSpecs.getInstance().hasFeature(103) || AppUtils.isNetworkConnected(context)) {
                        RestoreManager.getInstance().addListener(this);
                        RestoreManager.getInstance().restore(context, accountsInfo.accounts);
                        started = true;
                    }
                }
            }
        }
        return started;
    }

    void start(ContextWrapper context) {
        boolean started = tryStartRestore(context);
        if (started) {
            // The pending drawer action from the brand header is applied only if a restore
            // actually started.
            applyPendingResult();
        }
        // finish after a short delay even when the restore has not reported back
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                finishRestore();
            }
        }, 500);
    }

    @Override
    public void onRestoreChanged(HashSet<Product2> products, ArrayList<Product2> updates) {
        applyPendingResult();
        finishRestore();
    }
}
