/*
 * Copies history and favorites rows from a separately installed package's content provider into
 * the local stores, then fills in missing language codes. startImport checks a per-profile state
 * kept in the "difs" preferences and, only when the package exposes the "<package>.data"
 * authority, queues an instance on a single-thread executor. run copies both tables, marks the
 * profile "imported" and posts applyLanguages back to the thread that created the importer.
 * applyLanguages runs at most once per profile, guarded by the "nf_" flag.
 */
package com.evrivo.core.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.DictionarySet;
import com.evrivo.core.DictionaryKey;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Utility that imports old favorites/history lists
 * and applies language information to all records.
 */
public class LegacyDataImporter implements Runnable {

    private static ExecutorService executor;

    private Context context;
    private Product2 profile;
    private String packageName;
    private SharedPreferences prefs;

    /**
     * Created in the constructor, so it posts to the Looper of the thread that called startImport,
     * not to the executor thread.
     */
    private Handler handler;

    private LegacyDataImporter(Context context, Product2 profile, String packageName,
                               SharedPreferences prefs) {
        this.context = context;
        this.profile = profile;
        this.packageName = packageName;
        this.prefs = prefs;

        this.handler = new Handler();
    }

    public static void startImport(Context context) {
        final Product2 profile = BrandSpecs.getInstance().getCurrentProduct();
        if (LaunchApplication.isDemoMode()) {
            return;
        }

        // The state key is "state_" plus the profile code: "imported" and "not_installed" both end
        // further calls, while no value means the check runs again.
        final SharedPreferences prefs = context.getSharedPreferences("difs", Context.MODE_PRIVATE);
        final String state = prefs.getString("state_" + profile.code, null);
        if ("imported".equals(state) || "not_installed".equals(state)) {
            // Nothing to do, old data was already imported or is not installed.
            return;
        }

        final String packageName = ProductCatalog.getInstance().getProductKey(
                LaunchApplication.getCurrentProduct());
        if (packageName == null) {
            // Mark profile to check only once.
            prefs.edit().putString("state_" + profile.code, "not_installed").commit();
            return;
        }

        final PackageManager pm = context.getPackageManager();

        final PackageInfo packageInfo;
        try {
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_PROVIDERS);
        } catch (PackageManager.NameNotFoundException e) {
            // Mark profile to check only once.
            prefs.edit().putString("state_" + profile.code, "not_installed").commit();
            return;
        }

        // Returns without writing a state, so a package without providers is checked again on the
        // next call.
        if (packageInfo.providers == null) {
            return;
        }

        boolean contentProviderDetected = false;
        for (ProviderInfo providerInfo : packageInfo.providers) {
            // The expected authority is the package name followed by ".data"; only a provider with
            // exactly that authority triggers the import.
            final String authority = "%package_name%.data"
                    .replace("%package_name%", packageName);
            if (authority.equals(providerInfo.authority)) {
                contentProviderDetected = true;
                break;
            }
        }

        if (contentProviderDetected) {
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor();
            }
            executor.submit(new LegacyDataImporter(context, profile, packageName, prefs));
        }
    }

    public static void applyLanguages(Context context, DictionarySet dictionarySet) {
        final Product2 profile = BrandSpecs.getInstance().getCurrentProduct();
        if (LaunchApplication.isDemoMode()) {
            return;
        }

        final SharedPreferences prefs = context.getSharedPreferences("difs", Context.MODE_PRIVATE);
        final String state = prefs.getString("state_" + profile.code, null);

        // The "nf_" flag defaults to true and is cleared only after both syncs and fills succeed,
        // so a thrown exception leaves it set and the work is retried on a later call.
        if ("imported".equals(state) && prefs.getBoolean("nf_" + profile.code, true)) {
            try {
                HistoryStore.syncHistory(context, dictionarySet, true);
                FavoritesStore.syncFavorites(context, dictionarySet, true);

                fillLanguage(new HistoryStore(context), dictionarySet);
                fillLanguage(new FavoritesStore(context), dictionarySet);

                prefs.edit().putBoolean("nf_" + profile.code, false).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the language on rows whose language is NULL and whose folder_flag is 0, then notifies
     * listeners only if the last update changed at least one row.
     */
    private static void fillLanguage(WordListStore store, DictionarySet dictionarySet) {
        store.open();
        try {
            final ContentValues values = new ContentValues(1);

            final int rows;
            // With one dictionary list, every such row gets the first language of the default
            // dictionary's direction.
            if (dictionarySet.getDictionaryLists().size() == 1) {
                values.put("language", dictionarySet.getDefaultDictionary()
                        .getDirection().getFirst().getCode());
                rows = store.updateRows(values,
                        "language IS NULL AND folder_flag=0");
            } else {
                final DictionaryKey primaryDirection =
                        dictionarySet.getDefaultDictionary().getKey(0);

                // The list 0 update must run first: a list 0 row then gets the first language and
                // is no longer NULL, so the next update gives the second language only to rows in
                // other lists. For example, with key 0 pairing A to B, a list 0 row gets A and a
                // list 1 row gets B.
                values.put("language", primaryDirection.getFirst().getCode());
                store.updateRows(values, "language IS NULL AND list = 0 AND folder_flag=0");

                values.put("language", primaryDirection.getSecond().getCode());
                rows = store.updateRows(values,
                        "language IS NULL AND folder_flag=0");
            }

            if (rows > 0) {
                store.notifyChanged();
            }
        } finally {
            try {
                // Release errors are swallowed so they cannot replace an exception from the
                // updates.
                store.release();
            } catch (Exception ignored) {
            }
        }
    }

    private void copyTable(String tableName, WordListStore store) {
        store.open();

        Cursor cursor = null;
        try {
            final String authority = "%package_name%.data"
                    .replace("%package_name%", packageName);
            final Uri uri = Uri.parse("content://" + authority + "/" + tableName);

            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor == null) {
                // The finally block still releases the store, which was opened before the query.
                return;
            }

            store.importCursor(cursor);
        } finally {
            try {
                store.release();
            } catch (Exception ignored) {
            }

            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    public void run() {
        try {
            copyTable("history", new HistoryStore(context));
            copyTable("favorites", new FavoritesStore(context));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Written after the try block, so the state becomes "imported" whether or not a copy
        // threw.
        prefs.edit().putString("state_" + profile.code, "imported").commit();

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Languages are applied only if the session is already ready; otherwise the "nf_"
                // flag stays set for a later applyLanguages call.
                if (LaunchApplication.getInstance().getOrCreateSession().isReady()) {
                    final DictionarySet dictionarySet = LaunchApplication.getInstance()
                            .getOrCreateSession().getDictionaries();
                    applyLanguages(context, dictionarySet);
                }
            }
        });
    }

}
