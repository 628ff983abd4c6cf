package com.evrivo.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;

import com.larvalabs.svgandroid.SVGBuilder;
import com.torvibex.container.flashcard.model.ArticleRef;
import com.torvibex.container.util.DictionaryUtils;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.jni.engine.TMetadataExtKey;
import com.evrivo.search.LookupEngine;
import com.evrivo.search.SearchManager;
import com.evrivo.translation.SldStyleInfo;
import com.evrivo.translation.block.FlashCardLinkBlock;
import com.evrivo.wrappers.engine.JNIEngine;
import com.evrivo.wrappers.engine.WordListHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * One session over a JNIEngine: the current word list, the folder path inside it and the lookups,
 * translations and sounds on it. All indexes are relative to the current list and folder level;
 * "not found" is -1.
 */
public class Dictionary {
    private final Context context;
    private final JNIEngine engine;
    private final LookupManager.LookupSlot slot;
    private final DictionarySet owner;
    public final String engineId;
    /**
     * Folder indexes entered from the current list's root, outermost first. Cleared whenever a
     * list is selected.
     */
    private final LinkedList<Integer> path = new LinkedList<Integer>();
    private final List<Listener> listeners = new ArrayList<Listener>();
    private static final int MAX_RESULTS = 1000;
    /**
     * Indexes marked by toggleItem. They are not cleared when the list or folder changes.
     */
    private final HashSet<Integer> toggled = new HashSet<Integer>();
    private SearchManager searchManager;
    private int listId;

    public Dictionary(Context context, JNIEngine engine, LookupManager.LookupSlot slot, DictionarySet owner, String tag) {
        this.context = context;
        this.engine = engine;
        this.slot = slot;
        this.owner = owner;
        // Starts on whichever list the engine has current.
        this.listId = engine.getCurrentWordListIndex();
        // Runs after engine is set, since it reads the engine's version numbers.
        this.engineId = buildEngineId();
    }

    public Dictionary(Context context, JNIEngine engine) {
        this(context, engine, null, null, null);
    }

    // ---- engine, owner, session ----

    public JNIEngine getEngine() {
        return engine;
    }

    public LookupManager.LookupSlot getSlot(boolean unused) {
        return slot;
    }

    public DictionarySet getDictionarySet() {
        return owner;
    }

    public void setSearchManager(SearchManager searchManager) {
        this.searchManager = searchManager;
    }

    /**
     * The sound engine of this dictionary's source language, or null when none is loaded.
     */
    public LookupEngine getLookupEngine() {
        return getLookupEngineAt(engine.getLanguageFrom());
    }

    public LookupEngine findLookupEngine(DictionaryKey key) {
        return key == null || searchManager == null ? null : searchManager.getEngine(key.getFirst().getId());
    }

    public LookupEngine getLookupEngineAt(int language) {
        // The search manager keys engines by the language id with its bytes swapped.
        // getWordSource's offset uses the same form.
        return searchManager == null ? null : searchManager.getEngine(DictionaryUtils.swapBytes(language));
    }

    /**
     * Returns the engine, so every Dictionary over the same engine shares one lock.
     */
    public Object getLock() {
        return engine;
    }

    public String getDictionaryName() {
        return DictionaryUtils.unpackFourCc(engine.getDictionaryNumericId());
    }

    public String getName() {
        return getDirection().toString();
    }

    /**
     * Major 3 and minor 12 give "3.12".
     */
    public String buildEngineId() {
        return engine.getDictionaryMajorVersion() + "." + engine.getDictionaryMinorVersion();
    }

    public int getVersion() {
        return engine.getDictionaryMajorVersion();
    }

    public void close() {
        engine.closeDictionary();
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Called before a new article is built; listeners drop what they hold of the previous one.
     */
    public void prepareUpdate() {
        // Iterates over a copy, so a listener may add or remove listeners from onChanged.
        for (Listener listener : new ArrayList<Listener>(listeners)) {
            listener.onChanged();
        }
    }

    // ---- lists ----

    /**
     * Makes listId the current list; the folder path goes back to the list's root.
     */
    public Dictionary selectList(int listId) {
        // Every list change empties the path and so returns to the list root. Many methods below
        // rely on this as their reset.
        engine.setCurrentWordlist(listId);
        this.listId = listId;
        path.clear();
        return this;
    }

    /**
     * -1 goes back to the root of the current list.
     */
    public Dictionary setIndex(int listId) {
        return listId < 0 ? toRoot() : selectList(listId);
    }

    public int getCurrentListId() {
        return listId;
    }

    /**
     * Makes the current list the one the user works in.
     */
    public Dictionary activate() {
        // Kept in SearchSettings, beyond this instance; restoreList reads it back.
        SearchSettings.setActiveListIndex(listId);
        return this;
    }

    public int getListCount() {
        return engine.getNumberOfLists();
    }

    public boolean isValidIndex(int listId) {
        return listId >= 0 && listId < getListCount();
    }

    public boolean isListExcluded(int listId) {
        return java.util.Arrays.asList(BrandSpecs.getInstance().getExcludedLists()).contains(getKey(listId).toString());
    }

    public WordListHeader getWordListHeader(int listId) {
        return engine.getWordListHeader(listId);
    }

    public WordListHeader getHeader() {
        return getWordListHeader(listId);
    }

    public String getTitle(Context context) {
        return getHeader().getHeaderString(Language.codeOf(context), 1);
    }

    public String getListString(int listId, int field) {
        return getWordListHeader(listId).getHeaderString(Language.current().getId(), field);
    }

    /**
     * The DICTIONARY lists whose source language is the given one.
     */
    public List<Integer> getListIdsByLanguage(Language language) {
        List<Integer> ids = new ArrayList<Integer>();
        // Without an owner there are no DICTIONARY lists, so the result is empty.
        for (int id : owner == null ? new ArrayList<Integer>() : owner.getDictionaryLists()) {
            if (getWordListHeader(id).getDefaultHeaderInt() == language.getId()) {
                ids.add(id);
            }
        }
        return ids;
    }

    public int getListIdForLanguage(String code) {
        List<Integer> ids = getListIdsByLanguage(Language.fromCode(code));
        // The first match in the owner's order, or -1 when there is none.
        return ids.isEmpty() ? -1 : ids.get(0);
    }

    public int getLanguageId(String code) {
        return Language.fromCode(code).getId();
    }

    public boolean containsDictionary(int listId) {
        return owner != null && owner.getDictionaryLists().contains(listId);
    }

    public boolean hasMultipleBases() {
        return owner != null && owner.getDictionaryLists().size() > 1;
    }

    public boolean isSortedList(int listId) {
        return engine.isListSorted(listId);
    }

    /**
     * The list the user works in (as SearchSettings keeps it), after other lists were visited.
     */
    public Dictionary restoreList() {
        int active = SearchSettings.getActiveListIndex();
        // A negative stored index selects the current list again, which also goes back to its
        // root.
        return selectList(active >= 0 ? active : listId);
    }

    public DictionaryKey getKey(int listId) {
        WordListHeader header = getWordListHeader(listId);
        return new DictionaryKey(header.getDefaultHeaderInt(), header.getSecondHeaderInt());
    }

    /**
     * The languages the engine's interface strings come in.
     */
    public List<Integer> getLanguageIds() {
        List<Integer> ids = new ArrayList<Integer>();
        // getDictionaryCount is the localization count, so this holds one entry per localization.
        for (int i = 0; i < getDictionaryCount(); i++) {
            ids.add(engine.getLocalizationCodeByIndex(i));
        }
        return ids;
    }

    public Config getSettings() {
        return BrandSpecs.getInstance().getDictionaryConfig();
    }

    public JNIEngine.eWordListType getListType() {
        return getHeader().getListType();
    }

    /**
     * First list of the given header type (field 12), or -1.
     */
    public int findListByType(int type) {
        for (int i = 0; i < getListCount(); i++) {
            if (getWordListHeader(i).getHeaderInt(12) == type) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Another list with the same pair of languages whose headwords are written in the given
     * alphabet, or -1.
     */
    public int findAlphabetIndex(JNIEngine.AlphabetType alphabet) {
        WordListHeader current = getHeader();
        for (int i = 0; i < getListCount(); i++) {
            WordListHeader header = getWordListHeader(i);
            // The current list itself matches when its alphabet is already the one asked for.
            if (header.getDefaultHeaderInt() == current.getDefaultHeaderInt() && header.getSecondHeaderInt() == current.getSecondHeaderInt()
                    && engine.getAlphabetType(i) == alphabet) {
                return i;
            }
        }
        return -1;
    }

    public JNIEngine.AlphabetType getAlphabetType(int listId) {
        return engine.getAlphabetType(listId);
    }

    public JNIEngine.AlphabetType getAlphabetTypeByText(String text) {
        return engine.getAlphabetTypeByText(text);
    }

    /**
     * The languages of the current list: header fields 10 and 11.
     */
    public DictionaryKey getDirection() {
        WordListHeader header = getHeader();
        return new DictionaryKey(header.getDefaultHeaderInt(), header.getSecondHeaderInt());
    }

    public int getFromLanguageIndex() {
        return getHeader().getDefaultHeaderInt();
    }

    public int getToLanguageIndex() {
        return getHeader().getSecondHeaderInt();
    }

    public int getLanguageFrom() {
        return engine.getLanguageFrom();
    }

    public Language getLanguage(int listId) {
        return Language.fromId(getWordListHeader(listId).getDefaultHeaderInt());
    }

    /**
     * Some DICTIONARY list runs the other way round (its languages swapped).
     */
    public boolean hasReverseDirection() {
        if (owner == null) {
            return false;
        }
        DictionaryKey direction = getDirection();
        for (int id : owner.getDictionaryLists()) {
            DictionaryKey other = new DictionaryKey(getWordListHeader(id).getDefaultHeaderInt(), getWordListHeader(id).getSecondHeaderInt());
            if (other.getFirst() == direction.getSecond() && other.getSecond() == direction.getFirst()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The current list is not the first DICTIONARY list.
     */
    public boolean isReverse() {
        // get(0) is unboxed here, so the ids are compared by value.
        return owner != null && !owner.getDictionaryLists().isEmpty() && owner.getDictionaryLists().get(0) != listId;
    }

    public boolean isSingle() {
        return owner == null || owner.getDictionaryLists().size() <= 1;
    }

    public boolean switchDirection() {
        return engine.switchCurrentDirection();
    }

    public String getDirectionName(int language) {
        return getHeader().getHeaderString(language, 1);
    }

    public String getTitleAt(int listId) {
        return getWordListHeader(listId).getHeaderString(Language.current().getId(), 1);
    }

    /**
     * The languages the engine's interface strings come in (its localizations).
     */
    public int getDictionaryCount() {
        return engine.getLocalizationCount();
    }

    public String getDictionaryCode(int index) {
        return DictionaryUtils.unpackFourCc(engine.getLocalizationCodeByIndex(index));
    }

    public void setDictionaryIndex(int index) {
        engine.setLocalizationByIndex(index);
    }

    /**
     * Shows only the given catalog (a part of the list) of the list.
     */
    public Dictionary setOption(int listId, int catalog) {
        selectList(listId);
        engine.setCatalog(catalog);
        return this;
    }

    public int getLangCode(int index) {
        return engine.getLocalizationCodeByIndex(index);
    }

    public String getLanguageName(int languageId) {
        return Language.fromId(languageId).getName();
    }

    /**
     * The dictionary's own description (header strings by language and field) for the about page.
     */
    public com.evrivo.wordlist.WordSource getWordSource() {
        return new com.evrivo.wordlist.WordSource() {
            @Override
            public int getOffset() {
                // The same byte-swapped source language as getLookupEngineAt.
                return DictionaryUtils.swapBytes(engine.getLanguageFrom());
            }

            @Override
            public int getCount() {
                // Counts the level that is current when asked, not the one current at creation.
                return getWordCount();
            }

            @Override
            public String getEntryText(int language, int field) {
                return engine.getHeaderString(language, field);
            }
        };
    }

    /**
     * Null: articles of this dictionary use the builder's own HTML renderer.
     */
    public com.evrivo.translation.html.BaseRenderer getRenderer() {
        return null;
    }

    public List<SldStyleInfo> getStyles() {
        return engine.getStyleInfoList();
    }

    // ---- the folder path inside the current list ----

    public LinkedList<Integer> getWordPath() {
        // A copy, so changing it does not move the engine.
        return new LinkedList<Integer>(path);
    }

    /**
     * Back to the root of the current list.
     */
    public Dictionary toRoot() {
        // Selecting the same list again resets the engine's catalog and clears the path.
        return selectList(listId);
    }

    /**
     * Opens the folder at index of the current level; -1, like the engine's catalog -1, goes back to the root.
     */
    public Dictionary enterFolder(int index) {
        if (index < 0) {
            return toRoot();
        }
        // No range check here; goToPath checks with isValidPath first. The index refers to the
        // level that was current before this call.
        engine.setCatalog(index);
        path.add(index);
        return this;
    }

    public boolean isFolder(int index) {
        return engine.hasHierarchy(index);
    }

    public int getChildCount(WordItem item) {
        // The item's position is read against the current listId, not the list the item came from.
        return engine.getSubWordsCount(listId, item.getPosition());
    }

    public int getCountAt(int index) {
        return engine.getSubWordsCount(listId, index);
    }

    /**
     * Enters each folder of the path from the list's root.
     */
    public Dictionary setPath(List<Integer> path) {
        // Always starts from the root, so the path is absolute, not relative to the open folder.
        toRoot();
        for (Integer index : path) {
            enterFolder(index);
        }
        return this;
    }

    /**
     * Opens the path when every step is a folder of its level; else the path stays as it was.
     */
    public boolean goToPath(List<Integer> path) {
        if (!isValidPath(path)) {
            return false;
        }
        setPath(path);
        return true;
    }

    public boolean isValidPath(List<Integer> path) {
        // Copied before toRoot, which empties path. The saved path is reopened at the end, so the
        // engine ends where it started.
        LinkedList<Integer> saved = getWordPath();
        boolean valid = true;
        toRoot();
        for (Integer index : path) {
            // Each step is checked against the level the earlier steps opened. A plain word ends
            // the walk as invalid, even as the last step.
            if (index < 0 || index >= getWordCount() || !isFolder(index)) {
                valid = false;
                break;
            }
            enterFolder(index);
        }
        setPath(saved);
        return valid;
    }

    /**
     * The path from the list's root to the word with this global index, the word's own position
     * last.
     */
    public LinkedList<Integer> getIndexList(int globalIndex) {
        return engine.getPathsByGlobalIndex(globalIndex);
    }

    /**
     * The titles of the folders on the way to the word, joined by the separator.
     */
    public String buildPath(int listId, int globalIndex, String separator, int max) {
        return engine.getPathByGlobalIndexAndList(listId, globalIndex, separator, max);
    }

    /**
     * The items of the folders along the path, from the list's root.
     */
    public List<WordItem> findWords(int listId, List<Integer> path) {
        selectList(listId);
        List<WordItem> items = new ArrayList<WordItem>();
        for (Integer index : path) {
            // Each item is read before its folder is entered, so item i comes from the level that
            // the first i indexes open.
            items.add(getWordItem(null, index, false, false));
            enterFolder(index);
        }
        return items;
    }

    public LinkedList<Integer> getPathTo(int listId, int globalIndex) {
        return selectList(listId).getIndexList(globalIndex);
    }

    /**
     * The items along the path to the word, the word itself last; the word's folder is left open.
     */
    public List<WordItem> getPathItems(int listId, int globalIndex) {
        LinkedList<Integer> indexes = getPathTo(listId, globalIndex);
        List<WordItem> items = new ArrayList<WordItem>();
        for (int i = 0; i < indexes.size(); i++) {
            items.add(getWordItem(null, indexes.get(i), false, false));
            // The last index is the word itself, which is not entered.
            if (i < indexes.size() - 1) {
                enterFolder(indexes.get(i));
            }
        }
        return items;
    }

    public WordItem getWordItemAt(int listId, int globalIndex) {
        List<WordItem> items = getPathItems(listId, globalIndex);
        // Null when the engine gives no path for the global index.
        return items.isEmpty() ? null : items.get(items.size() - 1);
    }

    // ---- words of the current level ----

    public int getWordCount() {
        return engine.getNumberOfWords();
    }

    /**
     * The text of a word variant (0 = headword, 1 = secondary, 3 = part of speech, 4 = transcription,
     * ...), or null when the dictionary has no such variant.
     */
    public String getField(int index, int variantType) {
        // Maps the type to the dictionary's own variant slot; a negative slot means the variant is
        // absent.
        int variant = engine.getRealVariantIndexByTypeVariant(variantType);
        return variant < 0 || index < 0 ? null : engine.getWordByIndex(index, variant);
    }

    public String getWord(int index) {
        return getField(index, 0);
    }

    /**
     * The word's morphological properties, as the engine gives them (pairs of text and flag).
     */
    public Object[] getWordProperties(String word) {
        return engine.getWordFormsInternalMorpho(word, 0);
    }

    public boolean hasArticle(int index) {
        return engine.hasTranslation(index);
    }

    /**
     * The number of translations (variants) of the word; getRealIndexPair(index, i) says where the
     * i-th one lives.
     */
    public int getVariantCount(int index) {
        return engine.getNumberOfTranslations(index);
    }

    public JNIEngine.RealIndexPair getRealIndexPair(int index, int variant) {
        return engine.getRealIndexes(index, variant);
    }

    /**
     * The first letters of the current list's sections.
     */
    public char[] getSectionLetters(int listId) {
        return engine.getCurrentAlphabetForList(listId);
    }

    /**
     * The headword of the word with this global index, in the current list.
     */
    public String getWordById(int globalIndex) {
        LinkedList<Integer> indexes = getIndexList(globalIndex);
        if (indexes.isEmpty()) {
            return null;
        }
        // Leaves the word's folder open, not the one current before the call.
        setPath(indexes.subList(0, indexes.size() - 1));
        return getWord(indexes.getLast());
    }

    public int getCurrentPosition() {
        return engine.getCurrentIndex();
    }

    public int getFlags(int index) {
        return engine.checkSubwordsState(index, getHeader().getHeaderInt(12));
    }

    /**
     * Moves the engine's current word (getCurrentPosition reads it back).
     */
    public void setCursor(int index) {
        getWord(index);
    }

    /**
     * The word at index of the current level, or null when index is out of range. A negative index
     * looks the text up first.
     */
    public WordItem getWordItem(String text, int index, boolean reversed, boolean active) {
        // A negative index with null text gives null.
        if (index < 0 && text != null) {
            index = findIndex(text);
        }
        if (index < 0 || index >= getWordCount()) {
            return null;
        }
        // An entry with entries under it is a folder, which the code tells by its item type.
        WordItem item = isFolder(index) ? WordItem.newHeadwordItem(null) : new WordItem();
        item.setHeadword(getWord(index));
        item.setPosition(index);
        item.setGlobalId(engine.localIndexToGlobalIndex(index));
        item.setRealListId(listId);
        item.withDictId(listId);
        item.setDictionaryIndex(index);
        item.setWordListType(getListType());
        item.setGroup(getDirection());
        // A copy, so the item keeps its folder after the dictionary moves on; prepareWord reopens
        // it.
        item.setPathIds(getWordPath());
        item.setSecondary(getField(index, 1));
        item.setSortName(getField(index, 9));
        item.withTranscription(getField(index, 4));
        item.setActive(active);
        item.withLoaded(isFolder(index));
        item.setSource(engine.getDictionaryNumericId(), buildEngineId(), getEngineKey(item.getGlobalId()));
        // Swapped only after all fields are filled.
        if (reversed) {
            item.swapHeadwords();
        }
        return item;
    }

    public WordItem getWordItem(String text, int index, boolean reversed) {
        return getWordItem(text, index, reversed, false);
    }

    public WordItem getBaseWordItem(String text, int index) {
        return getWordItem(text, index, false, false);
    }

    public WordItem getItem(int index) {
        return getWordItem(null, index, false, false);
    }

    /**
     * The word at index of the level that the folder path opens in the list.
     */
    public WordItem getItem(int listId, List<Integer> path, int index) {
        return selectList(listId).setPath(path).getItem(index);
    }

    public WordItem fetchResult(SearchResult result) {
        // An exact hit uses the offset, else the match index. The word text is searched only when
        // that index is negative.
        return getWordItem(result.word, result.exists ? result.offset : result.matchIndex, false, false);
    }

    /**
     * The words before and after the item in its list.
     */
    public android.util.Pair<WordItem, WordItem> getRunningHeadPair(WordItem item) {
        // At the first or last word, the missing neighbour is null.
        return new android.util.Pair<WordItem, WordItem>(getWordItem(null, item.getPosition() - 1, false, false),
                getWordItem(null, item.getPosition() + 1, false, false));
    }

    /**
     * The word at index of the given list's root.
     */
    public WordItem getWordItem(int listId, int index) {
        return selectList(listId).getWordItem(null, index, false, false);
    }

    public WordItem getWordItem(ArticleRef article) {
        return getWordItemAt(article.listId, article.globalArticleId);
    }

    /**
     * The stored word again: by its global index in its list, else by its text.
     */
    public WordItem restoreWordItem(com.evrivo.core.storage.WordItemRecord record, boolean byText) {
        // With no stored id the index is -1, so only the text can find the word. With byText false
        // the result is then null.
        int index = record.getId() == null ? -1 : findWordIndex(record.getId(), record.getList());
        return getWordItem(byText ? record.getWord() : null, index, false, false);
    }

    /**
     * The same word found again in the item's list, by its headword.
     */
    public WordItem resolveWordItem(WordItem item) {
        selectList(item.getRealListId());
        // Index -1 forces the lookup by headword at the list root, since selectList cleared the
        // path.
        return getWordItem(item.getHeadword(), -1, false, item.isActive());
    }

    /**
     * Opens the item's list and folder, so that its position indexes the current level.
     */
    public Dictionary prepareWord(WordItem item) {
        selectList(item.getRealListId());
        // An item without path ids is taken to sit at the list root.
        return item.hasPathIds() ? setPath(item.getPathIds()) : this;
    }

    public boolean isSelected(int index) {
        return toggled.contains(index);
    }

    public void toggleItem(int index) {
        // remove returns false when the index was absent, so the index is added; this makes it a
        // toggle.
        if (!toggled.remove(index)) {
            toggled.add(index);
        }
    }

    public Bitmap getPicture(WordItem item) {
        return engine.getWordBitmap(context, item);
    }

    /**
     * Picture data by picture index, as the engine stores it.
     */
    public byte[] getImageData(int pictureIndex, int wordIndex) {
        return engine.getWordPictureByIndex(pictureIndex, wordIndex);
    }

    /**
     * Serves this dictionary's pictures by index ("?id=<n>") to the article view.
     */
    public ContentSource getImageLoader() {
        return new ContentSource() {
            @Override
            public InputStream openStream(String query) {
                // Greedy matching takes the last id: "img?id=12&x=1" gives "12". With no match the
                // query comes back unchanged and fails the digit test below.
                String id = query == null ? null : query.replaceAll(".*[?&]id=(-?\\d+).*", "$1");
                // Pictures are fetched by picture index alone, with -1 as the word index.
                byte[] data = id == null || !id.matches("-?\\d+") ? null : getImageData(Integer.parseInt(id), -1);
                return data == null ? null : new ByteArrayInputStream(data);
            }

            @Override
            public String getContentType() {
                return "image/png";
            }

            @Override
            public boolean isLocal() {
                return true;
            }
        };
    }

    /**
     * The picture source the key names, or this dictionary's own pictures.
     */
    public ContentSource findContentSource(TMetadataExtKey key) {
        // A source registered under the key's dictionaryId wins; otherwise this dictionary's own
        // pictures are used.
        ContentSource source = owner == null || key == null ? null : owner.getImageSources().get(key.dictionaryId);
        return source != null ? source : getImageLoader();
    }

    /**
     * Renders SVG data to PNG; a size of 0 keeps the picture's own size.
     */
    public static byte[] renderSvg(byte[] svg, int width, int height) {
        try {
            Picture picture = new SVGBuilder().readFromString(new String(svg, "UTF-8")).build().getPicture();
            // A picture reporting size 0 still gets a 1x1 bitmap, since createBitmap rejects sizes
            // below 1.
            int w = width > 0 ? width : Math.max(1, picture.getWidth());
            int h = height > 0 ? height : Math.max(1, picture.getHeight());
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // Drawing into the rect scales the picture to w by h.
            new Canvas(bitmap).drawPicture(picture, new android.graphics.Rect(0, 0, w, h));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            // Recycled after compress, once the PNG bytes are in out.
            bitmap.recycle();
            return out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the SVG bytes come back unchanged, so callers can receive SVG and not
            // PNG.
            return svg;
        }
    }

    // ---- search ----

    /**
     * Exact search (ignoring case) for a headword in the current level.
     */
    public int findIndex(String text) {
        // Null text gives -1 without calling the engine.
        return text == null ? -1 : engine.getWordByText(text);
    }

    public int findIndex(String text, boolean unused, int mode) {
        return findIndex(text);
    }

    /**
     * Exact search in the given list; without exact, the nearest word when there is no exact one.
     */
    public int findIndex(String text, int listId, boolean exact) {
        selectList(listId);
        int index = findIndex(text);
        // The nearest word is tried only when the exact search fails and exact is false.
        if (index < 0 && !exact && text != null) {
            index = engine.getMostSimilarWordByText(text);
        }
        return index;
    }

    public boolean hasWord(String text) {
        return findIndex(text) != -1;
    }

    /**
     * Prefix search: the first word of the current list that starts with the text, or -1.
     */
    public int getSectionIndex(String text) {
        return engine.getScrollIndex(listId, text);
    }

    /**
     * The nearest word to the text (the place it would sort into).
     */
    public int getNearestWordIndex(String text) {
        return engine.getMostSimilarWordByText(text);
    }

    public int getWordIndex(String text, boolean nearest) {
        return nearest ? getNearestWordIndex(text) : findIndex(text);
    }

    public boolean startsWith(String word, String prefix) {
        // A prefix longer than the word never matches. Only the word's first prefix.length() chars
        // are compared.
        return word != null && prefix != null && word.length() >= prefix.length()
                && engine.compareStringsIgnoreCase(word.substring(0, prefix.length()), prefix) == 0;
    }

    /**
     * Exact search on several variant fields at once (fields[i] must equal values[i]).
     */
    public int findByVariants(int[] fields, String[] values, boolean sort) {
        return engine.getWordByVariants(fields, values, sort);
    }

    /**
     * A headword whose part of speech (variant 3) is the given one; without one, the headword alone.
     */
    public int findWordIndex(String text, String partOfSpeech, boolean sort) {
        return partOfSpeech == null || partOfSpeech.length() == 0 ? findIndex(text)
                : findByVariants(new int[]{0, 3}, new String[]{text, partOfSpeech}, sort);
    }

    public int findPhraseIndex(String text, String phrase, boolean sort) {
        return findByVariants(new int[]{0, 1}, new String[]{text, phrase}, sort);
    }

    /**
     * Exact search on the headword together with the secondary headword (variant 1) and the stem
     * (variant 11); an empty secondary or stem is left out of the match.
     */
    public int findIndex(String headword, String secondary, String stem, boolean sort) {
        int[] types = {0, 1, 11};
        String[] texts = {headword, secondary, stem};
        List<Integer> fields = new ArrayList<Integer>();
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < types.length; i++) {
            // The headword is always part of the match, even when empty. ("run", "", "ran")
            // searches fields {0, 11} with values {"run", "ran"}.
            if (i == 0 || (texts[i] != null && texts[i].length() != 0)) {
                fields.add(types[i]);
                values.add(texts[i]);
            }
        }
        int[] fieldArray = new int[fields.size()];
        for (int i = 0; i < fieldArray.length; i++) {
            fieldArray[i] = fields.get(i);
        }
        return findByVariants(fieldArray, values.toArray(new String[values.size()]), sort);
    }

    /**
     * The word with this global index in the given list: its local index, or -1.
     */
    public int findWordIndex(int globalIndex, int listId) {
        // Leaves the given list current, with the word's folder open.
        return selectList(listId).resolveIndex(globalIndex);
    }

    public boolean isIndexValid(int index) {
        return index >= 0 && index < getWordCount();
    }

    public int resolveIndex(int globalIndex) {
        LinkedList<Integer> indexes = getIndexList(globalIndex);
        if (indexes.isEmpty()) {
            return -1;
        }
        // Opens the word's folder, so the returned index is valid at the level that is now
        // current.
        setPath(indexes.subList(0, indexes.size() - 1));
        return indexes.getLast();
    }

    public int getArticleByGlobalId(int globalIndex) {
        // Reselecting the current list resets its path before the word's folder is opened.
        return findWordIndex(globalIndex, listId);
    }

    public int getRecord(int listId, int globalIndex, int variant) {
        return findWordIndex(globalIndex, listId);
    }

    /**
     * The article a stored history key points to: its global index, or -1.
     */
    public int findIndex(byte[] key) {
        return engine.checkHistoryElement(key);
    }

    public byte[] getEngineKey(int globalIndex) {
        return engine.getHistoryElementRaw(globalIndex);
    }

    /**
     * A morphology lookup of the text (its base forms and the headwords they lead to), or null when
     * the dictionary has no morphology.
     */
    public SearchResult findEntry(String text, boolean unused, boolean items) {
        // Null when no lookup slot was given, as with the two-argument constructor.
        return slot == null ? null : slot.lookup(text, this, items);
    }

    public SearchResult entryAt(int index) {
        return findEntry(getWord(index), false, false);
    }

    /**
     * The words that the text's base forms lead to, or null.
     */
    public int[] getWordIndexes(String text) {
        SearchResult result = findEntry(text, false, false);
        if (result == null) {
            return null;
        }
        // One entry per base form. A form with no headword gives -1 in its place.
        int[] indexes = new int[result.forms.length];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = findIndex(result.forms[i].form);
        }
        return indexes;
    }

    public void resetSearch() {
        engine.resetSearch();
    }

    /**
     * Runs a search of the given kind; the engine puts the results in a list of their own, which
     * becomes the current list (an empty search leaves the current list).
     */
    public Dictionary search(com.evrivo.input.SearchType type, String query) {
        int results;
        switch (type) {
            case FULLTEXT:
                results = engine.doFullTextSearch(query, MAX_RESULTS);
                break;
            case SIMILAR:
                results = engine.doFuzzySearch(query, MAX_RESULTS, 2);
                break;
            case ANAGRAM:
                results = engine.doAnagramSearch(query);
                break;
            default:
                // Any other type runs a wildcard search on the current list.
                results = engine.searchWildCard(listId, query, MAX_RESULTS, false, null);
                break;
        }
        // A negative result leaves the current list and path as they were.
        return results >= 0 ? selectList(results) : this;
    }

    /**
     * A wildcard search in the current list: the number of words found.
     */
    public int search(String query, String unused) {
        int results = engine.searchWildCard(listId, query, MAX_RESULTS, false, null);
        // A negative result counts as 0 words.
        return results < 0 ? 0 : countWords(results);
    }

    private int countWords(int resultList) {
        // The list is selected again afterwards, which also takes it back to its root.
        int saved = listId;
        int count = selectList(resultList).getWordCount();
        selectList(saved);
        return count;
    }

    /**
     * Full-text search of the query in a list; the headwords found go into matches.
     */
    public void searchFullText(String query, int listId, boolean unsorted, HashSet<String> matches) {
        selectList(listId);
        int results = engine.doFullTextSearch(query, MAX_RESULTS);
        if (results >= 0) {
            // On success the result list stays current; on failure the given list does.
            selectList(results);
            for (int i = 0; i < getWordCount(); i++) {
                matches.add(getWord(i));
            }
        }
    }

    /**
     * The matches that contain the input (ignoring case).
     */
    public HashSet<String> filterMatches(String input, HashSet<String> matches) {
        HashSet<String> result = new HashSet<String>();
        for (String match : matches) {
            // input must not be null. Both sides are lowercased in the default locale.
            if (match != null && match.toLowerCase().contains(input.toLowerCase())) {
                result.add(match);
            }
        }
        return result;
    }

    // True for a character that separates words: the article builder adds its break characters
    // to these, and callers split text at them.
    public boolean isWordCharacter(char c) {
        return !Character.isLetterOrDigit(c);
    }

    // ---- comparison ----

    public int compare(String a, String b) {
        return engine.compareStringsCase(a, b);
    }

    public int compareTextIgnoreCase(String a, String b) {
        return engine.compareStringsIgnoreCase(a, b);
    }

    // ---- translation and sound ----

    /**
     * Translates the word at index of the current level: the engine sends the article's blocks
     * back to its listener before this returns.
     */
    public int commitIndex(int index) {
        return engine.translateWord(index);
    }

    /**
     * Keeps the flash-card links only when the flash-card lists hold the word.
     */
    public List<FlashCardLinkBlock> buildFlashCardLinks(List<FlashCardLinkBlock> links, WordItem word) {
        if (owner != null && word != null) {
            // Saved before the loop, so the finally block can put list and folder back even on the
            // early return.
            int savedList = listId;
            LinkedList<Integer> savedPath = getWordPath();
            try {
                for (int id : owner.getFlashCardsFrontLists()) {
                    if (selectList(id).findIndex(word.getHeadword()) != -1) {
                        return links;
                    }
                }
            } finally {
                selectList(savedList).setPath(savedPath);
            }
        }
        // Having no owner or no word also gives an empty list, dropping all links.
        return new ArrayList<FlashCardLinkBlock>();
    }

    /**
     * Plays the sound with this index; the engine hands its data back through buildSound.
     */
    public int updateIndex(int soundIndex, int mode) {
        return engine.playSoundByIndex(soundIndex, mode);
    }

    public void setSpeexBuffer(byte[] data, int length) {
        engine.setSpeexBuffer(data, length);
    }

    public interface Listener {
        void onChanged();
    }

    /**
     * A reference from an article to another entry.
     */
    public static class EntryRef implements java.io.Serializable {
        public final int listId;
        public final int index;

        public EntryRef(int listId, int index) {
            this.listId = listId;
            this.index = index;
        }
    }

    /**
     * Lets a brand change the engine's header strings before they are shown.
     */
    public interface Localizer {
        String localize(int id, String value);
    }

    /**
     * Lists a brand gives special roles.
     */
    public static class Config {
        /**
         * The lists are kept as given, not copied.
         */
        private final List<Integer> topLevelListIds;
        private final List<Integer> thesaurusListIds;
        private final List<Integer> modeIds;
        private final List<Integer> hiddenIndexes;
        private final Dictionary searchDictionary;

        public Config(List<Integer> topLevelListIds, List<Integer> thesaurusListIds, List<Integer> modeIds,
                      List<Integer> hiddenIndexes, Dictionary searchDictionary) {
            this.topLevelListIds = topLevelListIds;
            this.thesaurusListIds = thesaurusListIds;
            this.modeIds = modeIds;
            this.hiddenIndexes = hiddenIndexes;
            this.searchDictionary = searchDictionary;
        }

        public List<Integer> getTopLevelListIds() {
            return topLevelListIds;
        }

        public List<Integer> getThesaurusListIds() {
            return thesaurusListIds;
        }

        public List<Integer> getModeIds() {
            return modeIds;
        }

        public List<Integer> getHiddenIndexes() {
            return hiddenIndexes;
        }

        public Dictionary getSearchDictionary() {
            return searchDictionary;
        }
    }
}
