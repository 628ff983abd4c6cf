/*
 * Abstract header view for one word list: integer fields, strings and list type. getLabel passes
 * the language id as the index argument and the field as the source argument.
 */
package com.evrivo.wrappers.engine;

import com.evrivo.core.Language;

public abstract class WordListHeader {
    public abstract int getDefaultHeaderInt();

    public abstract int getHeaderInt(int field);

    public abstract String getHeaderString(int index, int source);

    public abstract int getSecondHeaderInt();

    public abstract JNIEngine.eWordListType getListType();

    public abstract JNIEngine.FullTextSearchType getFullTextSearchType();

    public String getLabel(Language language, int field) {
        return getHeaderString(language.getId(), field);
    }
}
