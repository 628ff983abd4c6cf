/*
 * Builds, once at construction, the list of installed applications whose meta-data carries a
 * dictionary id for type DICT and variant "1", and wraps each in a DictionaryProduct. Callers then
 * read that fixed list.
 */
package com.torvibex.dictionary.metadata;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.torvibex.dictionary.metadata.MetaDataReader.MetaKey;
import com.torvibex.dictionary.metadata.MetaDataReader.MetaType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The dictionaries installed on the device: every package whose meta-data declares a dictionary
 * (variant "1") of the open dictionary API.
 */
public final class ProductRegistry {
    private final List<DictionaryProduct> products = new ArrayList<DictionaryProduct>();

    public ProductRegistry(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        // Without GET_META_DATA the metaData of every package stays null, so none would match.
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA)) {
            if (info.metaData != null && MetaDataReader.hasValue(info, MetaType.DICT, "1", MetaKey.ID)) {
                products.add(new DictionaryProduct(context, this, info));
            }
        }
    }

    public List<DictionaryProduct> getProducts() {
        // The view follows the list but rejects changes from callers.
        return Collections.unmodifiableList(products);
    }
}
