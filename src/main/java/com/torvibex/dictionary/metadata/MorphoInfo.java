/*
 * Holds the morphology data attached to a dictionary package. The constructor keeps the owning
 * dictionary and the package name, and setLanguage later fixes the language and derives the
 * package-plus-language key. setLanguage must run before equals, hashCode or toString, because
 * they read that key and language.
 */
package com.torvibex.dictionary.metadata;

import com.evrivo.core.Language;
import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Represents language particular morphology supplemental.
 *
 */
public final class MorphoInfo {
    private String packageName;
    private String key;
    private Language language;
    DictionaryProduct dictionary;

    MorphoInfo(Context context, DictionaryProduct dictionary, ApplicationInfo info, String dictVariant) {
        this.dictionary = dictionary;
        readPackage(info, dictVariant);
    }

    private void readPackage(ApplicationInfo info, @SuppressWarnings("unused") String dictVariant) {
        packageName = info.packageName;
    }

    public Language getLanguage() {
        return language;
    }

    void setLanguage(Language language) {
        this.language = language;
        // Example: package p with language code en gives the key "p/en". Two instances with the
        // same key are equal.
        this.key = this.packageName + "/" + language.code;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MorphoInfo && (this == o || this.key.equals(((MorphoInfo) o).key));
    }

    @Override
    public int hashCode() {
        return this.key.hashCode();
    }

    @Override
    public String toString() {
        return language.toString();
    }
}
