package com.torvibex.container;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.torvibex.ActionBarActivity;
import com.torvibex.container.catalog.Component;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.dictionary.LaunchApplication;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashSet;

/**
 * Class removes expired and unnecessary bases after update app version
 */


public class VersionCleanupTask extends AsyncTask<Context, Integer, Void> {

    /**
     * Present only when an activity is given. It is created in onPreExecute and dismissed in
     * finishCleanup.
     */
    private DialogFactory.ProgressNoTextDialog dialog;
    private ActionBarActivity activity;
    private HashSet<Pair<Product2, Component>> purchases;

    public VersionCleanupTask() {
        // Empty
    }

    /**
     * With an activity, the given purchases' base files are deleted behind a progress dialog and
     * the activity is recreated. Without one, orphaned base files are removed after an app update.
     */
    public VersionCleanupTask(final ActionBarActivity activity, HashSet<Pair<Product2, Component>> purchases) {
        this.activity = activity;
        this.purchases = purchases;
    }

    private String baseName(File f) {
        // Получить имя файла без расширения
        String fArray[] = f.getName().split("\\."); // разделить имя по точке
        // Example: "abc_2.sdc" gives "abc". A file is kept only if some component id equals its
        // name before the first dot and underscore.
        String fArray2[] = fArray[0].split("_"); // и отбросить часть после подчеркивания
        return fArray2[0];
    }

    private void saveVersion(SharedPreferences preferences, String version) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("CurrAppVersion", version);
        editor.apply();
    }

    protected Void cleanOldBases(Context... args) {
        if (activity != null) {
            // purchases must be non-null whenever an activity is set.
            for (final Pair<Product2, Component> pc : purchases) {
                BaseDownloadManager.getInstance().deleteBaseFilesQuietly(pc.first, pc.second, true);
            }
        } else {
            // Without an activity, args[0] must be a Context.
            Context context = args[0]; // считываем сохраненную версию приложения
            final SharedPreferences preferences = context.getSharedPreferences("AppVersionSharedFile", Context.MODE_PRIVATE);
            final String oldVersion;
            if (preferences.contains("CurrAppVersion")) { // если запись уже была, то есть юзер и раньше пользовался нашим приложением
                oldVersion = preferences.getString("CurrAppVersion", "");
            } else {
                oldVersion = "";
            }
            final String newVersion = LaunchApplication.getVersionName(); // записываем актуальную версию в константу
            // An empty stored version is treated as a first install, so only the version is saved.
            if (oldVersion.equals("")) { // запись не была, значит это новый пользователь и ничего чистить не надо, просто запишем версию приложения
                saveVersion(preferences, newVersion);
            } else {
                if (!oldVersion.equals(newVersion)) { // если версии отличаются, то надо удалить старые, ненужные базы и записать новую версию в sharedprefs
                    // The version is saved before cleaning, so cleanup runs at most once per
                    // version, even if it stops partway.
                    saveVersion(preferences, newVersion);
                    // Другими словами, как только юзер обновит версию, при перезапуске приложения случится чистка баз, и запишется новая версия и больше этот блок кода запущен не будет

                    // Теперь надо пробежаться по всем словарям, вытащить из них id и использовать этот id как содержимое
                    // hashSet'а names - потому что нам без разницы дупликаты в этом сете или нет, а вот в хранилище у нас по сути будет одна версия имени
                    HashSet<String> names = new HashSet<String>();

                    // Пробежаться по всем продуктам, по всем компонентам продукта и вытащить имя
                    final ProductCatalog catalog = ProductCatalog.getInstance();
                    for (final Product2 p : catalog.getProducts2()) {
                        for (final Component c : p.getItems()) {
                            String id = c.getId();
                            if (id != null) {
                                names.add(id);
                            }
                        }
                    }

                    // Пробежаться по доступным внешним устройствам и удалить там ненужные базы
                    // Но в первую очередь нужно получить список доступных базовых хранилищ
                    for (StorageVolumes.StorageVolume volume : StorageVolumes.getAllVolumes(null)) {
                        File folder = new File(volume.path);
                        File result[] = folder.listFiles(new FilenameFilter() {
                            public boolean accept(File filename, String fname) {
                                return fname.endsWith(".sdc") || fname.endsWith(".wlc");
                            }
                        });
                        // listFiles gives null when the path is not a readable directory.
                        if (result == null) {
                            continue;
                        }
                        for (File next : result) {
                            final String base = baseName(next); // получить чистое имя файла без расширения
                            Log.d("shdd", "bases " + base);
                            // Every .sdc or .wlc file matching no component id of any catalog
                            // product is deleted. With an empty catalog, every such file is
                            // deleted.
                            if (!names.contains(base)) {
                                Log.d("shdd", "Удаляем базу " + base);
                                // удалить base
                                next.delete();
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    protected void finishCleanup(Void aVoid) {
        super.onPostExecute(aVoid);
        if (activity != null) {
            // dialog is set only in activity mode, by onPreExecute.
            dialog.dismiss();
            activity.recreate();
        }
    }

    @Override
    protected Void doInBackground(Context... params) {
        return cleanOldBases(params);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        finishCleanup(aVoid);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (activity != null) {
            dialog = new DialogFactory.ProgressNoTextDialog(activity);
            dialog.show();
        }
        super.onPreExecute();
    }
}
