/*
 * Runs one purchase-restore job at a time and turns its outcome into local purchase records,
 * listener callbacks and dialogs. RestoreManager is a lazily created singleton: each restore entry
 * point cancels the running RestoreTask before starting a new PurchaseRestoreTask, and
 * onActivityResult forwards results to that task until it finishes. When a task completes it calls
 * RestoreTask.onResult, which detaches it from the manager, merges in-app, migration, standalone
 * and ivs-serial results, notifies RestoreResultListener objects and the per-task RestoreListener,
 * and uses the context and flags to decide whether to show dialogs. MigrationTask separately
 * queries installed, correctly signed packages one at a time through LicenseServiceConnection and
 * reports which catalog products they license.
 */
package com.torvibex.container;

import android.accounts.Account;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.account.AccountManager2;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.dialogs.CommonDialogFragment;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.dialogs.DialogTag;
import com.torvibex.container.filter.ItemGroup;
import com.torvibex.container.restorepurchasesfaq.RestorePurchasesFAQActivity;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.vending.BillingClient;
import com.evrivo.analytics.Analytics;
import com.evrivo.migration.DrmResponse;
import com.evrivo.migration.LicenseServiceConnection;
import com.evrivo.preferences.Preferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class RestoreManager {

    /**
     * Created on the first getInstance call and kept in this static field; nothing resets it.
     */
    private static RestoreManager instance;
    /**
     * The only task the manager treats as running; null when idle, after cancel, or once the task
     * reports a result through onResult and clearIfCurrent.
     */
    private RestoreTask currentTask;

    /**
     * Global result listeners, notified only when a restore changes some purchase or refund state;
     * being a set, a listener added twice is called once.
     */
    private HashSet<RestoreResultListener> listeners = new HashSet<RestoreResultListener>(2);

    private RestoreManager() {
    }

    public static RestoreManager getInstance() {
        RestoreManager manager;
        if (instance == null) {
            instance = manager = new RestoreManager();
        } else {
            manager = instance;
        }
        return manager;
    }

    /**
     * Shared path for the three restore entry points. It cancels any running task first so that
     * only one task receives activity results. It configures the new task before start so that
     * forceRestore and the listener are in place when results arrive. It records an analytics
     * event when userActionInitiated is false.
     */
    private void startRestore(ContextWrapper contextWrapper, boolean userActionInitiated, Account[] accounts, boolean forRestore, RestoreListener listener) {
        cancel();
        RestoreTask task = new PurchaseRestoreTask(contextWrapper, userActionInitiated, accounts);
        task.setForceRestore(forRestore);
        task.setListener(listener);
        currentTask = task;
        currentTask.start();
        if (!userActionInitiated) {
            LaunchApplication.getInstance().getEngine().trackEvent("RESTORE_PURCHASES_USER_ACTION", null);
        }
    }

    /**
     * Called by each task when it reports a result; the identity check keeps a late result from an
     * already replaced task from clearing the newer task.
     */
    private void clearIfCurrent(RestoreTask task) {
        if (currentTask == task) {
            currentTask = null;
        }
    }

    private void notifyListeners(HashSet<Product2> result, ArrayList<Product2> refund) {
        // Iterates over a copy so a listener may add or remove listeners inside its callback
        // without a ConcurrentModificationException.
        for (Iterator<RestoreResultListener> iterator = new HashSet<RestoreResultListener>(listeners).iterator(); iterator.hasNext(); ) {
            RestoreResultListener listener = iterator.next();
            listener.onRestoreChanged(result, refund);
        }
    }

    /**
     * Restores a given list of product ids as a user-initiated task; no RestoreListener or
     * forceRestore is set here, so the task runs with a null listener and forceRestore false.
     */
    public void restoreProducts(ContextWrapper contextWrapper, ArrayList<String> productIds) {
        cancel();
        currentTask = new PurchaseRestoreTask(contextWrapper, true, null);
        currentTask.startWithProducts(productIds);
    }

    public void restore(ContextWrapper contextWrapper, Account[] accounts) {
        startRestore(contextWrapper, true, accounts, false, null);
    }

    public void restoreWithListener(ContextWrapper contextWrapper, Account[] accounts, RestoreListener listener) {
        startRestore(contextWrapper, true, accounts, false, listener);
    }

    /**
     * Non-user-initiated variant: with an ActionBarActivity as context, canShowUi(false) is false,
     * so success and error dialogs are shown, and forceRestore true suppresses the empty-result
     * dialog.
     */
    public void restoreFromActivity(ActionBarActivity activity, Account[] accounts, boolean forRestore, RestoreListener listener) {
        startRestore(activity, false, accounts, forRestore, listener);
    }

    public void addListener(RestoreResultListener listener) {
        listeners.add(listener);
    }

    /**
     * Returns true only if a running, unfinished task consumes the result; the base RestoreTask
     * consumes none, so callers must handle the result themselves when this returns false.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return currentTask != null && !currentTask.finished && currentTask.handleActivityResult(requestCode, resultCode, data);
    }

    public void cancel() {
        if (currentTask != null) {
            // finished is set before stop so that any onResult the task delivers during or after
            // stopping returns early, without notifying listeners or showing dialogs.
            currentTask.finished = true;
            currentTask.stop();
            currentTask = null;
        }
    }

    public void removeListener(RestoreResultListener listener) {
        listeners.remove(listener);
    }

    /**
     * True from the start of a task until it reports a result or is cancelled.
     */
    public boolean isRestoring() {
        return currentTask != null;
    }

    /**
     * Checks which catalog products are licensed by separately installed packages. Call
     * findInstalledMigrationPackages once; it reports through
     * MigrationCallback.onMigrationComplete right away when no package qualifies, otherwise after
     * the last queued package answers.
     */
    public static class MigrationTask implements LicenseServiceConnection.Callback {

        protected Context context;
        protected MigrationCallback callback;
        /**
         * Packages still waiting to be queried; drained from the head by startNextDownload.
         */
        protected LinkedList<String> pendingPackages;
        /**
         * Installed, correctly signed packages that declare no service whose name ends in
         * DrmInformerService; reported to the callback but never queried.
         */
        protected LinkedList<String> unknownPackages;
        protected LicenseServiceConnection downloader;
        /**
         * Product to licensed flag, one entry per queried package; false when the service returned
         * null or an unlicensed response.
         */
        private HashMap<Product2, Boolean> results;
        /**
         * Once set, onResult drops every later response, so the callback is not called after
         * cancel.
         */
        protected boolean cancelled;
        /**
         * Catalog product for each package that has the informer service; also used to map a
         * finished connection back to its product.
         */
        private HashMap<String, Product2> packageToProduct;

        public MigrationTask(Context context, MigrationCallback callback) {
            this.context = context;
            this.callback = callback;
            this.pendingPackages = new LinkedList<String>();
            this.unknownPackages = new LinkedList<String>();
            this.packageToProduct = new HashMap<String, Product2>();
            this.results = new HashMap<Product2, Boolean>();
        }

        protected void cancel() {
            this.cancelled = true;
            if (downloader != null) {
                downloader.cancel();
            }
        }

        /**
         * Builds the owned set from purchases whose state is the string "0", plus
         * standaloneProducts, then scans every catalog product that has a product key and is not
         * owned. A product's package is skipped silently if it is not installed, has no first
         * signature, is signed differently or declares no services; otherwise it is either mapped
         * for querying or listed as unknown.
         */
        protected void findInstalledMigrationPackages(BillingClient.BillingResult billingResult, HashSet<Product2> standaloneProducts) {
            HashSet<Product2> ownedProducts = new HashSet<Product2>();
            for (BillingClient.PurchaseInfo purchase : billingResult.purchases) {
                Product2 product = ProductCatalog.getInstance().getProduct(String.valueOf(purchase.productId));
                if (product != null && "0".equals(purchase.purchaseState)) {
                    ownedProducts.add(product);
                }
            }
            if (standaloneProducts != null) {
                ownedProducts.addAll(standaloneProducts);
            }
            PackageManager packageManager = context.getPackageManager();
            ProductCatalog productCatalog = ProductCatalog.getInstance();
            for (Product2 product : productCatalog.getProducts2()) {
                String packageName = productCatalog.getProductKey(product);
                // Owned products need no migration check, so their packages are never looked up.
                if (packageName == null || ownedProducts.contains(product)) continue;
                PackageInfo pkgInfo;
                try {
                    pkgInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SERVICES | PackageManager.GET_SIGNATURES);
                } catch (Exception ex) {
                    // getPackageInfo throws when the package is not installed; such products are
                    // neither queried nor reported as unknown.
                    continue;
                }
                if (pkgInfo.signatures.length == 0 || pkgInfo.signatures[0] == null) {
                    continue;
                }
                // only packages signed with the expected certificate are considered
                if (!"3082026f308201d8a003020102020449461c61300d06092a864886f70d0101050500307b310b3009060355040613025255310f300d060355040813064d6f736b6175310f300d060355040713064d6f736b6175311f301d060355040a131650617261676f6e20536f6674776172652047726f7570310d300b060355040b130453484444311a3018060355040313117777772e70656e7265616465722e636f6d3020170d3038313231353038353931335a180f32303633303931383038353931335a307b310b3009060355040613025255310f300d060355040813064d6f736b6175310f300d060355040713064d6f736b6175311f301d060355040a131650617261676f6e20536f6674776172652047726f7570310d300b060355040b130453484444311a3018060355040313117777772e70656e7265616465722e636f6d30819f300d06092a864886f70d010101050003818d0030818902818100984c7f0af06f9c9b8626ae3b2fb1065183985205901afa67e337d4a69b1a666b4450df1f9ad93b18b37b389c185ed399e2b22f48cd2545395853e9a2892ab8fba65de56e9713d8376180e5955ece5d4910c4f56e391cd2b63117f90042cafb11f48a5cb3f0e27851f62b04279abb9408713d3ef1dc25cc8585e536709fbf78830203010001300d06092a864886f70d0101050500038181007a7f68fb57bbabf77fa66b47ac35c2086cea7942b3fd93956fc0cb4480c230adf236e56126a46221e4ea911f93100c6c4156399728aa3e1367fccb9da2a135859b5e09f8db686e96783762ae4d3faec0e2222b6af763f19a64a68977801a6b1a8bc328bd9c4fc7f308390ccc4e17935656bc2d3b211ccb545079f7f79a0f448a".equals(pkgInfo.signatures[0].toCharsString())) {
                    continue;
                }
                ServiceInfo[] services = pkgInfo.services;
                if (services == null || services.length == 0) {
                    continue;
                }
                for (ServiceInfo serviceInfo : services) {
                    // Matches by name suffix, so a service class named DrmInformerService in any
                    // Java package qualifies; the first match is enough.
                    if (serviceInfo.name.endsWith("DrmInformerService")) {
                        packageToProduct.put(packageName, product);
                        break;
                    }
                }
                if (!packageToProduct.containsKey(packageName)) {
                    unknownPackages.add(packageName);
                }
            }
            // With nothing to query, the callback runs synchronously inside this call with an
            // empty results map.
            if (packageToProduct.isEmpty()) {
                callback.onMigrationComplete(results, unknownPackages);
            } else {
                // Queries run one at a time: the first starts here and each onResult starts the
                // next.
                pendingPackages.addAll(packageToProduct.keySet());
                startNextDownload();
            }
        }

        @Override
        public void onResult(DrmResponse drmResponse) {
            if (!cancelled) {
                // The finished connection's servicePackage is mapped back to its product; a null
                // response counts as not licensed.
                results.put(packageToProduct.get(downloader.servicePackage), drmResponse != null && drmResponse.licensed);
                if (pendingPackages.isEmpty()) {
                    callback.onMigrationComplete(results, unknownPackages);
                } else {
                    startNextDownload();
                }
            }
        }

        protected void startNextDownload() {
            // Removes the queue head; both callers invoke this only when the queue is non-empty.
            // Each connection gets the same timeout of 30000 and reports back to this object's
            // onResult.
            downloader = new LicenseServiceConnection(context, pendingPackages.remove());
            downloader.setTimeout(30000L);
            downloader.bind(this);
        }

        public interface MigrationCallback {

            void onMigrationComplete(HashMap<Product2, Boolean> results, LinkedList<String> unknownPackages);
        }
    }

    public interface RestoreResultListener {
        void onRestoreChanged(HashSet<Product2> result, ArrayList<Product2> refund);
    }

    /**
     * One restore run. Subclasses implement start, startWithProducts and stop, and deliver the
     * outcome through onResult, which performs the shared bookkeeping and UI.
     */
    static abstract class RestoreTask {

        protected abstract void start();

        protected abstract void startWithProducts(ArrayList<String> productIds);

        protected boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
            return false;
        }

        protected abstract void stop();

        final ContextWrapper context;
        final boolean userInitiated;
        final Account[] accounts;
        private RestoreListener listener = null;
        ProgressDialog progressDialog;
        /**
         * Set by RestoreManager.cancel; once true, onResult ignores the outcome and
         * RestoreManager.onActivityResult stops forwarding results.
         */
        boolean finished;
        /**
         * Only affects canShowUi(true), that is, whether the empty-result dialog is suppressed.
         */
        private boolean forceRestore;

        RestoreTask(ContextWrapper contextWrapper, boolean userActionInitiated, Account[] accounts) {
            this.context = contextWrapper;
            this.userInitiated = userActionInitiated;
            this.accounts = accounts;
        }

        private void sendPendingIntent(int requestCode, Activity intent, ArrayList<CharSequence> purchases) {
            // The time-stamped action makes each result Intent distinct, since PendingIntent
            // matching ignores extras and flag 0 would otherwise hand back an earlier
            // PendingIntent carrying stale product ids.
            final Intent resultData = new Intent("PENDING_PURCHASES_" + System.currentTimeMillis());
            final Bundle bundleExt = new Bundle();
            bundleExt.putSerializable("listProductIds", purchases);
            resultData.putExtras(bundleExt);
            // createPendingResult routes this intent to the activity's onActivityResult with
            // requestCode, so a paused activity can show the restored products later; send
            // failures are ignored.
            final PendingIntent pendingResult = intent.createPendingResult(requestCode, resultData, 0);
            try {
                pendingResult.send();
            } catch (Exception ignored) {
            }
        }

        /**
         * Shows the restored product codes in a dialog when the activity is resumed, otherwise
         * defers them through a pending activity result with request code 7777. The fully
         * qualified DialogFactory here is the one in com.torvibex.container, not the imported
         * dialogs class.
         */
        private void showSuccessMessage(HashSet<Product2> purchases, ActionBarActivity activity) {
            final ArrayList<CharSequence> purchasesList = new ArrayList<CharSequence>();
            for (Product2 product : purchases) {
                purchasesList.add(product.code);
            }
            if (activity.isActivityResumed()) {
                com.torvibex.container.DialogFactory.showPurchasedProducts(activity, BuildMode.getInstance().selectByMode(R.string.restore_purchasing_success, R.string.restore_purchasing_success_single_product), purchasesList);
            } else {
                sendPendingIntent(7777, activity, purchasesList);
            }
        }

        private void showEmptyDialog(LinkedList<Product2> ivsBought, LinkedList<Product2> ivsRefund, boolean refresh, ActionBarActivity activity) {
            DialogFactory.showDialog(
                    (FragmentActivity) context,
                    true, null,
                    context.getString(BuildMode.getInstance().selectByMode(R.string.restore_purchasing_empty, R.string.restore_purchasing_empty_standalone)),
                    context.getString(R.string.restore_more_purchases_instruction),
                    DialogTag.PURCHASES_EMPTY_BOUGHT_TAG,
                    createResultReceiver(ivsBought, ivsRefund, refresh, activity));
        }

        /**
         * Handles the dialog's events. On dismiss it sends the deferred ivs-serial change
         * notification when refresh is true. The neutral button opens the restore FAQ activity for
         * a result with request code 1122, passing the activity mode as extra "w"; other buttons
         * do nothing.
         */
        private BroadcastReceiver createResultReceiver(final LinkedList<Product2> ivsBought, final LinkedList<Product2> ivsRefund, final boolean refresh, final ActionBarActivity activity) {
            return new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent data) {
                    String listenerType = data.getStringExtra(CommonDialogFragment.LISTENER_TYPE_KEY);
                    if (CommonDialogFragment.ON_DISMISS_ACTION.equals(listenerType)) {
                        if (refresh) {
                            AccountManager2.getInstance().getListeners().notifyProductsChanged(ivsBought, ivsRefund);
                        }
                    }
                    if (data.hasExtra(CommonDialogFragment.BUTTON_TYPE_KEY)) {
                        int btnType = data.getIntExtra(CommonDialogFragment.BUTTON_TYPE_KEY, 100);
                        switch (btnType) {
                            case DialogInterface.BUTTON_NEUTRAL:
                                activity.startActivityForResult(new Intent(context, RestorePurchasesFAQActivity.class).putExtra("w", activity.getMode()),
                                        1122);
                                break;
                            default:
                                break;
                        }
                    }
                }
            };
        }

        /**
         * Entry point for every task outcome. On SUCCESS, result.second must be a map with an
         * "in_app" BillingResult and optional "migration", "standalones", "ivs-serial" and
         * "refund" entries; on ERROR it is the message string. The task is detached from the
         * manager before the finished check, so a task that reports never stays current.
         */
        protected final void onResult(Pair<ResultType, Object> result) {
            RestoreManager.getInstance().clearIfCurrent(this);
            if (finished) {
                return;
            }
            switch (result.first) {
                case SUCCESS:
                    @SuppressWarnings("unchecked")
                    final Map<String, Object> resultMap = (Map<String, Object>) result.second;
                    final BillingClient.BillingResult billingResult = (BillingClient.BillingResult) resultMap.get("in_app");
                    // Written on every successful result, before any purchases are processed.
                    Preferences.getPreferences().edit().putBoolean("migration_launched_first_time", true).commit();
                    // True whenever anything changed: any catalog purchase, migrated or licensed
                    // standalone product, ivs-serial change, or non-empty refund list; it gates
                    // notifyListeners.
                    boolean wasRemovePurchases = false;
                    HashSet<Product2> successPurchases = new HashSet<Product2>();
                    for (BillingClient.PurchaseInfo purchase : billingResult.purchases) {
                        Product2 product2 = ProductCatalog.getInstance().getProduct(String.valueOf(purchase.productId));
                        if (product2 != null) {
                            // Every catalog purchase is recorded and registered with
                            // AccountManager2 whatever its state; purchases not found in the
                            // catalog are skipped entirely.
                            PurchaseType.recordPurchase(product2, purchase);
                            if ("0".equals(purchase.purchaseState)) {
                                // A purchased collection counts as all items of its shelf group,
                                // not as the collection itself; for example, a group holding three
                                // products adds those three. A collection with no group adds
                                // nothing.
                                if (product2.isCollection()) {
                                    ItemGroup group = ProductCatalog.getInstance().getShelf().findGroup(product2);
                                    if (group != null) {
                                        successPurchases.addAll(group.items);
                                    }
                                } else {
                                    successPurchases.add(product2);
                                }
                            } else {
                                // Purchases in any state other than "0" are reported to analytics
                                // instead of being counted as restored.
                                LaunchApplication.getInstance().getEngine().trackPurchase(product2, purchase, Analytics.userType(ProductCatalog.hasSerialProduct(), ProductCatalog.hasIvsSerialProduct()));
                            }
                            AccountManager2.getInstance().registerProduct(LaunchApplication.getInstance(), product2, purchase);
                            wasRemovePurchases = true;
                        }
                    }
                    if (resultMap.containsKey("migration")) {
                        @SuppressWarnings("unchecked")
                        Set<Product2> letovoProducts = (Set<Product2>) resultMap.get("migration");
                        for (Product2 product2 : letovoProducts) {
                            PurchaseType.setMarketBought(product2);
                            successPurchases.add(product2);
                            wasRemovePurchases = true;
                        }
                    }
                    if (resultMap.containsKey("standalones")) {
                        @SuppressWarnings("unchecked")
                        Map<Product2, Boolean> standalones = (Map<Product2, Boolean>) resultMap.get("standalones");
                        for (Map.Entry<Product2, Boolean> entry : standalones.entrySet()) {
                            Product2 product2 = entry.getKey();
                            // Only standalones whose license check returned true count as
                            // restored.
                            if (entry.getValue()) {
                                PurchaseType.setMarketBought(product2);
                                successPurchases.add(product2);
                                wasRemovePurchases = true;
                            }
                        }
                    }
                    LinkedList<Product2> ivsBought = new LinkedList<Product2>();
                    LinkedList<Product2> ivsRefund = new LinkedList<Product2>();
                    boolean wasRemoveIvs = false;
                    if (resultMap.containsKey("ivs-serial")) {
                        @SuppressWarnings("unchecked")
                        Map<Product2, Object> ivsSerialPurchases = (Map<Product2, Object>) resultMap.get("ivs-serial");
                        // syncProducts fills ivsBought and ivsRefund; its return value marks an
                        // ivs-serial change and also decides whether the product-change
                        // notification is sent.
                        wasRemoveIvs = AccountManager2.getInstance().syncProducts(ivsSerialPurchases, ivsBought, true, ivsRefund);
                        wasRemovePurchases |= wasRemoveIvs;
                        successPurchases.addAll(ivsBought);
                    }
                    @SuppressWarnings("unchecked")
                    ArrayList<Product2> refund = (ArrayList<Product2>) resultMap.get("refund");
                    if (refund == null) {
                        refund = new ArrayList<Product2>();
                    }
                    // Merges ivs refunds into the refund list without duplicates, adding to the
                    // map's own list when one is present; for example, refund [A] and ivsRefund
                    // [A, B] give [A, B].
                    for (Product2 product : ivsRefund) {
                        if (!refund.contains(product)) {
                            refund.add(product);
                        }
                    }
                    if (!refund.isEmpty()) {
                        wasRemovePurchases = true;
                    }
                    if (wasRemovePurchases) {
                        RestoreManager.getInstance().notifyListeners(successPurchases, refund);
                    }
                    // Sent immediately only when canShowUi(false) is true; otherwise the
                    // empty-result dialog can send it on dismiss.
                    if (canShowUi(false) && wasRemoveIvs) {
                        AccountManager2.getInstance().getListeners().notifyProductsChanged(ivsBought, ivsRefund);
                    }

                    // The RestoreListener hears the outcome regardless of context; dialogs appear
                    // only when the matching canShowUi call returns false.
                    if (successPurchases.isEmpty()) {
                        if (listener != null) {
                            listener.onRestoreFinished();
                        }
                        if (!canShowUi(true)) {
                            showEmptyDialog(ivsBought, ivsRefund, wasRemoveIvs, (ActionBarActivity) context);
                        }
                    } else {
                        if (listener != null) {
                            listener.onRestoreFinishedWithProducts(successPurchases);
                        }
                        if (!canShowUi(false)) {
                            showSuccessMessage(successPurchases, (ActionBarActivity) context);
                        }
                    }
                    break;
                case ERROR:
                    // Errors are shown only when canShowUi(false) is false and the context can
                    // host a dialog fragment.
                    if (!canShowUi(false) && context instanceof FragmentActivity) {
                        DialogFactory.showDialog((FragmentActivity) context, (String) result.second);
                    }
                    break;
                case CANCELED:
                    break;
                default:
                    // Any other ResultType value is rejected.
                    throw new IllegalArgumentException();
            }
        }

        public void setListener(RestoreListener listener) {
            this.listener = listener;
        }

        /**
         * Returns true, which callers treat as no dialog, for any context that is not an
         * ActionBarActivity. For an ActionBarActivity it returns userInitiated, or userInitiated
         * or forceRestore when showAnyway is set. For example, userInitiated false with
         * forceRestore true gives false for showAnyway false and true for showAnyway true.
         */
        private boolean canShowUi(boolean showAnyway) {
            return !(context instanceof ActionBarActivity) || (showAnyway ? userInitiated || forceRestore : userInitiated);
        }

        public void setForceRestore(boolean forceRestore) {
            this.forceRestore = forceRestore;
        }

        /**
         * The progress dialog can be cancelled with the back key but not by touching outside;
         * cancelling it cancels whatever task the manager is currently running.
         */
        void showProgress() {
            progressDialog = new ProgressDialog(context);
            String progressDoalogMessage = context.getString(BuildMode.getInstance().selectByMode(R.string.restore_purchasing_progress_text, R.string.restore_purchasing_progress_text_single_product));
            progressDialog.setMessage(progressDoalogMessage);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    RestoreManager.getInstance().cancel();
                }
            });
            progressDialog.show();
        }
    }

    public static class NoOpRestoreListener implements RestoreListener {

        @Override
        public void onRestoreFinished() {
        }

        @Override
        public void onRestoreFinishedWithProducts(HashSet<Product2> successPurchases) {
        }
    }

    /**
     * Per-task callback: on SUCCESS exactly one of the two methods is called, chosen by whether
     * any product was restored; nothing is called on ERROR or CANCELED.
     */
    public interface RestoreListener {
        public void onRestoreFinished();

        public void onRestoreFinishedWithProducts(HashSet<Product2> successPurchases);
    }
}
