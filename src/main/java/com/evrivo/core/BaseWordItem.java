/*
 * Holds the identity of a dictionary word entry: its type, headword, secondary text, sort name,
 * list and dictionary ids, global id, language group and list type. The with* setters return this
 * so calls can be chained. The copy constructor reads each value from a WordItem through its
 * getters, so the subclass's overrides decide what is copied. equals compares these identity
 * fields and cross-checks the real list id against the dictionary id, depending on each side's
 * list type and active flag. The class is Serializable, so fields added here become part of the
 * serialized form.
 */
package com.evrivo.core;

import com.evrivo.wrappers.engine.JNIEngine;

import java.io.Serializable;

public class BaseWordItem implements Serializable {
    /**
     * Fixed serial id; changing it makes instances serialized earlier unreadable.
     */
    private static final long serialVersionUID = 1L;
    protected int type;
    protected boolean active;
    protected JNIEngine.eWordListType wordListType;
    protected int realListId;
    protected int dictionaryId;
    protected int globalId;
    protected DictionaryKey group;
    protected String headword;
    protected String secondary;
    protected String sortName;

    public BaseWordItem() {
    }

    /**
     * Copies through getters and setters rather than fields, so values come from whatever the
     * WordItem overrides return; a null item throws NullPointerException at the first getter.
     */
    public BaseWordItem(WordItem item) {
        withType(item.getType());
        withHeadword(item.getHeadword());
        setActive(item.isActive());
        withDictionaryId(item.getDictionaryId());
        setGroup(item.getGroup());
        setRealListId(item.getRealListId());
        setGlobalId(item.getGlobalId());
        setSecondary(item.getSecondary());
        setSortName(item.getSortName());
        setWordListType(item.getWordListType());
    }

    public int getType() {
        return this.type;
    }

    public BaseWordItem withType(int type) {
        this.type = type;
        return this;
    }

    public BaseWordItem withHeadword(String headword) {
        this.headword = headword;
        return this;
    }

    public void setGroup(DictionaryKey group) {
        this.group = group;
    }

    public void setWordListType(JNIEngine.eWordListType wordListType) {
        this.wordListType = wordListType;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public BaseWordItem withDictionaryId(int dictionaryId) {
        this.dictionaryId = dictionaryId;
        return this;
    }

    public String getHeadword() {
        return this.headword;
    }

    public void setSecondary(String secondary) {
        this.secondary = secondary;
    }

    public void setRealListId(int realListId) {
        this.realListId = realListId;
    }

    public void setSortName(String sortName) {
        this.sortName = sortName;
    }

    public boolean isActive() {
        return this.active;
    }

    public int getDictionaryId() {
        return this.dictionaryId;
    }

    public void setGlobalId(int globalId) {
        this.globalId = globalId;
    }

    public DictionaryKey getGroup() {
        return this.group;
    }

    @Override
    public boolean equals(Object other) {
        // Starts false, so null and any object that is not a BaseWordItem compare unequal; the
        // same reference short-circuits to true.
        boolean result = false;
        if (this == other) {
            result = true;
        } else if (other != null && other instanceof BaseWordItem) {
            BaseWordItem that = (BaseWordItem) other;

            // Regular-search or active items are identified by their real list id, others by dictionary id
            int a = (this.wordListType == JNIEngine.eWordListType.REGULAR_SEARCH || this.active) ? 1 : 0;
            int b = (that.wordListType == JNIEngine.eWordListType.REGULAR_SEARCH || that.active) ? 1 : 0;
            // Picks which id each side contributes. For example, if this side is active with
            // realListId 7 and the other is a non-search, inactive item with dictionaryId 7, the
            // a!=0, b==0 branch compares 7 with 7 and the lists match, even if the two dictionary
            // ids differ.
            boolean lists_match = (a != 0) ? ((b != 0) ? (this.realListId == that.realListId) : (this.realListId == that.dictionaryId)) : ((b != 0) ? (this.dictionaryId == that.realListId) : (this.dictionaryId == that.dictionaryId));

            // Besides the list match, the global id, group, secondary and sort name must agree,
            // with null matching only null; type, active flag and list type are never compared
            // directly.
            if (lists_match &&
                    this.globalId == that.globalId &&
                    ((this.group == null) ? that.group == null : this.group.equals(that.group)) &&
                    ((this.headword == null) ? that.headword == null : (this.headword.equals(that.headword) || this.globalId == that.globalId)) &&
                    ((this.secondary == null) ? that.secondary == null : this.secondary.equals(that.secondary)) &&
                    ((this.sortName == null) ? that.sortName == null : this.sortName.equals(that.sortName))) {

                result = true;
            }
        }
        return result;
    }

    public int getRealListId() {
        return this.realListId;
    }

    public int getGlobalId() {
        return this.globalId;
    }

    public String getSecondary() {
        return this.secondary;
    }

    public String getSortName() {
        return this.sortName;
    }

    public JNIEngine.eWordListType getWordListType() {
        return this.wordListType;
    }
}
