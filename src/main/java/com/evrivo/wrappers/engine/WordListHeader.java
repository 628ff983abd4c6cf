package com.evrivo.wrappers.engine;

import com.evrivo.core.Language;

/**
 * Read-only view of one word list's header. The getWordListHeader implementation reads every value
 * from the engine when it is called.
 */
public abstract class WordListHeader {
    public abstract int getDefaultHeaderInt();

    public abstract int getHeaderInt(int field);

    public abstract String getHeaderString(int index, int source);

    public abstract int getSecondHeaderInt();

    public abstract JNIEngine.eWordListType getListType();

    public abstract JNIEngine.FullTextSearchType getFullTextSearchType();

    /**
     * A header string (field) in the given language, as the engine localizes it.
     */
    public String getString(int language, int field) {
        return getHeaderString(language, field);
    }

    public String get(int language, int field) {
        return getHeaderString(language, field);
    }

    public String getBrandInfo(int language, int field) {
        return getHeaderString(language, field);
    }

    public String getLabel(Language language, int field) {
        return getHeaderString(language.getId(), field);
    }

    public String getLanguageName(Language language, int field) {
        return getLabel(language, field);
    }

    public String localize(Language language, int field) {
        return getLabel(language, field);
    }

    public int getLanguageFrom() {
        return getDefaultHeaderInt();
    }

    public int getLanguageTo() {
        return getSecondHeaderInt();
    }

    public int getInt(int field) {
        return getHeaderInt(field);
    }

    public JNIEngine.eWordListType getType() {
        return getListType();
    }

    public JNIEngine.eWordListType getCurrentType() {
        return getListType();
    }

    public JNIEngine.eWordListType getCode() {
        return getListType();
    }
}
