/*
 * Sorts every word list of the primary engine by type and opens five Dictionary wrappers over the
 * engines it is given. The constructor walks the lists once. It fills listsByType, a catalog-value
 * map and two direction maps, and caches the headwords of info lists, and the getters then answer
 * from these tables. Search state, the registry, image sources and games are attached later
 * through setters and loadGames. release closes everything the set holds.
 */
package com.evrivo.core;

import android.content.Context;
import android.text.TextUtils;

import com.torvibex.container.catalog.Component;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.engine.WordQuiz;
import com.torvibex.container.games.GameHelper;
import com.torvibex.container.evrivo_games.GameValidator;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.search.SearchManager;
import com.evrivo.wrappers.engine.JNIEngine;
import com.evrivo.wrappers.engine.WordListHeader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Groups the engine's word lists by type and holds the dictionaries opened on them.
 */
public class DictionarySet {
    /**
     * Engines for the main, second, translation and search dictionaries. The flashcard engine is
     * not kept as a field; only flashcardDictionary holds it.
     */
    private JNIEngine primaryEngine;
    private JNIEngine secondEngine;
    private JNIEngine translationEngine;
    private JNIEngine searchEngine;
    private DictionaryRegistry dictionaryProvider;
    private SearchManager state;
    private LookupManager settings;
    private Dictionary firstDictionary;
    private Dictionary secondDictionary;
    private Dictionary translationDictionary;
    private Dictionary searchDictionary;
    private Dictionary flashcardDictionary;
    /**
     * Filled once in the constructor with one list per type, so the getters below never return
     * null for the twelve registered types. Any other type gives null.
     */
    private HashMap<JNIEngine.eWordListType, List<Integer>> listsByType;
    /**
     * Maps the direction string of each non-excluded DICTIONARY list to its list id. A later list
     * with the same direction replaces the earlier one.
     */
    private HashMap<String, Integer> directionListIds;
    private HashMap<String, Integer> fullSearchDirections; // Same as directionListIds but with FullSearch prop lists
    private HashMap<Integer, String> headwords = new HashMap<Integer, String>(); // word index -> headword
    private HashMap<Integer, LinkedList<Integer>> catalogLists = new HashMap<Integer, LinkedList<Integer>>(); // Catalog value -> ListIDs
    /**
     * Owned by this set: each source is closed when the map is replaced through setImageSources
     * and on release.
     */
    private Map<String, DictionaryImageSource> imageSources = new HashMap<String, DictionaryImageSource>();
    /**
     * Quizzes built by loadGames; they are closed and cleared before each reload and on release.
     */
    private HashSet<WordQuiz> games = new HashSet<WordQuiz>();

    public DictionarySet(Context context, JNIEngine mEngine, JNIEngine secEngine,
                         JNIEngine traEngine, JNIEngine sEngine, JNIEngine fcEngine,
                         LookupManager settings) {
        this.primaryEngine = mEngine;
        this.settings = settings;
        this.secondEngine = secEngine;
        this.translationEngine = traEngine;
        this.searchEngine = sEngine;
        // The loops over this array skip null entries, so any absent engine is passed over there.
        JNIEngine[] engines = new JNIEngine[] { mEngine, secEngine, traEngine, sEngine, fcEngine };
        listsByType = new HashMap<JNIEngine.eWordListType, List<Integer>>();
        // The list count and the headers read below come from the primary engine only.
        int numberOfLists = mEngine.getNumberOfLists();
        List<Integer> dictionaryLists = new ArrayList<Integer>(3);
        List<Integer> dictionaryForSearchLists = new ArrayList<Integer>(3);
        List<Integer> catalogLists = new ArrayList<Integer>();
        List<Integer> infoLists = new ArrayList<Integer>(5);
        List<Integer> fullTextSearchLists = new ArrayList<Integer>(5);
        List<Integer> fullTextAuxiliaryLists = new ArrayList<Integer>(5);
        List<Integer> morphologyLists = new ArrayList<Integer>(1);
        List<Integer> hideInfoLists = new LinkedList<Integer>();
        List<Integer> flashCardsFrontLists = new LinkedList<Integer>();
        List<Integer> flashCardsBackLists = new LinkedList<Integer>();
        List<Integer> popupArticlesLists = new LinkedList<Integer>();
        List<Integer> interactiveInfoLists = new LinkedList<Integer>();

        // Set by the first DICTIONARY list, or in demo mode by the first IN_APP list, whichever
        // comes first. After that, only lists of that same type go into dictionaryLists.
        JNIEngine.eWordListType dictionaryType = null;

        boolean isDictionaryExists = false;

        // The flag decides below whether CATALOG lists are also filed by catalog value. For
        // example, list types [CATALOG, DICTIONARY] set it at index 1 and stop the walk there.
        for (int listIndex = 0; listIndex < numberOfLists; listIndex++) {
            //  First of all check if we have 'main' dictionary (only the first available engine is asked)
            for (JNIEngine e : engines) {
                if (e != null) {
                    if (e.getWordListHeader(listIndex).getListType().equals(JNIEngine.eWordListType.DICTIONARY)) {
                        isDictionaryExists = true;
                    }
                    break;
                }
            }
            if (isDictionaryExists) {
                break;
            }
        }


        for (int listIndex = 0; listIndex < numberOfLists; listIndex++) {
            // All engines move to each list in turn and are reset to list 0 after the walk, so
            // they leave the constructor on the same list.
            for (JNIEngine e : engines) {
                if (e != null) {
                    e.setCurrentWordlist(listIndex);
                }
            }
            WordListHeader wordListHeader = mEngine.getWordListHeader(listIndex);
            JNIEngine.eWordListType wordListType = wordListHeader.getListType();
            switch (wordListType) {
                case DICTIONARY_FOR_SEARCH:
                    dictionaryForSearchLists.add(listIndex);
                    break;
                case DICTIONARY:
                    if (dictionaryType == null) {
                        dictionaryType = wordListType;
                    }
                    // Example in demo mode: types [IN_APP, DICTIONARY, IN_APP] give
                    // dictionaryLists [0, 2], and the DICTIONARY list at index 1 is dropped.
                    if (dictionaryType == wordListType) {
                        dictionaryLists.add(listIndex);

                        // This is the field this.catalogLists, keyed by the header's default
                        // value. The local catalogLists list of CATALOG ids is a different object;
                        // here the list id is filed under its header value.
                        LinkedList<Integer> lists = this.catalogLists.get(wordListHeader.getDefaultHeaderInt());
                        if (lists == null) {
                            lists = new LinkedList<Integer>();
                            this.catalogLists.put(wordListHeader.getDefaultHeaderInt(), lists);
                        }
                        lists.add(listIndex);
                    }
                    break;
                case CATALOG:
                    // With the brand's ADDITIONAL_INFO info kind, catalog lists count as info
                    // lists and never reach the CATALOG group or the catalog-value map.
                    if (BrandSpecs.InfoKind.ADDITIONAL_INFO.equals(BrandSpecs.getInstance().getInfoKind())){
                        infoLists.add(listIndex);
                    } else {
                        catalogLists.add(listIndex);
                        // Catalog lists are filed by catalog value only when the file has no
                        // DICTIONARY list, so in a mixed file getListsForCatalog returns only
                        // dictionary lists.
                        if (!isDictionaryExists) {
                            LinkedList<Integer> lists = this.catalogLists.get(wordListHeader.getDefaultHeaderInt());
                            if (lists == null) {
                                lists = new LinkedList<Integer>();
                                this.catalogLists.put(wordListHeader.getDefaultHeaderInt(), lists);
                            }
                            lists.add(listIndex);
                        }
                    }
                    break;
                case ADDITIONAL_INFO:
                    infoLists.add(listIndex);
                    break;
                case FULL_SEARCH_TEXT:
                    fullTextSearchLists.add(listIndex);
                    break;
                case FULL_TEXT_AUXILIARY:
                    fullTextAuxiliaryLists.add(listIndex);
                    break;
                case MORPHOLOGY_ARTICLES:
                    morphologyLists.add(listIndex);
                    break;
                case IN_APP:
                    // Outside demo mode, IN_APP lists join no group at all.
                    if (LaunchApplication.isDemoMode()) {
                        if (dictionaryType == null) {
                            dictionaryType = wordListType;
                        }
                        if (dictionaryType == wordListType) {
                            dictionaryLists.add(listIndex);

                            LinkedList<Integer> lists = this.catalogLists.get(wordListHeader.getDefaultHeaderInt());
                            if (lists == null) {
                                lists = new LinkedList<Integer>();
                                this.catalogLists.put(wordListHeader.getDefaultHeaderInt(), lists);
                            }
                            lists.add(listIndex);
                        }
                    }
                    break;
                case FLASH_CARDS_FRONT:
                    flashCardsFrontLists.add(listIndex);
                    break;
                case ARTICLES_HIDE_INFO:
                    hideInfoLists.add(listIndex);
                    break;
                case FLASH_CARDS_BACK:
                    flashCardsBackLists.add(listIndex);
                    break;
                case POPUP_ARTICLES:
                    popupArticlesLists.add(listIndex);
                    break;
                case INTERACTIVE_INFO:
                    interactiveInfoLists.add(listIndex);
                    break;
            }
        }
        for (JNIEngine e : engines) {
            if (e != null) {
                e.setCurrentWordlist(0);
            }
        }
        // Every group is stored even when empty. IN_APP lists that were taken are stored under
        // DICTIONARY.
        listsByType.put(JNIEngine.eWordListType.DICTIONARY, dictionaryLists);
        listsByType.put(JNIEngine.eWordListType.DICTIONARY_FOR_SEARCH, dictionaryForSearchLists);
        listsByType.put(JNIEngine.eWordListType.CATALOG, catalogLists);
        listsByType.put(JNIEngine.eWordListType.ADDITIONAL_INFO, infoLists);
        listsByType.put(JNIEngine.eWordListType.FULL_SEARCH_TEXT, fullTextSearchLists);
        listsByType.put(JNIEngine.eWordListType.FULL_TEXT_AUXILIARY, fullTextAuxiliaryLists);
        listsByType.put(JNIEngine.eWordListType.MORPHOLOGY_ARTICLES, morphologyLists);
        listsByType.put(JNIEngine.eWordListType.ARTICLES_HIDE_INFO, hideInfoLists);
        listsByType.put(JNIEngine.eWordListType.FLASH_CARDS_FRONT, flashCardsFrontLists);
        listsByType.put(JNIEngine.eWordListType.FLASH_CARDS_BACK, flashCardsBackLists);
        listsByType.put(JNIEngine.eWordListType.POPUP_ARTICLES, popupArticlesLists);
        listsByType.put(JNIEngine.eWordListType.INTERACTIVE_INFO, interactiveInfoLists);

        directionListIds = new HashMap<String, Integer>();
        fullSearchDirections = new HashMap<String, Integer>();
        // The slots come from settings when settings is present, otherwise null; the four
        // dictionaries below follow the same rule.
        firstDictionary = new Dictionary(context, mEngine, settings != null ? settings.getSlots() :
                null, this, "first");
        // selectList moves firstDictionary onto each list to read its direction. After these loops
        // it stands on the last list selected, not on list 0.
        for (Integer firstLanguageId : dictionaryLists) {
            if (!firstDictionary.isListExcluded(firstLanguageId)) {
                firstDictionary.selectList(firstLanguageId);
                directionListIds.put(firstDictionary.getDirection().toString(), firstLanguageId);
            }
        }
        // Full-text-search lists get the same treatment in their own map, which findListId checks
        // second.
        for (Integer firstLanguageId : fullTextSearchLists) {
            if (!firstDictionary.isListExcluded(firstLanguageId)) {
                firstDictionary.selectList(firstLanguageId);
                fullSearchDirections.put(firstDictionary.getDirection().toString(), firstLanguageId);
            }
        }
        // Info lists are not filtered by exclusion. Word indexes restart at 0 in each list, so a
        // later info list overwrites earlier entries: lists of 3 and 2 words keep words 0-1 of the
        // second list and word 2 of the first.
        for (Integer firstLanguageId : infoLists) {
            firstDictionary.selectList(firstLanguageId);
            for (int wordIndex = 0; wordIndex < firstDictionary.getWordCount(); wordIndex++) {
                headwords.put(wordIndex, firstDictionary.getWord(wordIndex));
            }
        }

        flashcardDictionary = new Dictionary(context, fcEngine, settings != null ? settings.getSlots() : null, this, "flashcard");
        secondDictionary = new Dictionary(context, secEngine, settings != null ? settings.getSlots() : null, this, "second");
        translationDictionary = new Dictionary(context, traEngine, settings != null ? settings.getSlots() : null, this, "translation");
        searchDictionary = new Dictionary(context, sEngine, settings != null ? settings.getSlots() : null, this, "search");
    }

    public List<Integer> getPopupArticleLists() {
        return listsByType.get(JNIEngine.eWordListType.POPUP_ARTICLES);
    }

    private void releaseGames() {
        // Each quiz is closed before the set is cleared, so none stays open once dropped.
        for (WordQuiz wq : games) {
            wq.close();
        }
        games.clear();
    }

    private void releaseImageSources() {
        // Closes each source but leaves the map itself in place; null entries are skipped.
        if (imageSources != null) {
            for (String id : imageSources.keySet()) {
                DictionaryImageSource imageSource = imageSources.get(id);
                if (imageSource != null) {
                    imageSource.close();
                }
            }
        }
    }

    public Dictionary findDictionary(String productId) {
        // Returns null until setDictionaryProvider has been called.
        return dictionaryProvider == null ? null : dictionaryProvider.getDictionary(productId);
    }

    public Integer findListId(DictionaryKey key) {
        Integer listId;
        // Looks up the key's compact form (its toString), first among DICTIONARY directions and
        // then among full-text-search directions. The result is null when neither map holds it.
        if (directionListIds.containsKey(key.toString())) {
            listId = directionListIds.get(key.toString());
        } else {
            listId = fullSearchDirections.get(key.toString());
        }
        return listId;
    }

    /**
     * Returns the live set, so the caller's changes affect what release and loadGames close.
     */
    public HashSet<WordQuiz> getGames() {
        return games;
    }

    public List<Integer> getListsForCatalog(int catalogValue) {
        // Returns the stored list itself for a known value, or an immutable empty list for an
        // unknown one.
        return catalogLists.containsKey(catalogValue) ? catalogLists.get(catalogValue) : Collections.<Integer>emptyList();
    }

    public List<Integer> getLists(JNIEngine.eWordListType type) {
        // Returns the stored list itself, so changes made by the caller alter this set's grouping.
        return listsByType.get(type);
    }

    /**
     * Loads games from dictionaries list.
     */
    public void loadGames(Context context) {
        // Old quizzes are closed first, so a reload does not keep them alongside the new ones.
        releaseGames();
        List<String> dictionariesWords = GameHelper.getDictionaryWords(LaunchApplication.getCurrentProduct(), firstDictionary);
        for (String com : dictionariesWords) {
            Component component = Product2.findGame(LaunchApplication.getCurrentProduct(), com);
            // A quiz is made for each word of the first dictionary that names a game component of
            // the current product and that the validator accepts for that product.
            if (component != null) {
                if (GameValidator.isGameAvailable(LaunchApplication.getCurrentProduct(), component)) {
                    games.add(new WordQuiz(com, context, false));
                }
            }
        }
    }

    public void setDictionaryProvider(DictionaryRegistry dictionaryProvider) {
        this.dictionaryProvider = dictionaryProvider;
    }

    /**
     * Sets the controller as core listener of all engines except the flashcard one.
     */
    public void applyQuery(CoreController coreController) {
        primaryEngine.setCoreListener(coreController);
        secondEngine.setCoreListener(coreController);
        searchEngine.setCoreListener(coreController);
        translationEngine.setCoreListener(coreController);
    }

    public void setState(SearchManager state) {
        this.state = state;
        // The same SearchManager is given to all five dictionaries.
        firstDictionary.setSearchManager(state);
        secondDictionary.setSearchManager(state);
        translationDictionary.setSearchManager(state);
        searchDictionary.setSearchManager(state);
        flashcardDictionary.setSearchManager(state);
    }

    public void setImageSources(Map<String, DictionaryImageSource> imageSources) {
        // The sources held so far are closed before the new map is taken, so the set owns only the
        // latest map.
        releaseImageSources();
        this.imageSources = imageSources;
    }

    /**
     * Finds the DICTIONARY list whose first language has the given code.
     * @param dir Language code.
     * @return Id of the list or -1 if there is no such list.
     */
    public Integer findDirectionListId(String dir) {
        for (String key : directionListIds.keySet()) {
            // Each direction string is parsed back into a DictionaryKey and compared by its first
            // language's shortCode. When several keys match, HashMap iteration order decides which
            // id is returned.
            DictionaryKey dk = new DictionaryKey(key);
            if (TextUtils.equals(dk.getFirst().shortCode, dir)) {
                return directionListIds.get(key);
            }
        }
        return -1;
    }

    public Map<String, DictionaryImageSource> getImageSources() {
        return imageSources;
    }

    public boolean hasDictionaryOrCatalog(int listId) {
        return getDictionaryLists().contains(listId) || getCatalogLists().contains(listId);
    }

    public SearchManager getState() {
        return state;
    }

    /**
     * Finds the DICTIONARY list whose first language has the given id.
     *
     * @param dictionaryId ID.
     * @return Id of the list or -1 if there is no such list.
     */
    public Integer findListIdByDictionary(int dictionaryId) {
        for (String dirKey : directionListIds.keySet()) {
            // Same walk as findDirectionListId, but it matches the first language's numeric id.
            if (new DictionaryKey(dirKey).getFirst().getId() == dictionaryId) {
                return directionListIds.get(dirKey);
            }
        }
        return -1;
    }

    public Dictionary getFlashcardDictionary() {
        return flashcardDictionary;
    }

    public Dictionary getSecondDictionary() {
        return secondDictionary;
    }

    public Dictionary getTranslationDictionary() {
        return translationDictionary;
    }

    public Dictionary getSearchDictionary() {
        return searchDictionary;
    }

    public JNIEngine getPrimaryEngine() {
        return primaryEngine;
    }

    public boolean hasDictionaryLists() {
        return !getDictionaryLists().isEmpty();
    }

    public List<Integer> getDictionaryLists() {
        return listsByType.get(JNIEngine.eWordListType.DICTIONARY);
    }

    public List<Integer> getCatalogLists() {
        return listsByType.get(JNIEngine.eWordListType.CATALOG);
    }

    public List<Integer> getAdditionalInfoLists() {
        return listsByType.get(JNIEngine.eWordListType.ADDITIONAL_INFO);
    }

    public List<Integer> getFullSearchLists() {
        return listsByType.get(JNIEngine.eWordListType.FULL_SEARCH_TEXT);
    }

    public List<Integer> getFullTextAuxiliaryLists() {
        return listsByType.get(JNIEngine.eWordListType.FULL_TEXT_AUXILIARY);
    }

    public boolean hasMorphologyArticles() {
        return !getMorphologyLists().isEmpty();
    }

    public List<Integer> getMorphologyLists() {
        return listsByType.get(JNIEngine.eWordListType.MORPHOLOGY_ARTICLES);
    }

    public List<Integer> getArticlesHideInfoLists() {
        return listsByType.get(JNIEngine.eWordListType.ARTICLES_HIDE_INFO);
    }

    public boolean hasFlashCards() {
        // Both front and back lists are required; front lists alone give false.
        return !getFlashCardsFrontLists().isEmpty() && !getFlashCardsBackLists().isEmpty();
    }

    public List<Integer> getFlashCardsFrontLists() {
        return listsByType.get(JNIEngine.eWordListType.FLASH_CARDS_FRONT);
    }

    public List<Integer> getFlashCardsBackLists() {
        return listsByType.get(JNIEngine.eWordListType.FLASH_CARDS_BACK);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName())
                .append("\n")
                .append("Lists:")
                .append("\n");
        // Empty groups are skipped, and groups and directions come out in HashMap order.
        for (JNIEngine.eWordListType wordListType : listsByType.keySet()) {
            if (listsByType.get(wordListType).isEmpty()) {
                continue;
            }
            sb.append(wordListType)
                    .append("\n");
            for (Integer wordListIndex : listsByType.get(wordListType)) {
                sb.append("\t# ")
                        .append(wordListIndex)
                        .append("\n");
            }
        }
        sb.append("\n")
                .append("Directions of DICTIONARY lists:")
                .append("\n");
        for (String direction : directionListIds.keySet()) {
            sb.append("\tList #")
                    .append(directionListIds.get(direction))
                    .append(" ")
                    .append(direction)
                    .append("\n");
        }
        return sb.toString();
    }

    /**
     * @return First DICTIONARY list id, else first CATALOG list id, else 0
     */
    public int getFirstListId() {
        int result = 0;
        if (!getDictionaryLists().isEmpty()) {
            result = getDictionaryLists().get(0);
        } else if (!getCatalogLists().isEmpty()) {
            result = getCatalogLists().get(0);
        }
        return result;
    }

    /**
     * @return Second DICTIONARY list id, else second CATALOG list id, else 0
     */
    public int getSecondListId() {
        int result = 0;
        // Example: DICTIONARY [3] with CATALOG [5, 8] gives 8, since one dictionary list is not
        // enough for a second id.
        if (getDictionaryLists().size() > 1) {
            result = getDictionaryLists().get(1);
        } else if (getCatalogLists().size() > 1) {
            result = getCatalogLists().get(1);
        }

        return result;
    }

    public Dictionary getDefaultDictionary() {
        // Uses the brand's preferred list type and falls back to DICTIONARY when that group is
        // empty. selectList returns the dictionary it moved, so the result is firstDictionary on
        // the group's first list.
        List<Integer> wordLists = listsByType.get(BrandSpecs.getInstance().getWordListType());
        if (wordLists.isEmpty()) {
            wordLists = listsByType.get(JNIEngine.eWordListType.DICTIONARY);
        }
        return wordLists.isEmpty() ? null : getFirstDictionary().selectList(wordLists.get(0));
    }

    /**
     * The dictionary on the first DICTIONARY list whose source language has the given id, or null.
     */
    public Dictionary getDictionary(int languageId) {
        for (Integer listId : getDictionaryLists()) {
            // Matches on the list header's default value. The returned object is the shared
            // firstDictionary, now moved to that list.
            if (getFirstDictionary().getWordListHeader(listId).getDefaultHeaderInt() == languageId) {
                return getFirstDictionary().selectList(listId);
            }
        }
        return null;
    }

    public Dictionary getFirstDictionary() {
        return firstDictionary;
    }


    /**
     * The product's title in the given language (header string field).
     */
    public String getTitle(Language language, int field) {
        return firstDictionary.getHeader().getHeaderString(language.getId(), field);
    }








    public boolean isPhrasebook() {
        // Any CATALOG list makes this true. With the ADDITIONAL_INFO info kind that group stays
        // empty, so the result is false.
        return !getCatalogLists().isEmpty();
    }


    public void release() {
        // Closes the image sources and the five dictionaries, then clears the settings slots and
        // closes the search state, the registry and the games. The fields keep their references
        // afterward.
        releaseImageSources();
        if (firstDictionary != null) {
            firstDictionary.close();
        }
        if (secondDictionary != null) {
            secondDictionary.close();
        }
        if (translationDictionary != null) {
            translationDictionary.close();
        }
        if (searchDictionary != null) {
            searchDictionary.close();
        }
        if (flashcardDictionary != null) {
            flashcardDictionary.close();
        }
        if (settings != null) {
            settings.clearSlots();
        }
        if (state != null) {
            state.closeAll();
        }
        if (dictionaryProvider != null) {
            dictionaryProvider.closeAll();
        }
        releaseGames();
    }
}
