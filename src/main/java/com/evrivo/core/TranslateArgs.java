/*
 * Carries the options for showing a translation: running heads, swiping, whether the item was
 * opened from favourites and from which folder, the search type and a full-search flag. Instances
 * are Serializable and travel with a WordItem. copyFrom and the copy constructor transfer every
 * option except searchType, so a copy made by the copy constructor starts with UNDEFINED.
 */
package com.evrivo.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TranslateArgs implements Serializable {
    private boolean showRunningHeads = true;
    private boolean swipeAllow = true;
    private boolean fromFavourites = false;
    private List<String> favouriteFolder = new ArrayList<String>();
    /**
     * UNDEFINED until setSearchType is called; copyFrom does not carry it over.
     */
    private SearchType searchType = SearchType.UNDEFINED;
    private boolean fullSearch = false;

    public TranslateArgs() {
    }

    public TranslateArgs(TranslateArgs args) {
        // Delegates to copyFrom, so the new instance shares the source's favourite folder list and
        // keeps its own default search type.
        copyFrom(args, this);
    }

    public static void copyFrom(TranslateArgs source, TranslateArgs target) {
        target.showRunningHeads = source.showRunningHeads;
        target.fromFavourites = source.fromFavourites;
        target.swipeAllow = source.swipeAllow;
        // Assigned by reference, so source and target share one list, whereas setFavouriteFolder
        // stores its own copy.
        target.favouriteFolder = source.favouriteFolder;
        target.fullSearch = source.fullSearch;
    }

    public SearchType getSearchType() {
        return this.searchType;
    }

    public void setSearchType(SearchType searchType) {
        this.searchType = searchType;
    }

    public void setFavouriteFolder(List<String> folder) {
        // Copies the list so later changes to the caller's list do not show through; a null
        // argument throws NullPointerException.
        this.favouriteFolder = new ArrayList<String>(folder);
    }

    public void setFromFavourites(boolean fromFavourites) {
        this.fromFavourites = fromFavourites;
    }

    public void setShowRunningHeads(boolean showRunningHeads) {
        this.showRunningHeads = showRunningHeads;
    }

    public boolean isFromFavourites() {
        return this.fromFavourites;
    }

    public void setSwipeAllow(boolean swipeAllow) {
        this.swipeAllow = swipeAllow;
    }

    public boolean isShowRunningHeads() {
        return this.showRunningHeads;
    }

    public void setFullSearch(boolean flag) {
        this.fullSearch = flag;
    }

    public boolean isSwipeAllow() {
        return this.swipeAllow;
    }

    public List<String> getFavouriteFolder() {
        return this.favouriteFolder;
    }

    public boolean isFullSearch() {
        return this.fullSearch;
    }

    @Override
    public String toString() {
        // The text lists every option except fullSearch.
        return "TranslateArgs{" +
                "mShowRunningHeads=" + this.showRunningHeads +
                ", mSwipeAllow=" + this.swipeAllow +
                ", mFromFavourites=" + this.fromFavourites +
                ", mFavouriteFolder=" + this.favouriteFolder +
                ", mSearchType=" + this.searchType +
                '}';
    }

    /**
     * Kind of search behind the item; UNDEFINED is the default held by every new instance.
     */
    public enum SearchType {
        UNDEFINED,
        WILDCARD,
        SIMILAR,
        ANAGRAM,
        FTS;
    }
}
