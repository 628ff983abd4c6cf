/*
 * Moves data left by an older install into current storage and deals with leftover dictionary and
 * sound files. Below Android M, checkLegacyData scans two directories for old files and records
 * where they were found in preferences. It then shows one dialog per kind and marks cleanup as
 * done. The dialog's button broadcast later either deletes the files or records that the user
 * refused. migrate reads the old history and favorites tables and looks each word up in a
 * dictionary on the current product's engine. It writes the matches into a given database, then
 * deletes the old database file and resets an ads setting and a search setting.
 */
package com.evrivo.core.cache;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.BaseDownloadManager;
import com.torvibex.container.BaseDownloadManager.DownloadState;
import com.torvibex.container.BaseDownloadManager.StorageInfo.LocationType;
import com.torvibex.container.BaseDownloadManager.StorageInfo.StorageLocation;
import com.torvibex.container.PreferenceGroup;
import com.torvibex.container.SettingsActivity;
import com.torvibex.container.catalog.Component;
import com.torvibex.container.catalog.FeatureFlag;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.dialogs.CommonDialogFragment;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.dialogs.DialogTag;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.Dictionary;
import com.evrivo.core.SearchSettings;
import com.evrivo.core.StoragePaths;
import com.evrivo.core.WordItem;
import com.evrivo.core.storage.HistoryDatabase;
import com.evrivo.core.storage.WordListStore;
import com.evrivo.preferences.Preferences;
import com.evrivo.wrappers.engine.JNIEngine;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class LegacyMigrator {

    /**
     * Each call builds a new DatabaseHolder on the old items database. reopen must come first
     * because getDatabase is null until then. Null selection and order arguments return every row
     * and column.
     */
    private Cursor queryTable(String table) {
        DatabaseHolder helper = new DatabaseHolder(LaunchApplication.getInstance());
        helper.reopen();
        return helper.getDatabase().query(table, null, null, null, null, null, null);
    }

    /**
     * Selects each list in turn and returns the item from the first list whose engine finds the
     * word, or null if none does. The last list selected stays active.
     */
    private WordItem findWordItem(Dictionary dictionary, String word) {
        WordItem item = null;
        for (int i = 0; i < dictionary.getListCount(); i++) {
            dictionary.selectList(i);
            // An index of -1 means the word is not in the selected list.
            int idx = dictionary.getEngine().getWordByVariants(new int[]{0}, new String[] {word}, true);
            if (idx != -1) {
                item = dictionary.getWordItem(word, idx, false);
                break;
            }

        }

        return item;
    }

    /**
     * Scans for base files first, then sound files. Storing nothingDelete afterwards makes
     * isCleanupDone true from then on, whatever was found.
     */
    public static void checkLegacyData(FragmentActivity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            handleLegacyTag(activity, DialogTag.TAG_HAS_OLD_BASE);
            handleLegacyTag(activity, DialogTag.TAG_HAS_OLD_SOUND);
            getPreferences().edit().putString("nothingDelete", "really nothing").apply();
        }
    }

    /**
     * Scans without deleting, so a match stores its directory under the tag's name. The dialog
     * then appears only if that preference exists.
     */
    private static void handleLegacyTag(FragmentActivity activity, DialogTag tag) {
        checkLegacyTag(false, tag);
        showLegacyDialog(activity, tag);
    }

    /**
     * Copies the old table name + "_items" row by row into the table called name in the given
     * database. Words the dictionary no longer knows are skipped, and CONFLICT_REPLACE overwrites
     * rows already present. The cursor and the store are released in finally even if a lookup
     * throws.
     */
    private void copyItems(Dictionary dictionary, String name, SQLiteDatabase database) {


        Cursor cursor = queryTable(name + "_items");
        WordListStore store = null;
        try {
            store = new WordListStore(LaunchApplication.getInstance(), name);
            store.open();
            // On an empty table moveToFirst is false and nothing is copied. Otherwise the loop
            // walks exactly getCount rows by calling moveToNext.
            if (cursor != null && cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    String word = cursor.getString(cursor.getColumnIndex("Word"));
                    WordItem item = findWordItem(dictionary, word);
                    if (item != null) {
                        ContentValues values = WordListStore.toHistoryValues(item);
                        database.insertWithOnConflict(name, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (store != null) {
                store.release();
            }
        }
    }

    /**
     * Chooses the file-name prefixes for each tag. The base tag uses the id of the first catalog
     * product's default component; the sound tag uses the comma list from getBaseFileNames.
     */
    private static void checkLegacyTag(boolean isDelete, DialogTag tag) {
        switch (tag) {
            case TAG_HAS_OLD_BASE:
                if (checkLegacyFiles(isDelete, tag, "base_deleted_tag", new String[] {ProductCatalog.getInstance().getProducts2().get(0).getDefaultItem().getId()})) {
                }
                break;
            case TAG_HAS_OLD_SOUND:
                if (checkLegacyFiles(isDelete, tag, "sound_deleted_tag", getBaseFileNames())) {
                }
                break;
        }
    }

    /**
     * Looks for the old database file in the app's databases directory; the path is built from the
     * package name and DATABASE_NAME.
     */
    public static boolean hasLegacyDatabase() {
        return new File("data/data/" + LaunchApplication.getInstance().getPackageName() + "/databases/" + ItemsDbHelper.DATABASE_NAME).exists();
    }

    /**
     * Returns true at once if tagString is already stored. Otherwise it scans the storage-root
     * subfolder and the files directory for names that start with a trimmed prefix and end in .prc
     * or .sdc. In scan mode, the first match stores its directory under the tag's name and returns
     * true. In delete mode, tagString is committed first, every match is deleted, and the result
     * is false.
     */
    private static boolean checkLegacyFiles(boolean isDelete, DialogTag tag, String tagString, String[] bases) {
        if (getPreferences().contains(tagString)) {
            return true;
        } else if (isDelete) {
            getPreferences().edit().putString(tagString, "").commit();
        }

        File file;

        List<String> paths = Arrays.asList(getStorageRoot() + "/PONS", LaunchApplication.getInstance().getFilesDir().getAbsolutePath());

        // A null prefix array returns true without scanning anything.
        if (bases == null) {
            return true;
        } else {
            for (String path : paths) {
                file = new File(path);
                if (file.exists()) {
                    // listFiles returns null when the path is not a readable directory, so that
                    // path is skipped.
                    File[] files = file.listFiles();
                    if (files != null) {
                        for (File fileTmp : files) {
                            for (String base : bases) {
                                // For example, with prefix "abc", the file "abc_v2.sdc" matches,
                                // while "abc.txt" and "xabc.prc" do not.
                                if (fileTmp.getName().startsWith(base.trim())) {
                                    if (fileTmp.getName().endsWith(".prc")
                                            || fileTmp.getName().endsWith(".sdc")) {
                                        if (!isDelete) {
                                            getPreferences().edit().putString(String.valueOf(tag), path).apply();
                                            Log.d("PREFLOG", String.valueOf(tag));
                                            return true;
                                        }
                                        fileTmp.delete();
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return false;
        }
    }

    /**
     * The base tag gets a plain dialog and the sound tag gets an option dialog. Each dialog is
     * wired to a receiver that handles its buttons.
     */
    private static void showLegacyDialog(FragmentActivity activity, DialogTag tag) {
        String m = String.valueOf(tag);
        if (getPreferences().contains(m)) {
            switch (tag) {
                case TAG_HAS_OLD_BASE:
                    DialogFactory.showDialog(activity, ResourceUtils.getString(R.string.found_old_base), tag)
                            .registerReceiver(activity, createDialogReceiver(activity, tag));
                    break;
                case TAG_HAS_OLD_SOUND:
                    DialogFactory.showOptionDialog(activity, ResourceUtils.getString(R.string.found_old_sounds), tag)
                            .registerReceiver(activity, createDialogReceiver(activity, tag));
                    break;
            }
        }
    }

    public static boolean isCleanupDone() {
        return getPreferences().contains("nothingDelete");
    }

    /**
     * Acts only while the tag's dialog can still be found and the broadcast reports a button
     * press. A missing button type defaults to 100, which matches neither button constant, so
     * nothing is deleted.
     */
    private static BroadcastReceiver createDialogReceiver(final FragmentActivity activity, final DialogTag key) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (CommonDialogFragment.findDialog(activity, key) != null) {
                    String extra = CommonDialogFragment.getListenerType(intent);
                    if (TextUtils.equals(extra, CommonDialogFragment.BUTTONS_KEY)) {
                        int type = intent.getIntExtra(CommonDialogFragment.BUTTON_TYPE_KEY, 100);
                        switch (key) {
                            case TAG_HAS_OLD_BASE:
                                if (confirmDelete(key, type)) {
                                }
                                break;
                            case TAG_HAS_OLD_SOUND:
                                if (!confirmDelete(key, type)) {
                                    clearSoundFlag(key, type);
                                }
                                break;
                        }
                    }
                }
            }
        };
    }


    /**
     * Returns an engine for the current product's default component, or null if that component is
     * neither in assets nor downloaded. Data in assets is opened from the APK at the component's
     * start offset. Downloaded data must sit at a NORMAL storage location. Any exception closes
     * the new engine and yields null.
     */
    private static JNIEngine openLegacyEngine() {
        JNIEngine engine = new JNIEngine();
        JNIEngine retEngine = engine;
        Product2 product = LaunchApplication.getCurrentProduct();
        Component component = product.getDefaultItem();

        DownloadState status = BaseDownloadManager.getInstance().getStatus(product, component);
        if (!status.isAnyOf(DownloadState.ASSETS, DownloadState.DOWNLOADED)) {
            return null;
        }

        try {
            if (status == DownloadState.ASSETS) {
                engine.openDictionary(AppUtils.getApkPath(LaunchApplication.getInstance()),
                        Component.getStartOffset(LaunchApplication.getInstance(), component), 0);
            } else {
                StorageLocation location = BaseDownloadManager.getInstance().getLocation(component);
                if (location.type != LocationType.NORMAL) {
                    engine.closeDictionary();
                    retEngine = null;
                } else {
                    File file = new File(location.path);
                    // If the session already has dictionaries, their primary engine is returned
                    // and the new engine is left unopened.
                    if (LaunchApplication.getInstance().getOrCreateSession().getDictionaries() != null) {
                        retEngine = LaunchApplication.getInstance().getOrCreateSession().getDictionaries().getPrimaryEngine();
                    } else {
                        engine.openDictionary(file.getAbsolutePath(), 0, 0);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            engine.closeDictionary();
            retEngine = null;
        }

        return retEngine;
    }

    /**
     * Only the negative button removes the found-files preference and stores sound_deleted_tag,
     * which makes later sound scans return early.
     */
    private static void clearSoundFlag(DialogTag name, int type) {
        if (type == DialogInterface.BUTTON_NEGATIVE) {
            getPreferences().edit().remove(String.valueOf(name)).putString("sound_deleted_tag", "").apply();
        }
    }

    /**
     * The positive button runs the delete-mode scan for the tag, removes its found-files
     * preference and returns true. Any other button returns false and changes nothing.
     */
    private static boolean confirmDelete(DialogTag name, int type) {
        boolean flag = true;
        if (type == DialogInterface.BUTTON_POSITIVE) {
            checkLegacyTag(true, name);
            getPreferences().edit().remove(String.valueOf(name)).apply();
        } else {
            flag = false;
        }

        return flag;
    }

    /**
     * Returns null when no old base names are configured; checkLegacyFiles then returns true
     * without scanning.
     */
    private static String[] getBaseFileNames() {
        String names = FeatureFlag.getOldBasesName(ProductCatalog.getInstance().getProducts2().get(0));
        return names == null ? null : names.split(",");
    }

    private static SharedPreferences getPreferences() {
        return PreferenceGroup.getPrefsWithMode(LaunchApplication.getInstance(), PreferenceGroup.Bases, true);
    }

    /**
     * Prefers the first word-base path, then the first index path, then external storage.
     */
    private static String getStorageRoot() {
        if (!StoragePaths.wordBasePaths.isEmpty()) {
            return StoragePaths.wordBasePaths.get(0);
        }
        if (!StoragePaths.indexPaths.isEmpty()) {
            return StoragePaths.indexPaths.get(0);
        }
        return Environment.getExternalStorageDirectory().getPath();
    }

    private void deleteLegacyDatabase() {
        new File("data/data/" + LaunchApplication.getInstance().getPackageName() + "/databases/" + ItemsDbHelper.DATABASE_NAME).delete();
    }

    /**
     * Returns early, leaving the old database and settings as they were, if no legacy engine can
     * be opened. The helper and the dictionary are closed even if copying throws. The old database
     * file is deleted only after a run that throws nothing.
     */
    public void migrate(SQLiteDatabase database) {
        ItemsDbHelper helper = null;
        Dictionary dictionary = null;
        try {
            JNIEngine engine = openLegacyEngine();
            if (engine == null) {
                return;
            }
            
            dictionary = new Dictionary(LaunchApplication.getInstance(), engine, null, null, "migratedict");
            helper = new ItemsDbHelper(LaunchApplication.getInstance());
            for (String type : HistoryDatabase.tableNames) {
                // getCount returns -1 for unknown names, so only "history" and "favorites" can
                // pass this test.
                if (helper.getCount(type) > 0) {
                    copyItems(dictionary, type, database);
                }
            }
            
        } finally {
            if (helper != null) {
                helper.close();
            }
            if (dictionary != null) {
                dictionary.close();
            }
        }
        
        deleteLegacyDatabase();

        // The old ads-consent flag, which defaults to true when absent, is passed to
        // SettingsActivity and then removed.
        SharedPreferences preferences = Preferences.getPreferences();
        SettingsActivity.setAdsAgreement(preferences.getBoolean("key_ads_agree", true));
        preferences.edit().remove("key_ads_agree").apply();
        SearchSettings.setBlocksHidden(false);
    }
}
