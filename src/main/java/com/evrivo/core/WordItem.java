/*
 * A full word entry used in lists, searches and article views: it extends the base identity with
 * transcription, variants, part of speech, markup spans, audio, nine extra text fields,
 * translation links and many view flags. Most members are plain accessors. The logic lies in
 * markup kept as flat text/value pairs per type, extra fields read by fixed slot numbers, a lock
 * kept as a status string, and equality that adds transcription to the base comparison. copy()
 * makes a shallow clone that shares reference fields with the original. HeadwordItem marks
 * folder-like items, and the inner State reads the outer item's active flag and lock status.
 */
package com.evrivo.core;

import android.text.TextUtils;

import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.wrappers.engine.JNIEngine;
import com.evrivo.wrappers.engine.WordListHeader;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class WordItem extends BaseWordItem {
    /**
     * Fixed serial id; changing it makes WordItems serialized earlier unreadable.
     */
    private static final long serialVersionUID = 1L;
    private SearchResult entry;
    private int position;
    /**
     * Stays -1 until setRank is called.
     */
    private int rank = -1;
    private boolean selected;
    private String transcription;
    private LinkedList<Integer> pathIds;
    private String paths;
    private boolean editable;
    private boolean bookmarked;
    private boolean hidden;
    private boolean starred;
    private boolean exampled;
    private boolean marked;
    private String partOfSpeech;
    private String example;
    private String stem;
    private HashSet<String> variants;
    private HashSet<String> synonyms;
    private String wordForm;
    private String label;
    private boolean inDictionary;
    private boolean fullMatch;
    private boolean approximate;
    private String matchText;
    public boolean hasHistory;
    private boolean deleted;
    public boolean isRecent;
    public boolean isNew;
    private byte[] audio;
    private boolean reversed;
    /**
     * Nine slots indexed by field number; the getters below read slots 0, 1, 3, 5 and 6, and any
     * index outside 0 to 8 throws ArrayIndexOutOfBoundsException.
     */
    private String[] extraFields = new String[9];
    private int sortOrder;
    private int variantCount;
    private TranslateArgs translateArgs = new TranslateArgs();
    private int matchLength;
    private int dictionaryIndex;
    /**
     * For each markup type, a flat array of alternating text (even index) and Integer value (odd
     * index); null until addMarkup is first called.
     */
    private Map<Integer, Object[]> markup;
    private String subtitle;
    private String title;
    private boolean loaded;
    private boolean speakable = true;
    private boolean visible = true;
    /**
     * Null means no translation list, which getPageCount reports as one page.
     */
    private List<Dictionary.EntryRef> translations;
    private boolean translated;
    private boolean exact;
    /**
     * Only the string "locked" marks the item as locked; any other value, null included, counts as
     * unlocked.
     */
    private String lockStatus;
    private boolean highlight;
    private byte[] engineData;
    /**
     * Inner instance bound to this item, since it reads this item's active flag and writes its
     * lock status; a copy made by copy() gets its own fresh State.
     */
    private final State state = new State();
    private DisplayOptions displayOptions = new DisplayOptions();
    public boolean external;
    public boolean skipped;
    public boolean isPlaceholder;
    private String extras;
    private int sdcCode;
    private String sdcVersion;
    private int imageIndex = -1;
    private String styleDefinitions;
    private boolean crossReference;
    private boolean showHeader = true;
    private boolean translationOnly;
    private boolean showExamples = true;
    private int highlightIndex = -1;
    private boolean showMorphology = true;
    private boolean showLinks = true;
    private boolean remoteMode;
    private int scrollPosition = -1;
    private boolean showSoundButtons = true;
    private boolean showPictures = true;
    private boolean standalone;
    private boolean fullArticle;
    private boolean forExport;
    private boolean plainStyle;
    private boolean showTranslationHints = true;

    public WordItem() {
        // Stays -1 until setPosition is called.
        position = -1;
        selected = false;
        hidden = false;
        marked = false;
        transcription = null;

        // Bookmarking starts enabled only if the brand supports the product type; that type comes
        // from the active session when there is one, and is otherwise detected.
        bookmarked = BrandSpecs.getInstance()
                .isSupportedProduct(LaunchApplication.getInstance().isSessionActive() ?
                LaunchApplication.getInstance().getOrCreateSession().getProductType() : CoreController.ProductType.detect());

    }

    /**
     * Shallow copy: strings, arrays, lists, maps and translateArgs are shared with the source, so
     * changing markup, pathIds, variants, extraFields, audio or translateArgs through either item
     * affects both. Synonyms, lock status and the view flags keep their defaults in the copy.
     */
    private WordItem(WordItem item) {
        this.position = item.position;
        this.headword = item.headword;
        this.markup = item.markup;
        this.loaded = item.loaded;
        this.rank = item.rank;
        this.type = item.type;
        this.wordListType = item.wordListType;
        this.active = item.active;
        this.dictionaryId = item.dictionaryId;
        this.selected = item.selected;
        this.transcription = item.transcription;
        this.group = item.group;
        this.pathIds = item.pathIds;
        this.paths = item.paths;
        this.editable = item.editable;
        this.reversed = item.reversed;
        this.bookmarked = item.bookmarked;
        this.hidden = item.hidden;
        this.globalId = item.globalId;
        this.realListId = item.realListId;
        this.starred = item.starred;
        this.exampled = item.exampled;
        this.marked = item.marked;
        this.partOfSpeech = item.partOfSpeech;
        this.secondary = item.secondary;
        this.sortName = item.sortName;
        this.example = item.example;
        this.stem = item.stem;
        this.variants = item.variants;
        this.label = item.label;
        this.inDictionary = item.inDictionary;
        this.fullMatch = item.fullMatch;
        this.exact = item.exact;
        this.approximate = item.approximate;
        this.matchLength = item.matchLength;
        this.matchText = item.matchText;
        this.hasHistory = item.hasHistory;
        this.deleted = item.deleted;
        this.isRecent = item.isRecent;
        this.isNew = item.isNew;
        this.audio = item.audio;
        this.extraFields = item.extraFields;
        this.sortOrder = item.sortOrder;
        this.variantCount = item.variantCount;
        this.wordForm = item.wordForm;
        this.translateArgs = item.translateArgs;
        this.dictionaryIndex = item.dictionaryIndex;
        this.subtitle = item.subtitle;
        this.title = item.title;
        this.speakable = item.speakable;
        this.visible = item.visible;
        this.translations = item.translations;
        this.translated = item.translated;
        this.sdcCode = item.sdcCode;
        this.sdcVersion = item.sdcVersion;
        this.engineData = item.engineData;
    }

    public static boolean isValidItem(WordItem item) {
        // A type of -1 marks a separator, so both separators and null count as invalid.
        return item != null && item.getType() != -1;
    }

    public static <T> boolean isAccessor(T item) {
        // Generic so it accepts any value; true only for HeadwordItem instances, which isFolder
        // relies on.
        return item instanceof HeadwordItem;
    }

    public static boolean containsValidItem(Collection<WordItem> items) {
        // Returns at the first valid item; an empty collection yields false and a null one throws
        // NullPointerException.
        for (WordItem item : items) {
            if (isValidItem(item)) {
                return true;
            }
        }
        return false;
    }

    public static HeadwordItem newHeadwordItem(String headword) {
        return new HeadwordItem(headword);
    }

    public boolean isStarred() {
        return starred;
    }

    public boolean isExampled() {
        return exampled;
    }

    public String getPartOfSpeech() {
        return partOfSpeech;
    }

    public String getExample() {
        return example;
    }

    public boolean isMarked() {
        return marked;
    }

    public HashSet<String> getVariants() {
        return variants;
    }

    public HashSet<String> getSynonyms() {
        return synonyms;
    }

    public String getWordForm() {
        return wordForm;
    }

    public boolean isInDictionary() {
        return inDictionary;
    }

    public boolean isFullMatch() {
        return fullMatch;
    }

    public boolean isApproximate() {
        return approximate;
    }

    public int getMatchLength() {
        return matchLength;
    }

    public String getMatchText() {
        return matchText;
    }

    public boolean canSpeak() {
        // Needs both the item's own flag and brand-wide speech support.
        return speakable && BrandSpecs.getInstance().isSpeechEnabled();
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean hasVariantsOrTranscription() {
        // A non-null variants set counts here even when empty, unlike in hasVariants.
        return getVariants() != null || !TextUtils.isEmpty(getTranscription());
    }

    public boolean isDeleted() {
        return deleted;
    }

    public byte[] getAudio() {
        return audio;
    }

    public boolean isExact() {
        return exact;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public int getVariantCount() {
        return variantCount;
    }

    public TranslateArgs getTranslateArgs() {
        return translateArgs;
    }

    public int getDictionaryIndex() {
        return dictionaryIndex;
    }

    public boolean isLocked() {
        // Written as "locked".equals so that a null status reads as unlocked without a null check.
        return "locked".equals(lockStatus);
    }

    public boolean isTranslated() {
        return translated;
    }

    public String getTitle() {
        return title;
    }

    public WordItem setPathIds(LinkedList<Integer> pathIds) {
        this.pathIds = pathIds;
        return this;
    }

    @Override
    public BaseWordItem withHeadword(String headword) {
        // Routes through setHeadword, so the chained call returns this same item, typed as
        // BaseWordItem.
        return setHeadword(headword);
    }

    public String getMarkupText(int type, int index) {
        // The index-th text sits at slot index*2, so index 2 reads element 4. Throws
        // NullPointerException if no markup of that type was added, and ClassCastException if the
        // slot holds no String.
        return (String) markup.get(type)[index * 2];
    }

    public void setExtraField(int number, String value) {
        // Valid numbers are 0 to 8, matching the slot layout of extraFields.
        extraFields[number] = value;
    }

    public void setTranslateArgs(TranslateArgs args) {
        translateArgs = args;
    }

    @Override
    public void setGroup(DictionaryKey group) {
        this.group = group;
    }

    public void setEntry(SearchResult entry) {
        this.entry = entry;
    }

    @Override
    public void setWordListType(JNIEngine.eWordListType type) {
        wordListType = type;
    }

    public void setDictionaryIndex(Integer index) {
        // Maps null to -1 so that hasDictionaryIndex reports the index as absent.
        dictionaryIndex = (index == null) ? -1 : index;
    }

    public void addMarkup(HashMap<Integer, Object[]> markup) {
        // Created lazily as a TreeMap so types iterate in ascending order; putAll replaces the
        // array of a type already present rather than appending to it.
        if (this.markup == null) {
            this.markup = new TreeMap<Integer, Object[]>();
        }
        this.markup.putAll(markup);
    }

    public void setVariants(HashSet<String> variants) {
        this.variants = variants;
    }

    public void setTranslations(List<Dictionary.EntryRef> translations) {
        this.translations = translations;
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    public void setAudio(byte[] audio) {
        this.audio = audio;
    }

    public List<Dictionary.EntryRef> getTranslations() {
        return translations;
    }

    public boolean isSwipeable() {
        // Reads the flag from translateArgs, which copies made by copy() share.
        return getTranslateArgs().isFullSearch();
    }

    public synchronized void swapHeadwords() {
        // Swaps only when there is secondary text, so an item without one keeps its headword;
        // synchronized makes concurrent swaps run one at a time.
        if (!TextUtils.isEmpty(getSecondary())) {
            String tmp = headword;
            headword = secondary;
            secondary = tmp;
        }
    }

    public int getMarkupValue(int type, int index) {
        // The value paired with the index-th text sits at slot index*2+1, so index 2 reads element
        // 5, unboxed from Integer.
        return (Integer) markup.get(type)[index * 2 + 1];
    }

    public WordItem withLoaded(boolean loaded) {
        this.loaded = loaded;
        return this;
    }

    @Override
    public BaseWordItem withDictionaryId(int dictionaryId) {
        // Delegates to withDictId so the same item is returned for chaining.
        return withDictId(dictionaryId);
    }

    @Override
    public String getHeadword() {
        return headword;
    }

    @Override
    public void setSecondary(String secondary) {
        this.secondary = secondary;
    }

    public void setSynonyms(HashSet<String> synonyms) {
        this.synonyms = synonyms;
    }

    @Override
    public void setRealListId(int realListId) {
        this.realListId = realListId;
    }

    @Override
    public void setSortName(String sortName) {
        this.sortName = sortName;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public int getDictionaryId() {
        return dictionaryId;
    }

    @Override
    public void setGlobalId(int globalId) {
        this.globalId = globalId;
    }

    public void setStem(String stem) {
        this.stem = stem;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public WordItem withTranscription(String transcription) {
        this.transcription = transcription;
        return this;
    }

    public WordItem withBookmarked(boolean isBookmarked) {
        bookmarked = isBookmarked;
        return this;
    }

    @Override
    public DictionaryKey getGroup() {
        return group;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    @Override
    public int getRealListId() {
        return realListId;
    }

    public WordItem setHeadword(String headword) {
        this.headword = headword;
        return this;
    }

    public WordItem withHidden(boolean hidden) {
        this.hidden = hidden;
        return this;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public int getGlobalId() {
        return globalId;
    }

    public WordItem withPaths(String paths) {
        this.paths = paths;
        return this;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public int getMarkupCount(int type) {
        int count = 0;
        if (markup != null) {
            Object input[] = markup.get(type);
            // Each span takes two slots, so an array of length 6 gives 3; missing markup or an
            // absent type gives 0.
            count = (input != null) ? (input.length / 2) : 0;
        }
        return count;
    }

    public WordItem withMatchLength(int matchLen) {
        matchLength = matchLen;
        return this;
    }

    @Override
    public String getSecondary() {
        return secondary;
    }

    public void setPartOfSpeech(String partOfSpeech) {
        this.partOfSpeech = partOfSpeech;
    }

    public void setExampled(boolean exampled) {
        this.exampled = exampled;
    }

    public WordItem withDictId(int dictId) {
        this.dictionaryId = dictId;
        return this;
    }

    @Override
    public String getSortName() {
        return sortName;
    }

    public void setExample(String example) {
        this.example = example;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    @Override
    public JNIEngine.eWordListType getWordListType() {
        return wordListType;
    }

    public String getExtraField(int fieldId) {
        return extraFields[fieldId];
    }

    public void setWordForm(String wordForm) {
        this.wordForm = wordForm;
    }

    public void setInDictionary(boolean inDictionary) {
        this.inDictionary = inDictionary;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setFullMatch(boolean fullMatch) {
        this.fullMatch = fullMatch;
    }

    public boolean isAvailable() {
        // Decided by the brand rules for this item, not by lockStatus alone.
        return BrandSpecs.getInstance().isNotLocked(this);
    }

    public String getStem() {
        return stem;
    }

    public void setVariantCount(int variantCount) {
        this.variantCount = variantCount;
    }

    public void setMatchText(String matchText) {
        this.matchText = matchText;
    }

    public void setApproximate(boolean approximate) {
        this.approximate = approximate;
    }

    public void setLockStatus(String status) {
        lockStatus = status;
    }

    public void setSpeakable(boolean speakable) {
        this.speakable = speakable;
    }

    public boolean hasEntry() {
        return entry != null;
    }

    public SearchResult getEntry() {
        return entry;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getTranscription() {
        return transcription;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public int getRank() {
        return rank;
    }

    public void setExact(boolean exact) {
        this.exact = exact;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setTranslated(boolean translated) {
        this.translated = translated;
    }

    public int getPosition() {
        return position;
    }

    public void setFullSearchFlag(boolean flag) {
        // Writes into the TranslateArgs instance, which copies made by copy() share, so the flag
        // changes for them too.
        getTranslateArgs().setFullSearch(flag);
    }

    public boolean isSelected() {
        return selected;
    }

    public WordItem copy() {
        return new WordItem(this);
    }

    @Override
    public String toString() {
        // Starts with Object's class-and-hash text, because BaseWordItem does not override
        // toString.
        StringBuilder sb = new StringBuilder(super.toString());
        // Path ids print as a bracketed list, or as the word null when absent.
        sb.append(" word:").append(getHeadword())
                .append(" partSpeech:").append(getPartOfSpeech())
                .append(" secondary:").append(getSecondary())
                .append(" [").append(getDictionaryId())
                .append("::").append(getPathIds() == null ? "null" : Arrays.toString(getPathIds().toArray()))
                .append(":").append(getType()).append("]")
                .append(" globalId:").append(getGlobalId())
                .append(" realListId:").append(getRealListId())
                .append(" paths:").append(getPaths());
        return sb.toString();
    }

    public boolean hasPathIds() {
        return pathIds != null && !pathIds.isEmpty();
    }

    public LinkedList<Integer> getPathIds() {
        return pathIds;
    }

    public String getPaths() {
        return paths;
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isBookmarked() {
        return bookmarked;
    }

    public boolean isHidden() {
        return hidden;
    }

    @Override
    public boolean equals(Object other) {
        boolean result;
        if (this == other) {
            result = true;
        } else if (other == null) {
            result = false;
        } else if (!(other instanceof WordItem)) {
            result = false;
        } else {
            WordItem wordItem = (WordItem) other;
            // Base equality comes first; transcription is the extra condition, with null matching
            // only null.
            result = super.equals(other);
            if (result) {
                if (transcription == null) {
                    if (wordItem.transcription != null) {
                        result = false;
                    }
                } else if (!transcription.equals(wordItem.transcription)) {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Leaves out position and rank, which equals ignores, so equal items hash alike.
     */
    @Override
    public int hashCode() {
        int result = 1;
        // The group contributes through its toString() hash, not through group.hashCode().
        result = 31 * result + ((headword == null) ? 0 : headword.hashCode());
        result = 31 * result + globalId;
        return 31 * result + ((group == null) ? 0 : group.toString().hashCode());
    }

    public static boolean isValid(WordItem item) {
        return isValidItem(item);
    }

    public boolean hasDictionaryIndex() {
        // Index 0 counts as present; only negatives, including the -1 stored for null, mean
        // absent.
        return dictionaryIndex >= 0;
    }

    public boolean hasVariant() {
        return !TextUtils.isEmpty(getSecondary());
    }

    public boolean hasVariants() {
        // An empty set counts as no variants here, unlike in hasVariantsOrTranscription.
        return variants != null && !variants.isEmpty();
    }

    public String getLabel() {
        return label;
    }

    public WordItem withLabel(String label) {
        this.label = label;
        return this;
    }

    public String getLockStatus() {
        return lockStatus;
    }

    public boolean isReversed() {
        return reversed;
    }

    public int getLanguageId() {
        // 0 when there is no group; otherwise the id of the group's first language.
        return group == null ? 0 : group.getFirst().getId();
    }

    public boolean hasPaths() {
        return !TextUtils.isEmpty(paths);
    }

    public boolean hasParentPath() {
        // Same test as hasPathIds.
        return pathIds != null && !pathIds.isEmpty();
    }

    public boolean hasTranslateArgs() {
        // Reports only the favourites flag of translateArgs, which starts non-null.
        return translateArgs.isFromFavourites();
    }

    public boolean hasWordForm() {
        return !TextUtils.isEmpty(wordForm);
    }

    public boolean hasSecondTranslation() {
        // Slot 3 holds the second translation; null or empty means there is none.
        return !TextUtils.isEmpty(getExtraField(3));
    }

    public String getLeftContext() {
        return getExtraField(0);
    }

    public String getRightContext() {
        return getExtraField(1);
    }

    public boolean isSearchResult() {
        return entry != null;
    }

    public boolean isReference() {
        // A reference needs an entry with at least one item; getLinkedItem then returns the first
        // one.
        return entry != null && entry.items != null && entry.items.length > 0;
    }

    public SearchResult getLinkedEntry() {
        return entry;
    }

    public WordItem getLinkedItem() {
        // Assumes an entry with at least one item; call getReference when that is not known.
        return entry.items[0];
    }

    public WordItem getReference() {
        return isReference() ? getLinkedItem() : null;
    }

    public boolean hasHighlight() {
        return highlight;
    }

    public void setHighlight(boolean highlight) {
        this.highlight = highlight;
    }

    public boolean isPlayable() {
        return canSpeak() && audio != null;
    }

    public boolean isFolder() {
        return isAccessor(this);
    }

    public boolean isSeparator() {
        // The same -1 type that isValidItem rejects.
        return getType() == -1;
    }

    public boolean isDisabled() {
        return !isVisible();
    }

    public boolean isFree() {
        return !isLocked();
    }

    public int getStatus() {
        // 1 when starred, else 0.
        return starred ? 1 : 0;
    }

    public byte[] getEngineData() {
        return engineData;
    }

    public void setEngineData(byte[] engineData) {
        this.engineData = engineData;
    }

    public State getState() {
        return state;
    }

    /**
     * Options of the article view that shows this item.
     */
    public static class DisplayOptions implements java.io.Serializable {
        public boolean enabled = true;
        public boolean highlight = true;
        public boolean autoScroll = true;
        public boolean interactive = true;
        public boolean soundEnabled = true;

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void setHighlight(boolean highlight) {
            this.highlight = highlight;
        }

        public void setAutoScroll(boolean autoScroll) {
            this.autoScroll = autoScroll;
        }

        public void setInteractive(boolean interactive) {
            this.interactive = interactive;
        }

        public void setSoundEnabled(boolean soundEnabled) {
            this.soundEnabled = soundEnabled;
        }
    }

    public DisplayOptions getDisplayOptions() {
        return displayOptions;
    }

    public boolean isRenderingEnabled() {
        return displayOptions.enabled;
    }

    /**
     * Whether the item may be shown and whether it is locked.
     */
    public class State implements java.io.Serializable {
        private boolean available = true;

        public boolean isActive() {
            // Combines the outer item's active flag with this state's availability; both must be
            // true.
            return active && available;
        }

        public void setAvailable(boolean available) {
            this.available = available;
        }

        public void setLocked(boolean locked) {
            // Stores the lock as the outer item's status string, the same one isLocked reads.
            setLockStatus(locked ? "locked" : null);
        }

        public boolean isComplete() {
            return isFullMatch();
        }

        public boolean isValid() {
            // Validity of the enclosing item under the -1 type rule.
            return isValidItem(WordItem.this);
        }
    }

    public String getAnnotation() {
        return getExtraField(5);
    }

    public String getSuperscript() {
        return getExtraField(6);
    }

    public int getPageCount() {
        // With no translation list the item still counts as one page; an empty list gives 0.
        return translations == null ? 1 : translations.size();
    }

    public List<Dictionary.EntryRef> getFlashCardItems() {
        return translations;
    }

    public boolean shouldClearRunningHeads() {
        return !translateArgs.isShowRunningHeads();
    }

    public boolean isPhoneticOnly() {
        // True when there is a transcription but no headword text.
        return TextUtils.isEmpty(headword) && !TextUtils.isEmpty(transcription);
    }

    public String getExtras() {
        return extras;
    }

    public String getSdcVersion() {
        return sdcVersion;
    }

    public int getSdcCode() {
        return sdcCode;
    }

    public void setSource(int sdcCode, String sdcVersion, byte[] engineData) {
        // Sets the code, version and engine data together in one call.
        this.sdcCode = sdcCode;
        this.sdcVersion = sdcVersion;
        this.engineData = engineData;
    }

    public boolean isPinyinItem() {
        // Compares the group's first language with Language.Chinese by reference; false when there
        // is no group.
        return group != null && group.getFirst() == Language.Chinese;
    }

    public int getImageIndex() {
        return imageIndex;
    }

    public String getStyleDefinitions() {
        return styleDefinitions;
    }

    public void setListInfo(WordListHeader listInfo) {
        // Takes only the list type from the header.
        setWordListType(listInfo.getListType());
    }

    public boolean isExternal() {
        return external;
    }

    public void setCrossReference(boolean crossReference) {
        this.crossReference = crossReference;
    }

    public void setShowHeader(boolean show) {
        showHeader = show;
    }

    public void setTranslationOnly(boolean translationOnly) {
        this.translationOnly = translationOnly;
    }

    public void setShowExamples(boolean show) {
        showExamples = show;
    }

    public void setHighlightIndex(int index) {
        highlightIndex = index;
    }

    public void setShowMorphology(boolean show) {
        showMorphology = show;
    }

    public void setShowLinks(boolean show) {
        showLinks = show;
    }

    public void setRemoteMode(boolean remote) {
        remoteMode = remote;
    }

    public void setScrollPosition(int position) {
        scrollPosition = position;
    }

    public void setShowSoundButtons(boolean show) {
        showSoundButtons = show;
    }

    public void setShowPictures(boolean show) {
        showPictures = show;
    }

    public void setStandalone(boolean standalone) {
        this.standalone = standalone;
    }

    public void setFullArticle(boolean full) {
        fullArticle = full;
    }

    public void setShowImages(boolean show) {
        // Writes the same field as setShowPictures.
        showPictures = show;
    }

    public void setForExport(boolean forExport) {
        this.forExport = forExport;
    }

    public void setShowSounds(boolean show) {
        // Writes the same field as setShowSoundButtons.
        showSoundButtons = show;
    }

    public void setPlainStyle(boolean plain) {
        plainStyle = plain;
    }

    public void setShowTranslationHints(boolean show) {
        showTranslationHints = show;
    }

    public static class HeadwordItem extends WordItem {

        /**
         * Package-private; code outside the package creates these through
         * WordItem.newHeadwordItem.
         */
        HeadwordItem(String headword) {
            setHeadword(headword);
        }

        @Override
        public BaseWordItem withHeadword(String headword) {
            // Calls setHeadword directly and returns the same item.
            return super.setHeadword(headword);
        }

        @Override
        public BaseWordItem withDictionaryId(int dictionaryId) {
            return super.withDictId(dictionaryId);
        }
    }

    public interface WordItemTransform {

        WordItem transform(WordItem input);
    }
}
