/*
 * Restores purchases on a background task, collecting the results in one keyed map: it queries all
 * purchases through the billing client, maps older purchases found for each account onto catalog
 * products and, when needed, loads serial-based product states. Back on the main thread, a billing
 * error ends in an error result; otherwise a brand-specific migration task checks installed
 * packages, and its callback completes the map and reports success. A second entry point queries
 * only the given product ids. The dialog, context, accounts and result hook come from the
 * inherited restore task, and stop cancels whatever step is still running.
 */
package com.torvibex.container;

import com.torvibex.container.util.AppUtils;
import android.accounts.Account;
import android.content.ContextWrapper;
import android.os.AsyncTask;
import android.util.Pair;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.account.AccountManager2;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.vending.BillingClient;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.migration.MigrationEntry;
import com.evrivo.migration.PurchaseFetcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

class PurchaseRestoreTask extends RestoreManager.RestoreTask {
    /**
     * Set only once billing succeeds, so stop can cancel it if the migration check is still under
     * way.
     */
    private RestoreManager.MigrationTask restoreHandler;
    /**
     * Holds whichever background query was started last, so stop can cancel it.
     */
    private AsyncTask<Void, Void, Object> restoreTask;

    PurchaseRestoreTask(ContextWrapper context, boolean userInitiated, Account[] accounts) {
        super(context, userInitiated, accounts);
    }

    private AsyncTask<Void, Void, Object> createRestoreTask() {
        return new AsyncTask<Void, Void, Object>() {
            // The migration callback writes into the same map that was computed in the background,
            // so the final success result carries both the background keys and the migration keys.
            private RestoreManager.MigrationTask.MigrationCallback buildCallback(final HashMap<String, Object> results) {
                return new RestoreManager.MigrationTask.MigrationCallback() {
                    @Override
                    public void onMigrationComplete(HashMap<Product2, Boolean> migrationResult, LinkedList<String> error) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // Keys are added only when there is something to report, so an absent key
                        // means nothing was migrated or no error text exists.
                        if (migrationResult.size() > 0) {
                            results.put("standalones", migrationResult);
                        }
                        if (!error.isEmpty()) {
                            results.put("updates", error);
                        }
                        onResult(new Pair<ResultType, Object>(ResultType.SUCCESS, results));
                    }
                };
            }

            // Products from all accounts go into a set, so a product owned by two accounts appears
            // once; with no accounts the set is empty.
            private HashSet<Product2> collectMigrationSet() {
                HashSet<Product2> migrationProducts = new HashSet<Product2>();
                for (int i = 0; i < accounts.length; i++) {
                    Collection<MigrationEntry> oldProducts;
                    try {
                        oldProducts = new PurchaseFetcher().fetchPurchases(accounts[i].name).getProducts();
                    } catch (Exception e) {
                        // A failed fetch skips only that account, so the other accounts still
                        // contribute.
                        continue;
                    }
                    ProductCatalog catalog = ProductCatalog.getInstance();
                    for (MigrationEntry old : oldProducts) {
                        Product2 product = catalog.getProduct(String.valueOf(old.getProductId()));
                        // When the numeric product id has no catalog entry, the lookup falls back
                        // to the package name; entries that match neither are dropped.
                        if (product == null) {
                            product = catalog.getProductById(old.getPackageName());
                        }
                        if (product != null) {
                            migrationProducts.add(product);
                        }
                    }
                }
                return migrationProducts;
            }

            protected Object computeResults(Void... params) {
                HashMap<String, Object> results = new HashMap<String, Object>();
                BillingClient billingClient = new BillingClient(context);
                BillingClient.BillingResult purchaseResult = billingClient.queryAll();
                results.put("in_app", purchaseResult);
                results.put("migration", collectMigrationSet());
                // Serial-based states are loaded only when the account manager asks for a check,
                // so this key may be missing.
                if (AccountManager2.getInstance().needsAccountCheck(context)) {
                    results.put("ivs-serial", AccountManager2.getInstance().loadProductStates(context));
                }
                return results;
            }

            @Override
            protected Object doInBackground(Void... params) {
                return computeResults(params);
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                // An exception result and a billing error both produce the same message, chosen by
                // build mode and filled in with the catalog's support value.
                if (result instanceof Exception) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    onResult(new Pair<ResultType, Object>(ResultType.ERROR, context.getString(
                            BuildMode.getInstance().selectByMode(
                                    R.string.restore_purchasing_in_app_error,
                                    R.string.restore_purchasing_in_app_error_standalone),
                            ProductCatalog.getInstance().getSupport())));
                } else {
                    HashMap<String, Object> results = (HashMap<String, Object>) result;
                    BillingClient.BillingResult billingResult = (BillingClient.BillingResult) results.get("in_app");
                    if (billingResult.error != null) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        onResult(new Pair<ResultType, Object>(ResultType.ERROR, context.getString(
                                BuildMode.getInstance().selectByMode(
                                        R.string.restore_purchasing_in_app_error,
                                        R.string.restore_purchasing_in_app_error_standalone),
                                ProductCatalog.getInstance().getSupport())));
                    } else {
                        restoreHandler = BrandSpecs.getInstance().createMigrationTask(context, buildCallback(results));
                        // The billing result and the migration set are handed over here; success
                        // is reported later through the callback, not in this method.
                        restoreHandler.findInstalledMigrationPackages(billingResult, (HashSet<Product2>) results.get("migration"));
                    }
                }
            }
        };
    }

    @Override
    protected void start() {
        // Avoids starting a second purchase check while one is already running.
        if (!PurchaseCheckManager.getInstance().isChecking()) {
            PurchaseCheckManager.getInstance().startCheck(context);
        }
        // Progress is shown only for restores that the user did not start.
        if (!userInitiated) {
            showProgress();
        }
        restoreTask = createRestoreTask();
        AppUtils.executeParallel(restoreTask);
    }

    @Override
    protected void startWithProducts(final ArrayList<String> productIds) {
        AsyncTask<Void, Void, Object> task = new AsyncTask<Void, Void, Object>() {
            protected BillingClient.BillingResult queryBilling(Void... params) {
                return new BillingClient(context).queryProducts(productIds);
            }

            @Override
            protected Object doInBackground(Void... params) {
                return queryBilling(params);
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                // Results of any other type produce no callback at all.
                if (result instanceof BillingClient.BillingResult) {
                    BillingClient.BillingResult billingResult = (BillingClient.BillingResult) result;
                    if (billingResult.error != null) {
                        onResult(new Pair<ResultType, Object>(ResultType.ERROR, context.getString(
                                BuildMode.getInstance().selectByMode(
                                        R.string.restore_purchasing_in_app_error,
                                        R.string.restore_purchasing_in_app_error_standalone),
                                ProductCatalog.getInstance().getSupport())));
                    } else {
                        // Success here carries only the in-app key, without migration or serial
                        // data.
                        HashMap<String, Object> results = new HashMap<String, Object>();
                        results.put("in_app", billingResult);
                        onResult(new Pair<ResultType, Object>(ResultType.SUCCESS, results));
                    }
                }
            }
        };
        AppUtils.executeParallel(task);
        // Stored so that stop can cancel it in the same way as the full restore.
        this.restoreTask = task;
    }

    @Override
    protected void stop() {
        // The task is cancelled with interruption only while it is pending or running; a finished
        // task is left alone.
        if (restoreTask != null && restoreTask.getStatus() != AsyncTask.Status.FINISHED) {
            restoreTask.cancel(true);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (restoreHandler != null) {
            restoreHandler.cancel();
        }
    }
}
