/*
 * Receives favorites from brand import code through BrandSpecs.BrandCallbacks and writes them with
 * the FavoritesStore folder methods. beginImport does nothing when BrandSpecs disables favorites
 * initialization. On success, onFinished commits the data and records in INIT_FAVS_PREFS that
 * initialization has run.
 */
package com.evrivo.core.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;

import java.util.List;

/**
 * Fills favorites inside a single database transaction opened by beginImport and closed by onFinished.
 */
public class FavoritesInitializer extends FavoritesStore implements BrandSpecs.BrandCallbacks {

    Dictionary dictionary;
    private int progress = Integer.MIN_VALUE;

    public FavoritesInitializer(Context context, Dictionary dictionary) {
        super(context);
        this.dictionary = dictionary;
    }

    @Override
    public void beginImport() {

        // The folder cache is turned on only after the transaction starts, and onFinished turns it
        // off before the transaction ends.
        if (!BrandSpecs.getInstance().isFavoritesInitDisabled()) {

            open();
            database.beginTransaction();
            enableFolderCache();

        }

    }

    @Override
    public void setTotal(int progress) {
        this.progress = progress;
    }

    @Override
    public void onFinished(boolean success) {
        disableFolderCache();
        // Without setTransactionSuccessful, endTransaction rolls back every word added since
        // beginImport.
        if (success) {
            database.setTransactionSuccessful();
        }
        database.endTransaction();
        release();
        if (success) {
            SharedPreferences prefs = context.getSharedPreferences("INIT_FAVS_PREFS", Context.MODE_PRIVATE);
            // commit writes synchronously, so the flag is stored before onFinished returns.
            prefs.edit().putBoolean("ALREADY_INITIALIZED", true).commit();
        }
    }

    @Override
    public boolean addWord(WordItem wordItem, List<String> folder) {
        return addWordToFolder(wordItem, folder);
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public Dictionary getDictionary() {
        return dictionary;
    }
}
