/*
 * Application singleton that holds process-wide state: the selected product, edition mode and base
 * in static fields, and one CoreController session created on demand. The selection is read lazily
 * from shared preferences by getCurrentProduct and written by saveSelection, which also shuts down
 * the session and the brand and search caches and can create a fresh session. Which preferences
 * file is used, and its access mode, depend on the od-API flag and on
 * PreferenceGroup.isStandalone. The class also records the first-run date, caches manifest
 * metadata, keeps a fallback external directory and decides whether a license check is due.
 */
package com.torvibex.dictionary;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;

import com.torvibex.LaunchTarget;
import com.torvibex.StartupHelper;
import com.torvibex.container.account.AccountManager2;
import com.torvibex.container.MediaMountWatcher;
import com.torvibex.container.NewsNotificationProvider;
import com.torvibex.container.PreferenceGroup;
import com.torvibex.container.PurchaseType;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.util.DateUtils;
import com.torvibex.container.util.DeviceUtils2;
import com.evrivo.analytics.Analytics;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.CoreController;
import com.evrivo.core.HttpServer;
import com.evrivo.core.SearchSettings;
import shdd.android.components.news.NewsManager;

import java.io.File;

public class LaunchApplication extends Application {

    /**
     * Set in the constructor, so the static helpers can reach the application context from then
     * on.
     */
    private static LaunchApplication instance;
    /**
     * Last external files directory confirmed to be a directory; it is returned when
     * getExternalFilesDir yields null.
     */
    private static File fallbackDir;
    private static Product2 currentProduct;
    private static EditionMode currentMode;
    private static String currentBase;
    /**
     * Once set, needsLicenseCheck returns false for the rest of the process.
     */
    private static boolean skipChecks;
    /**
     * Manifest metadata cached by getMetaData after its first successful lookup.
     */
    private static Bundle metaData;
    public CoreController session;
    /**
     * Chooses between the two preference files in getPrefs and forces multi-process mode.
     */
    private static boolean odApiMode = false;
    private Analytics engine;

    public LaunchApplication() {
        instance = this;
    }

    /**
     * Releases the session and resets the brand and search caches, so they are rebuilt for the
     * next selection.
     */
    private void shutdownServices() {
        releaseSession();

        BrandSpecs.resetCache();
        SearchSettings.reset();
    }

    private CoreController createSession() {
        // Any existing session is released first, so only one session exists at a time.
        releaseSession();
        session = new CoreController();
        session.attachContext(this);
        return session;
    }

    private static void initInstallDate() {
        // The first-run date is written once under "lafd"; later calls return early because the
        // key already exists.
        final SharedPreferences preferences = instance.getSharedPreferences("lapp", Context.MODE_MULTI_PROCESS);
        if (preferences.contains("lafd"))
            return;
        final String today = DateUtils.getTodayString();
        preferences.edit().putString("lafd", today).apply();
    }

    public static Bundle getMetaData(final Context context) {
        Bundle data;
        // A null metaData from the manifest is not cached, so the lookup repeats on each call; a
        // missing package is rethrown as IllegalAccessError.
        if (metaData != null) {
            data = metaData;
        } else {
            try {
                final PackageManager pm = context.getPackageManager();
                ApplicationInfo app = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                metaData = data = app.metaData;
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalAccessError(e.getMessage());
            }
        }
        return data;
    }

    public static File getExternalDir(final String name) {
        final LaunchApplication app = getInstance();
        File dir = app.getExternalFilesDir(name);
        // A null directory falls back to the last good one, while a directory that exists is
        // remembered as the new fallback.
        if (dir == null) {
            dir = fallbackDir;
        } else if (dir.isDirectory()) {
            fallbackDir = dir;
        }
        if (dir != null && !dir.isDirectory()) {
            // If the directory is no longer a directory and a session exists, the session is
            // released and the lookup retried once; after the release hasSession is false, so the
            // retry cannot recurse again.
            if (app.hasSession()) {
                app.releaseSession();
                // try to acquire external storage dir again
                dir = getExternalDir(name);
            }
        }
        return dir;
    }

    public static boolean hasPaidAccess() {
        final Product2 product = getCurrentProduct();
        // True for FULL or PROMO when the product is not unlocked, or for DEMO when it is. This
        // needs a saved or set selection, because product and mode are dereferenced.
        return (getCurrentMode().isOneOf(EditionMode.FULL, EditionMode.PROMO) && !product.isUnlocked())
                || (getCurrentMode().isOneOf(EditionMode.DEMO) && product.isUnlocked());
    }

    public static LaunchApplication getInstance() {
        return instance;
    }

    public static String getVersionName() {
        try {
            final Context context = getInstance();
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return (packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException ex) {
            // A package name that the package manager cannot find is rethrown as
            // IllegalStateException.
            throw new IllegalStateException(ex);
        }
    }

    public static void setSkipChecks(){
        skipChecks = true;
    }

    /**
     * Checks the current product against the current mode, unless checks are skipped.
     */
    public static boolean needsLicenseCheck() {
        if (!skipChecks) {
            final Product2 product = getCurrentProduct();
            // Because && binds tighter than ||, a check is due when: FULL mode and the product is
            // not available locally; PROMO mode, not local and licensing inactive; or DEMO mode
            // and the product is unlocked. A null product never needs one.
            if (product != null &&
                    (isFullMode() && !product.isAvailableLocally()
                            || (isPromoMode() && !product.isAvailableLocally() && !product.getLicensing().isActive())
                            || (isDemoMode() && product.isUnlocked()))
            ) {
                return true;
            }
        }
        return false;
    }

    public static Resources getAppResources() {
        return instance.getResources();
    }

    public static void setOdApiMode() {
        odApiMode = true;
    }

    public static boolean isOdApiMode() {
        return odApiMode;
    }

    public static Product2 loadLastProduct() {
        String lastProductId = getPrefs().getString("last_product_id", null);
        // Null when no id is stored or the catalog has no product for it.
        return lastProductId != null ? ProductCatalog.getInstance().getProduct(lastProductId) : null;
    }

    public static Product2 getCurrentProduct() {
        // Loads product, mode and base together on first use; if nothing is saved, currentProduct
        // stays null and the load is retried on the next call.
        if (currentProduct == null) {
            final SavedSelection selection = loadSavedSelection();
            if (selection != null) {
                currentProduct = selection.product;
                currentMode = selection.mode;
                currentBase = selection.base;
            }
        }
        return currentProduct;
    }

    public static EditionMode getCurrentMode() {
        return currentMode;
    }

    public static SavedSelection loadSavedSelection() {
        final SharedPreferences preferences = getPrefs();
        final String lastProductId = preferences.getString("last_product_id", null);
        SavedSelection selection = new SavedSelection();
        if (lastProductId != null) {
            final ProductCatalog catalog = ProductCatalog.getInstance();
            selection.product = catalog.getProduct(lastProductId);
            if (selection.product != null) {
                // A missing mode defaults to the FULL key, while an unknown stored key makes
                // fromKey throw IllegalStateException.
                selection.mode = EditionMode.fromKey(preferences.getString("mode", EditionMode.FULL.key));
                selection.base = preferences.getString("base", null);
                return selection;
            }
        }
        // Null when no id is stored or the stored id is not in the catalog.
        return null;
    }

    public static boolean refreshSavedSelection() {
        final SavedSelection selection = loadSavedSelection();
        boolean changed = false;
        if (selection != null) {
            // Only non-null values that differ from the current ones are copied, and the result
            // tells whether any changed. For example, a stored mode of demo while currentMode is
            // FULL sets DEMO and returns true.
            if (selection.product != null && !selection.product.equals(currentProduct)) {
                currentProduct = selection.product;
                changed = true;
            }
            if (selection.mode != null && !selection.mode.equals(currentMode)) {
                currentMode = selection.mode;
                changed = true;
            }
            if (selection.base != null && !selection.base.equals(currentBase)) {
                currentBase = selection.base;
                changed = true;
            }
        }
        return changed;
    }

    public static boolean isFullMode() {
        return currentMode == EditionMode.FULL;
    }

    public static boolean isDemoMode() {
        return currentMode == EditionMode.DEMO;
    }

    public static boolean isPromoMode() {
        return currentMode == EditionMode.PROMO;
    }

    public static String getCurrentBase() {
        return currentBase;
    }

    private static SharedPreferences getPrefs() {
        // The file is "lapp_odapi" in od-API mode and "lapp_normal" otherwise, separate from the
        // "lapp" file used for the first-run date.
        final String NAME = !odApiMode ? "lapp_normal" : "lapp_odapi";
        final int MODE = PreferenceGroup.isStandalone() || odApiMode
                ? Context.MODE_MULTI_PROCESS
                : Context.MODE_PRIVATE;
        return instance.getSharedPreferences(NAME, MODE);
    }

    public CoreController getSession(final Activity activity) {
        // The session is created lazily, and attach is called with the given activity on every
        // call.
        return (session != null ? session : createSession()).attach(activity);
    }

    public void saveSelection(final Product2 product, final LaunchTarget target, final boolean recreateSession) {
        // The launch target supplies the edition mode and its name becomes the base.
        saveSelection(product, target.target, target.name, recreateSession);
    }

    public void saveSelection(final Product2 product, final EditionMode mode, final String base) {
        saveSelection(product, mode, base, true);
    }

    public void saveSelection(final Product2 product, final EditionMode mode, final String base, final boolean recreateSession) {
        // The selection is persisted only when PreferenceGroup.isPhrasebook is false, but the
        // in-memory fields are updated in both cases.
        if (!PreferenceGroup.isPhrasebook())
            getPrefs()
                    .edit()
                    .putString("last_product_id", product.code)
                    .putString("mode", mode.key)
                    .putString("base", base)
                    .apply();
        // The old session is shut down before the fields change, and a new one is created only
        // after they hold the new selection.
        shutdownServices();
        currentProduct = product;
        currentMode = mode;
        currentBase = base;

        if (recreateSession)
            createSession();
    }

    @Override
    protected void attachBaseContext(final Context newBase) {
        super.attachBaseContext(newBase);
        // Runs before onCreate, as soon as the base context is attached.
        StartupHelper.initialize(newBase);
    }

    /**
     * Returns initialized session
     */
    public CoreController getReadySession(final Activity activity) {
        // Unlike HistoryActivity, which calls openRegistration(false) and checks the result, this
        // calls openRegistration(true) and ignores the result.
        final CoreController session = getSession(activity);
        if (!session.isDictionaryLoaded()) {
            session.openRegistration(true);
        }
        return session;
    }

    public Analytics getEngine() {
        return engine;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The first-run date is recorded before any other service starts; the account manager is
        // started only for catalogs that have accounts.
        initInstallDate();
        MediaMountWatcher.getInstance().startWatching();
        NewsManager.getInstance().init(this, new NewsNotificationProvider(this));

        engine = Analytics.create(this);

        DeviceUtils2.init(this);
        // Initializes the account
        if (ProductCatalog.getInstance().hasAccount())
            AccountManager2.getInstance().onAppStart(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        releaseSession();
    }

    public boolean hasSession() {
        return session != null;
    }

    public void stopSession() {
        // Marks the session ready; isSessionIdle reports true only for a loaded session that has
        // not been marked ready.
        if (session != null) {
            session.setReady();
        }
    }

    public boolean isSessionActive() {
        return session != null && session.isDictionaryLoaded();
    }

    public boolean isSessionIdle() {
        return isSessionActive() && !session.isReady();
    }

    /**
     * Returns session if any, otherwise creates new one
     */
    public CoreController getOrCreateSession() {
        return session != null ? session : createSession();
    }

    public void releaseSession() {
        if (session != null) {
            // All HTTP servers are stopped before the session is released, and the field is
            // cleared so the next getSession creates a new session.
            HttpServer.stopAll();
            session.release();
            session = null;
        }
    }

    /**
     * Returns the name of the current process that the caller is running in.
     *
     * @return the name of the current process or an empty {@link String} if it could not be determined.
     */
    public String getCurrentProcessName() {
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        // Scans the running app processes for this process's pid and returns an empty string when
        // none matches.
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == pid) {
                return processInfo.processName;
            }
        }
        return "";
    }

    public static class SavedSelection {
        Product2 product;
        EditionMode mode;
        String base;
    }

    public enum EditionMode {
        FULL("full"),
        DEMO("demo"),
        PROMO("promo");

        public final String key;

        EditionMode(final String key) {
            this.key = key;
        }

        /**
         * Any known purchase type means FULL; otherwise store-only products get PROMO and all
         * others DEMO.
         */
        public static EditionMode modeOf(final Product2 product) {
            final PurchaseType type = PurchaseType.typeOf(product);
            if (type != PurchaseType.UNKNOWN)
                return FULL;
            return product.isStoreOnly() ? PROMO : DEMO;
        }

        public static EditionMode fromKey(final String key) {
            // Matches the stored key exactly; a null or unknown key throws IllegalStateException.
            for (EditionMode option : values()) {
                if (option.key.equals(key))
                    return option;
            }
            throw new IllegalStateException();
        }

        public boolean isOneOf(final EditionMode... options) {
            // Compares by identity, so a call with no arguments returns false.
            for (EditionMode option : options) {
                if (this == option)
                    return true;
            }
            return false;
        }
    }
}
