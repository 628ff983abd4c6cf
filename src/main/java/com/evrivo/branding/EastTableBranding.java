/*
 * Changes behaviour only for products whose source or target language code appears in
 * JNIEngine.languages. For those products it enables two default blocks instead of one and forces
 * a one-time refresh per preference prefix, which it records in SharedPreferences. Words that have
 * a variant are stored as an encoded headword and secondary path. The theme helper is null.
 */
package com.evrivo.branding;

import android.content.SharedPreferences;

import com.torvibex.container.ThemeHelper;
import com.torvibex.container.catalog.Product2;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.Language;
import com.evrivo.core.WordItem;
import com.evrivo.core.storage.WordListStore;
import com.evrivo.wrappers.engine.JNIEngine;

public class EastTableBranding extends BrandSpecs {
    @Override
    public int[] getDefaultBlockIds() {
        // Only when neither langFrom nor langTo is in the engine's language list is a single block
        // returned; a match on either side gives blocks 0 and 1.
        if (!JNIEngine.languages.contains(Language.getLanguageCode(LaunchApplication.getCurrentProduct().langFrom)) &&
                !JNIEngine.languages.contains(Language.getLanguageCode(LaunchApplication.getCurrentProduct().langTo))) {
            return new int[]{0};
        }
        return new int[]{0, 1};
    }

    public boolean isEastern() {
        return true;
    }

    public boolean isSplitSearchEnabled() {
        return true;
    }

    public boolean isExactSearchEnabled() {
        return true;
    }

    @Override
    public String getWordText(WordItem item) {
        if (item.hasVariant()) {
            // A headword and its secondary form are packed into one string via
            // WordListStore.encodePath; words without a variant keep the bare headword.
            return WordListStore.encodePath(new String[]{item.getHeadword(), item.getSecondary()});
        } else {
            return item.getHeadword();
        }
    }

    @Override
    public boolean shouldRefresh(SharedPreferences preferences, Product2 selectedProduct, String prefix) {
        // Uses the same language test as getDefaultBlockIds; products outside the engine's
        // language list defer entirely to the base refresh rule.
        if (!JNIEngine.languages.contains(Language.getLanguageCode(selectedProduct.langFrom)) &&
                !JNIEngine.languages.contains(Language.getLanguageCode(selectedProduct.langTo))) {
            return super.shouldRefresh(preferences, selectedProduct, prefix);
        }

        // One-shot per prefix: the first call stores the flag and returns true, and every later
        // call with that prefix returns false. Only the key's presence is checked, not its value,
        // and apply writes asynchronously.
        if (preferences.contains("TABLE_EAST_ALREADY_UPDATED_PREFIX_" + prefix)) {
            return false;
        } else {
            preferences.edit().putBoolean("TABLE_EAST_ALREADY_UPDATED_PREFIX_" + prefix, true).apply();
        }
        return true;
    }

    @Override
    public ThemeHelper getThemeHelper() {
        return null;
    }
}
