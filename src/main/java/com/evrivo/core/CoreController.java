/*
 * Opens the product's dictionaries, resolves word items against them and drives the building of
 * translation articles for a TranslationView. Words arrive through public calls or through
 * messages 12 to 14 on CoreHandler. They are copied, looked up, saved to the favorites and history
 * stores, and shown as an article placeholder, and a TranslateTask is then queued for
 * serialExecutor. translateWord raises busy and commits the index. dispatchBlock and
 * handleAction(65535) act only while busy is set, and the second turns the session into HTML that
 * is posted back to the view. attachContext has to run before openRegistration, and
 * getDefaultDictionary opens the dictionaries itself when they are missing.
 */
package com.evrivo.core;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.torvibex.container.util.AppUtils;
import com.torvibex.container.BaseDownloadManager;
import com.torvibex.container.catalog.Component;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.flashcard.FlashcardStore;
import com.torvibex.container.util.DictionaryUtils;
import com.torvibex.dictionary.AboutActivity;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.adapter.ItemViewHolder;
import com.evrivo.core.storage.FavoritesStore;
import com.evrivo.core.storage.HistoryStore;
import com.evrivo.jni.engine.SearchConstants;
import com.evrivo.search.LookupEngine;
import com.evrivo.search.SearchManager;
import com.evrivo.search.sound.SoundPlayer;
import com.evrivo.translation.AdditionalHtmlInfo;
import com.evrivo.translation.ArticleHtmlBuilder;
import com.evrivo.translation.History;
import com.evrivo.translation.TranslationView;
import com.evrivo.translation.block.AboutBlock;
import com.evrivo.translation.block.BaseBlock;
import com.evrivo.wrappers.engine.JNIEngine;

import java.io.File;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CoreController {
    /**
     * Created lazily by runOnLoader on first use; release quits its looper and drops it, so the
     * next runOnLoader starts a new thread.
     */
    private LoaderThread loader;
    /**
     * Written by translateWord, translateAndShow's task, dispatchTranslation and handleAction, and
     * read by dispatchBlock and CoreHandler.isBusy. These may run on different threads, and
     * volatile makes each write visible to the others.
     */
    private volatile boolean busy;
    /**
     * Single thread used only by speakWord, so findByIndex calls run one after another and off the
     * caller's thread.
     */
    private final Executor uiExecutor;
    private DictionarySet dictionaryManager;
    private Context context;
    /**
     * Stays null until initTranslation runs inside initialize; handleAction case 0 and
     * getTitleText dereference it without a check.
     */
    private ArticleHtmlBuilder translationSession;
    private boolean ready;
    private TranslationView currentTranslation;
    /**
     * Guarded by locking on the deque itself. dispatchTranslation pushes at the front, and
     * drainQueue takes the front element and discards the rest.
     */
    private final Deque<Runnable> pending;
    /**
     * Backed by one thread, so server startup, style loading and translation tasks run strictly in
     * submission order.
     */
    private final TaskRunner serialExecutor;

    /**
     * The no-argument Handler constructor binds to the Looper of the constructing thread. The
     * controller must therefore be created on a thread that has one, and messages 11 to 14 are
     * handled on that thread.
     */
    private final CoreHandler handler;
    /**
     * Count of one, reduced to zero by setDictionaries and never recreated, so after release only
     * the null dictionaryManager makes isDictionaryLoaded false.
     */
    private CountDownLatch initLatch;
    private History<WordItem> wordItemSource;
    /**
     * Created lazily by getWordDb and released and cleared by release.
     */
    private FavoritesStore wordDb;
    /**
     * Created lazily by getStatsDb and released and cleared by release.
     */
    private HistoryStore statsDb;
    /**
     * Set by attachContext; openRegistration calls createDictionary on it, so attachContext must
     * come first.
     */
    private DictionaryLoader registrar;
    /**
     * Cache returned by getFlashcardSession, rebuilt only when null or when force is passed.
     */
    private FlashcardStore flashcards;
    private TranslationListener listener;

    /**
     * Replaced by attach only when no activity is stored or the stored one is finishing.
     */
    private Activity activity;
    /**
     * Null until openRegistration opens the dictionaries and again after release; getProductType
     * throws while it is null.
     */
    private ProductType productType;
    /**
     * Null means no explicit choice, so the next getCurrentDictionary adopts the manager's default
     * dictionary and caches it here.
     */
    private Dictionary currentDictionary;

    public enum ProductType {
        DICTIONARY,
        PHRASEBOOK,
        VERBTABELLEN,
        AEB,
        UNKNOWN,
        GRAMMATIK,
        GAME;

        /**
         * A null product maps to UNKNOWN without asking BrandSpecs.
         */
        public static ProductType fromInfo(Product2 product) {
            return product == null ? UNKNOWN : BrandSpecs.getInstance().getProductType(product);
        }

        public static ProductType detect() {
            return fromInfo(LaunchApplication.getCurrentProduct());
        }

        public boolean isDictionary() {
            return DICTIONARY == this;
        }

        /**
         * True when this constant equals any argument, and false for an empty argument list; for
         * example PHRASEBOOK.isAnyOf(DICTIONARY, PHRASEBOOK) returns true on the second
         * comparison.
         */
        public boolean isAnyOf(ProductType... typeArray) {
            boolean hasMatch = false;
            for (ProductType type : typeArray) {
                if (ProductType.this == type) {
                    hasMatch = true;
                    break;
                }
            }
            return hasMatch;
        }

        /**
         * Needs both the DICTIONARY type and a downloaded active dictionary.
         */
        public boolean isDictionaryAvailable() {
            return ProductType.DICTIONARY == this && AppUtils.isActiveDictionaryDownloaded();
        }

        public boolean isDictionaryKind() {
            return DICTIONARY == this;
        }

        /**
         * Only DICTIONARY and PHRASEBOOK count; every other constant returns false.
         */
        public boolean isBidirectional() {
            return DICTIONARY == this || PHRASEBOOK == this;
        }

        /**
         * PHRASEBOOK, VERBTABELLEN, AEB and GRAMMATIK map to CATALOG, while DICTIONARY, UNKNOWN
         * and GAME map to DICTIONARY.
         */
        public JNIEngine.eWordListType toWordListType() {
            return this != PHRASEBOOK && this != VERBTABELLEN && this != AEB && this != GRAMMATIK ? JNIEngine.eWordListType.DICTIONARY : JNIEngine.eWordListType.CATALOG;
        }
    }


    /**
     * Uses two separate single-thread executors, so speakWord lookups never wait behind
     * translation tasks; the latch starts at one until dictionaries are set.
     */
    public CoreController() {
        this.uiExecutor = Executors.newSingleThreadExecutor();
        this.serialExecutor = new TaskRunner(Executors.newSingleThreadExecutor());
        this.pending = new LinkedList<>();
        this.handler = new CoreHandler();
        this.wordItemSource = new History<>();
        this.initLatch = new CountDownLatch(1);
    }

    /**
     * Items whose first group code is not Chinese, Japanese or Korean are returned as given. For
     * those three, the copy gets a resolved list id when needed and is looked up in that list. Its
     * headwords are then swapped unless the list's alphabet is the native script: Hierogliph for
     * Chinese, Hangul for Korean, Kana or Kanji for Japanese.
     */
    private WordItem filterByAlphabet(WordItem wordItem, Dictionary dictionary) {
        String langCode = wordItem.getGroup().getFirst().code;
        if (!Language.Chinese.code.equals(langCode) && !Language.Japanese.code.equals(langCode) && !Language.Korean.code.equals(langCode)) {
            return wordItem;
        }
        WordItem copy = wordItem.copy();
        // The list id is replaced through resolveListIdFor only when it is in neither the
        // dictionary lists nor the catalog lists.
        if (!isInSecondaryLists(copy.getRealListId())) {
            copy.setRealListId(resolveListIdFor(copy));
        }
        // List selection is state held by the dictionary object, so it must precede
        // resolveWordItem for the lookup to run in that list.
        dictionary.selectList(copy.getRealListId());
        WordItem findWordItem = dictionary.resolveWordItem(copy);
        JNIEngine.AlphabetType alphabetType = dictionary.getAlphabetType(findWordItem.getRealListId());
        if (Language.Chinese.code.equals(langCode)) {
            if (alphabetType != JNIEngine.AlphabetType.EAlphabet_Chin_Hierogliph) {
                findWordItem.swapHeadwords();
            }
            return findWordItem;
        } else if (Language.Korean.code.equals(langCode)) {
            if (alphabetType != JNIEngine.AlphabetType.EAlphabet_Kore_Hangul) {
                findWordItem.swapHeadwords();
            }
            return findWordItem;
        } else if (!Language.Japanese.code.equals(langCode)) {
            return findWordItem;
        } else {
            if (alphabetType != JNIEngine.AlphabetType.EAlphabet_Japa_Kana && alphabetType != JNIEngine.AlphabetType.EAlphabet_Japa_Kanji) {
                findWordItem.swapHeadwords();
            }
            return findWordItem;
        }
    }

    /**
     * Returns null unless a pair is found. Active items at a boundary position are rejected at
     * once. Regular-search or active items use their real list, and a DICTIONARY or CATALOG list
     * returns its pair immediately. Other items use the global id of a full-text auxiliary list,
     * or the item's own dictionary id when the item itself is full-text auxiliary. The call
     * changes the passed dictionary's selected list, search state and path.
     */
    public static JNIEngine.RealIndexPair findLinkedEntry(Dictionary dictionary, WordItem wordItem) {
        int listId;
        int globalId;
        JNIEngine.RealIndexPair realIndexPair = null;
        JNIEngine.eWordListType wordListType = wordItem.getWordListType();
        if (!wordItem.isActive() || !SearchConstants.FlagModes.isBoundary(dictionary.getFlags(wordItem.getPosition()))) {
            if (wordListType == JNIEngine.eWordListType.REGULAR_SEARCH || wordItem.isActive()) {
                listId = wordItem.getRealListId();
                JNIEngine.eWordListType listType = dictionary.getWordListHeader(listId).getListType();
                if (listType == JNIEngine.eWordListType.DICTIONARY || listType == JNIEngine.eWordListType.CATALOG) {
                    return new JNIEngine.RealIndexPair(listId, wordItem.getGlobalId());
                }
                if (listType == JNIEngine.eWordListType.FULL_TEXT_AUXILIARY) {
                    globalId = wordItem.getGlobalId();
                } else {
                    listId = -1;
                    globalId = -1;
                }
            } else if (wordListType == JNIEngine.eWordListType.FULL_TEXT_AUXILIARY) {
                listId = wordItem.getDictionaryId();
                globalId = wordItem.getGlobalId();
            } else {
                listId = -1;
                globalId = -1;
            }
            // A negative list or global id, such as the -1 set for unsupported list types, skips
            // the search and yields null.
            if (listId >= 0 && globalId >= 0) {
                dictionary.selectList(listId);
                dictionary.resetSearch();
                // Every element of the index list except the last becomes the navigation path, and
                // the last is the entry whose variants are scanned; for [4, 17, 2] the path is [4,
                // 17] and variants of 2 are checked.
                List<Integer> indexList = dictionary.getIndexList(globalId);
                if (indexList.size() > 0) {
                    dictionary.setPath(indexList.subList(0, indexList.size() - 1));
                    int lastIndex = indexList.get(indexList.size() - 1);
                    if (dictionary.getVariantCount(lastIndex) > 0) {
                        // The first variant with both indices non-negative that BrandSpecs matches
                        // against the item is returned; the variant count is read again on each
                        // pass.
                        for (int variant = 0; variant < dictionary.getVariantCount(lastIndex); variant++) {
                            JNIEngine.RealIndexPair variantPair = dictionary.getRealIndexPair(lastIndex, variant);
                            if (variantPair.realSubIndex >= 0 && variantPair.realIndex >= 0) {
                                if (BrandSpecs.getInstance().isMatchingItem(dictionary.getWordItem(variantPair.realIndex, variantPair.realSubIndex), wordItem)) {
                                    return variantPair;
                                }
                            }
                        }
                    }
                }
            }
        }
        return realIndexPair;
    }

    /**
     * Hands the index update to the loader thread without sound data.
     */
    private void showEntry(int listId, int position, int mode) {
        updateDictionary(getDictionaryAt(listId), position, mode, null);
    }

    private void showWord(int listId, String word, int index) {
        speakWord(getDictionaryAt(listId).getLookupEngine(), word, index);
    }

    /**
     * Runs on the loader thread and locks the dictionary object, so other code locking the same
     * dictionary cannot run between the sound-buffer update and updateIndex. The buffer is set
     * first.
     */
    private void updateDictionary(final Dictionary dictionary, final int index, final int mode, final byte[] soundData) {
        runOnLoader(new Runnable() {
            @Override
            public void run() {
                synchronized (dictionary) {
                    if (soundData != null) {
                        dictionary.setSpeexBuffer(soundData, soundData.length);
                    }
                    dictionary.updateIndex(index, mode);
                }
            }
        });
    }

    private void setDictionaries(DictionarySet dictionarySet) {
        // The latch is released before the manager is stored; isDictionaryLoaded checks both, so a
        // reader in that gap still sees the dictionaries as not loaded.
        initLatch.countDown();
        this.dictionaryManager = dictionarySet;
    }

    /**
     * word is not used. Only the index is passed to the engine, and the lookup runs on uiExecutor,
     * not on the calling thread.
     */
    private void speakWord(final LookupEngine searchEngine, String word, final int index) {
        // A null engine means nothing is looked up.
        if (searchEngine != null) {
            uiExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    searchEngine.findByIndex(index);
                }
            });
        }
    }

    /**
     * True as soon as one running-head block reports isAbout; an empty list gives false.
     * getTitleText uses this to swap the article HTML for the about page.
     */
    private boolean hasPlayableItems(AdditionalHtmlInfo info) {
        List<AboutBlock> items = info.getRunningHeadList();
        boolean hasPlayable = false;
        for (AboutBlock block : items) {
            if (block.isAbout()) {
                hasPlayable = true;
                break;
            }
        }
        return hasPlayable;
    }

    /**
     * Without a current view the request is dropped.
     */
    private void notifyWordChanged(int listId, String word) {
        if (getCurrentTranslation() != null) {
            getCurrentTranslation().onSoundRequest(listId, word);
        }
    }

    /**
     * Steps run in a fixed order. The update is prepared, the session is pointed at the word, the
     * item's list is selected with search reset, and resolveListId is called to pick the index and
     * possibly set a path. busy is raised before BrandSpecs prepares the dictionary and the index
     * is committed. dispatchBlock and handleAction(65535) ignore input while busy is false.
     */
    private void translateWord(Dictionary dictionary, WordItem wordItem) {
        dictionary.prepareUpdate();
        translationSession.prepareWord(dictionary, wordItem);
        dictionary.selectList(wordItem.getRealListId());
        dictionary.resetSearch();
        int i = resolveListId(dictionary, wordItem);
        busy = true;

        BrandSpecs.getInstance().prepareDictionary(dictionary);
        dictionary.commitIndex(i);
    }

    /**
     * Returns an entry index, not a list id. A live match is used when the item is not deleted,
     * has an entry with matchIndex other than -1, and that entry's exists is false. Otherwise the
     * item's position is used after setting the path from its global id: for index list [3, 8] the
     * path becomes [3], and a single-element list leaves the path untouched.
     */
    private int resolveListId(Dictionary dictionary, WordItem wordItem) {
        int index;
        if (!wordItem.isDeleted() && wordItem.getEntry() != null && wordItem.getEntry().matchIndex != -1 && !wordItem.getEntry().exists) {
            index = wordItem.getEntry().matchIndex;
        } else {
            List<Integer> indexList = dictionary.getIndexList(wordItem.getGlobalId());
            if (indexList.size() > 1) {
                dictionary.setPath(indexList.subList(0, indexList.size() - 1));
            }
            index = wordItem.getPosition();
        }
        return index;
    }

    /**
     * Does nothing without a current view. For items not marked deleted the view shows the article
     * at once and is set busy, and while the view is not ready the item's state is marked
     * unavailable and unlocked. busy is lowered so that handleAction and dispatchBlock ignore
     * anything until the new task raises it again.
     */
    private void dispatchTranslation(WordItem wordItem) {
        TranslationView currentView = this.currentTranslation;
        if (currentView != null) {
            if (!wordItem.isDeleted()) {
                // The field is read again through the getter; setTranslationView can replace it,
                // while the queued task keeps the view captured in currentView.
                if (getCurrentTranslation() == null) {
                    return;
                }
                if (!getCurrentTranslation().isReady()) {
                    wordItem.getState().setAvailable(false);
                    wordItem.getState().setLocked(false);
                }
                getCurrentTranslation().setWordItem(wordItem);
                getCurrentTranslation().setBusy(true);
                getCurrentTranslation().showArticle(wordItem);
                wordItem.setExampled(BrandSpecs.getInstance().hasHiddenList(getDictionaries(), wordItem.getRealListId()));
            }
            this.busy = false;
            synchronized (this.pending) {
                // Pushing at the front makes this the request drainQueue runs, dropping older ones
                // still waiting.
                this.pending.offerFirst(new TranslateTask(wordItem, currentView));
            }
            drainQueue();
        }
    }

    private void enqueueWord(WordItem wordItem) {
        dispatchTranslation(resolveWord(wordItem));
    }

    /**
     * When BrandSpecs marks the item searchable, it is fetched, resolved and added to favorites if
     * its status is positive. A regular-search item is then replaced by the resolved one, carrying
     * over list type, active flag, word form, audio and transcription. The resolved item goes to
     * the history store unless history is disabled. An SQLiteException is printed and the item
     * wordItem holds at that point is returned. Items that are not searchable only get hasHistory
     * set.
     */
    private WordItem resolveWord(WordItem wordItem) {
        if (needsRefresh(wordItem)) {
            try {
                WordItem resolvedItem = resolveTranslation(fetchWordItem(wordItem));
                if (resolvedItem.getStatus() > 0) {
                    getWordDb().addWord(resolvedItem);
                    if (isRegularSearch(wordItem)) {
                        resolvedItem.setWordListType(wordItem.getWordListType());
                        resolvedItem.setActive(wordItem.isActive());
                        resolvedItem.setWordForm(wordItem.getWordForm());
                        resolvedItem.setEditable(true);
                        resolvedItem.setAudio(wordItem.getAudio());
                        resolvedItem.withTranscription(wordItem.getTranscription());
                        resolvedItem.hasHistory = false;
                        wordItem = resolvedItem;
                    }
                }
                if (!BrandSpecs.getInstance().isHistoryDisabled()) {
                    getStatsDb().addWord(resolvedItem);
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        } else {
            wordItem.hasHistory = true;
        }
        return wordItem;
    }

    /**
     * Null guard for message 14, where no item may exist at the requested position.
     */
    private void submitItem(WordItem wordItem) {
        if (wordItem != null) {
            dispatchTranslation(wordItem);
        }
    }

    /**
     * Resolves the item in the current dictionary, then searches the Pinyin list of the flashcard
     * dictionary taken from LaunchApplication's session rather than from dictionaryManager.
     */
    private void lookupPinyin(WordItem wordItem) {
        WordItem resolveWordItem = getCurrentDictionary().resolveWordItem(wordItem);
        Dictionary flashcardDictionary = LaunchApplication.getInstance().getOrCreateSession().getDictionaries().getFlashcardDictionary();
        flashcardDictionary.selectList(flashcardDictionary.findAlphabetIndex(JNIEngine.AlphabetType.EAlphabet_Chin_Pinyin));
        flashcardDictionary.getLookupEngine().findFirst(resolveWordItem.getHeadword());
    }

    /**
     * The article HTML is returned unless the block builder holds an about block, in which case
     * the about page HTML for the session's dictionary is built instead.
     */
    private String getTitleText() {
        String html = translationSession.getHtml();
        return hasPlayableItems(translationSession.getBlockBuilder()) ? AboutActivity.buildAboutHtml(context, translationSession.getDictionary()) : html;
    }

    /**
     * Each call submits one runner that takes only the front task and clears the rest. If A, B and
     * C are all pushed before the first runner starts, the deque is [C, B, A]. That runner
     * executes C and empties the deque, and the two later runners find nothing.
     */
    private void drainQueue() {
        serialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Runnable runnable;
                synchronized (pending) {
                    runnable = pending.pollFirst();
                    pending.clear();
                }
                if (runnable != null) {
                    runnable.run();
                }
            }
        });
    }

    /**
     * setDictionaries must come first, since loadSounds returns early and loadPictures
     * dereferences the manager while it is null. Clearing the current dictionary lets the restored
     * selection fall back to the new default. initTranslation precedes refreshTranslation, which
     * skips when no session exists.
     */
    private void initialize() {
        setDictionaries(registrar.getDictionary());
        loadSounds();
        loadPictures();
        setCurrentDictionary((Dictionary) null);
        restoreDictionarySelection();
        dictionaryManager.applyQuery(this);
        DictionaryRegistry registry = new DictionaryRegistry(context, dictionaryManager);
        dictionaryManager.setDictionaryProvider(registry);
        initTranslation();
        refreshTranslation();
        BrandSpecs.getInstance().registerController(this);
    }

    /**
     * The session is built on the calling thread. The server start goes to serialExecutor, so it
     * runs before any translation task submitted later.
     */
    private void initTranslation() {
        translationSession = new ArticleHtmlBuilder(context);
        serialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HttpServer.getServer(dictionaryManager.getTranslationDictionary().getImageLoader());
            }
        });
    }

    /**
     * A saved list index of -1 means none was saved. A saved index that is among the dictionary
     * lists is selected, and otherwise the default becomes current. A non-zero saved language
     * picks the dictionary index whose packed four-character code matches, falling back to 0. That
     * list and index are copied to the second, translation, search and flashcard dictionaries that
     * exist. Font settings are loaded and then saved back.
     */
    private void restoreDictionarySelection() {
        int index;
        int indexOf;
        Dictionary defaultDictionary = dictionaryManager.getDefaultDictionary();
        if (defaultDictionary != null) {
            BrandSpecs.getInstance().initDictionary(context, defaultDictionary);
        }
        indexOf = SearchSettings.getActiveListIndex();
        if (indexOf != -1) {
            if (dictionaryManager.getDictionaryLists().contains(indexOf)) {
                selectDictionary(indexOf);
            } else {
                setCurrentDictionary(defaultDictionary);
            }
        }
        if (defaultDictionary != null) {
            int language = SearchSettings.getActiveListLanguage();
            int dictionaryCount = defaultDictionary.getDictionaryCount();
            if (!(language == 0 || dictionaryCount <= 0)) {
                indexOf = 0;
                // Linear search: with three dictionaries where only the third code packs to the
                // saved language, the loop stops at 2; with no match it reaches 3 and is reset to
                // 0.
                while (indexOf < dictionaryCount && DictionaryUtils.packFourCc(defaultDictionary.getDictionaryCode(indexOf)) != language) {
                    indexOf++;
                }
                if (indexOf >= dictionaryCount) {
                    indexOf = 0;
                }
                defaultDictionary.setDictionaryIndex(indexOf);
                Dictionary[] dictionaries = new Dictionary[]{this.dictionaryManager.getSecondDictionary(), this.dictionaryManager.getTranslationDictionary(), this.dictionaryManager.getSearchDictionary(), this.dictionaryManager.getFlashcardDictionary()};
                int length = dictionaries.length;
                for (index = 0; index < length; index++) {
                    Dictionary otherDictionary = dictionaries[index];
                    if (otherDictionary != null) {
                        otherDictionary.selectList(defaultDictionary.getCurrentListId());
                        otherDictionary.setDictionaryIndex(indexOf);
                    }
                }
            }
        }
        SearchSettings.loadFontSettings(this.context);
        SearchSettings.saveFontSettings(this.context);
    }

    /**
     * Obtaining the message with the handler sets it as target; case 13 reads these keys and
     * treats a missing wordId as -1.
     */
    Message buildWordMessage(String headword, int listId, int index) {
        Message message = Message.obtain(this.handler, 13);
        message.getData().putString("word", headword);
        message.getData().putInt("listId", listId);
        message.getData().putInt("wordId", index);
        return message;
    }


    /**
     * Returns FlashcardStore.EMPTY and drops the cache when a license check is pending or the
     * active dictionary is not ready. It does the same when the dictionaries are not loaded and
     * opening them returns anything but ERROR_NO, which is the success result. openRegistration is
     * only attempted when they are not yet loaded.
     */
    public FlashcardStore getFlashcardSession(boolean force) {
        if (flashcards == null || force) {
            if (LaunchApplication.needsLicenseCheck() || !AppUtils.isActiveDictionaryReady() || (!isDictionaryLoaded() && openRegistration(false) != DictionaryLoader.OpenResult.ERROR_NO)) {
                flashcards = null;
                return FlashcardStore.EMPTY;
            }
            flashcards = new FlashcardStore(LaunchApplication.getCurrentProduct(), dictionaryManager.getFlashcardDictionary());
        }
        return flashcards;
    }

    /**
     * A null or blank word or a null index gives null, as does a non-numeric index, whose parse
     * error is printed. The index is parsed as a dictionary id and mapped to a list id, and -1
     * there also gives null. A duplicate list found for the word replaces the mapped list. For
     * example, index "3" mapping to list 5 with no duplicate calls getWordAt with -1 and 5.
     */
    public WordItem findWord(String word, String index) {
        if (word == null || word.trim().equals("") || index == null) {
            return null;
        }
        Dictionary dictionary = getCurrentDictionary();
        try {
            int findListIdByDictionary = dictionaryManager.findListIdByDictionary(Integer.parseInt(index));
            if (findListIdByDictionary != -1) {
                dictionary.selectList(findListIdByDictionary);
                int duplicateIndex = DictionaryUtils.findDuplicateIndex(dictionary, findListIdByDictionary, word);
                if (duplicateIndex >= 0) {
                    dictionary.selectList(duplicateIndex);
                } else {
                    duplicateIndex = findListIdByDictionary;
                }
                return BrandSpecs.getInstance().getWordAt(dictionary, word, -1, duplicateIndex);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Keeps a live activity in place and returns the controller for chaining.
     */
    public CoreController attach(Activity activity) {
        if (this.activity == null || this.activity.isFinishing()) {
            this.activity = activity;
        }
        return this;
    }

    public void setReady() {
        ready = true;
    }

    /**
     * Case 0 starts block collection, and case 65535 finishes it; other values are ignored.
     * Finishing needs loaded dictionaries and busy set. The view is taken from the tag of the
     * running serialExecutor task when it is a TranslationView, and from currentTranslation
     * otherwise. busy is checked again after building the title, then cleared so a repeated 65535
     * posts nothing. The posted runnable reads the session's current word when it runs: deleted
     * items such as popups go to showTranslation and others to showSearchResult.
     */
    public void handleAction(int action) {
        switch (action) {
            case 0:
                translationSession.startBuilding();
                return;
            case 65535:
                if (dictionaryManager != null && busy) {
                    Object currentTag = serialExecutor.getCurrentTag();
                    TranslationView currentTranslation = currentTag instanceof TranslationView ? (TranslationView) currentTag : this.currentTranslation;
                    if (currentTranslation != null && !currentTranslation.activity.isFinishing()) {
                        currentTranslation.setBusy(false);
                        final String titleText = getTitleText();
                        if (busy) {
                            busy = false;
                            final AdditionalHtmlInfo blockBuilder = translationSession.getBlockBuilder();
                            blockBuilder.setFlashCardLinks(getDictionaries().getFlashcardDictionary().buildFlashCardLinks(blockBuilder.getFlashCardLinks(), translationSession.getCurrentWord()));
                            final TranslationView translationView = currentTranslation;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (translationSession.getCurrentWord().isDeleted()) {
                                        translationView.showTranslation(translationSession.getCurrentWord(), translationSession.getCurrentWord().getHeadword(), titleText, blockBuilder);
                                    } else {
                                        translationView.showSearchResult(titleText, blockBuilder);
                                    }
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Mode 0 is passed through to updateIndex on the loader thread.
     */
    public void showListEntry(int listId, int position) {
        showEntry(listId, position, 0);
    }

    public void showEntryWithLabel(int listId, int dictionaryId, String label) {
        showEntryInList(listId, dictionaryId, label);
    }

    /**
     * -1 means no position and nothing is shown. Items flagged with fromLookup speak through the
     * list's lookup engine when one exists; otherwise the list entry is shown.
     */
    public void showEntryIfSet(int listId, int position, boolean fromLookup, String word) {
        if (position != -1) {
            if (!fromLookup || getDictionaryAt(listId).getLookupEngine() == null) {
                showListEntry(listId, position);
            } else {
                showWord(listId, word, position);
            }
        }
    }

    /**
     * A word missing from the list, with index -1, sends nothing; otherwise message 14 dispatches
     * the item at that position.
     */
    public void sendWordToList(int listId, String word) {
        int findWordIndex = getDictionaryById(listId).findIndex(word);
        if (findWordIndex != -1) {
            handler.sendMessage(buildPositionMessage(listId, findWordIndex));
        }
    }

    /**
     * Must precede openRegistration, getWordDb and getStatsDb; each call creates a new loader for
     * the given context.
     */
    public void attachContext(Context context) {
        this.context = context;
        SearchSettings.setLanguage(context);
        registrar = new DictionaryLoader(context);
    }

    /**
     * The downloaded sound bytes go to whatever dictionary is current when the callback fires,
     * through updateDictionary with index 1 and mode 1 on the loader thread.
     */
    public void downloadSound(FragmentActivity fragmentActivity, String baseId, int direction, String soundText) {
        SoundPlayer.getInstance().request(fragmentActivity, baseId, soundText, new SoundPlayer.SoundHandler(fragmentActivity, new SoundPlayer.SoundCallback() {
            @Override
            public void onSoundReady(byte[] soundData) {
                Dictionary dictionary = getCurrentDictionary();
                updateDictionary(dictionary, 1, 1, soundData);
            }
        }));
    }

    /**
     * Passing null makes the next getCurrentDictionary fall back to the manager's default.
     */
    public void setCurrentDictionary(Dictionary dictionary) {
        currentDictionary = dictionary;
    }

    /**
     * Message 12 runs queueWord with this item on the handler's thread.
     */
    public void sendWordUpdate(WordItem wordItem) {
        Message.obtain(this.handler, 12, wordItem).sendToTarget();
    }

    /**
     * Works like queueWord followed by dispatchTranslation, but for the given view. The task goes
     * straight to serialExecutor without the pending deque, so earlier requests are not dropped.
     * Null view or item does nothing. Unlike queueWord, the entry lookup does not require a
     * non-empty headword. The translation dictionary is read on the calling thread, before the
     * task runs.
     */
    public void translateAndShow(WordItem wordItem, final TranslationView view) {
        if (view != null && wordItem != null) {
            final WordItem copy = wordItem.copy();
            if (copy.getEntry() == null && !copy.hasPaths()) {
                try {
                    copy.setEntry(getDictionaryFor(copy).findEntry(copy.getHeadword(), false, false));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            final WordItem resolveWord = resolveWord(copy);
            final Dictionary translationDictionary = this.dictionaryManager.getTranslationDictionary();
            if (!resolveWord.isDeleted()) {
                if (!view.isReady()) {
                    resolveWord.getState().setAvailable(false);
                    resolveWord.getState().setLocked(false);
                }
                view.setWordItem(resolveWord);
                view.setBusy(true);
                view.showArticle(resolveWord);
                resolveWord.setExampled(BrandSpecs.getInstance().hasHiddenList(getDictionaries(), resolveWord.getRealListId()));
            }
            // The task is tagged with the view, which handleAction reads through getCurrentTag.
            // This block mirrors translateWord and raises busy before commitIndex.
            this.serialExecutor.executeWithTag(new Runnable() {
                @Override
                public void run() {
                    SearchResult searchResult = resolveWord.getEntry();
                    translationSession.prepareWord(translationDictionary, resolveWord);
                    translationDictionary.selectList(resolveWord.getRealListId());
                    translationDictionary.resetSearch();
                    int i;
                    if (!resolveWord.isDeleted() && searchResult != null && searchResult.matchIndex != -1 && !searchResult.exists) {
                        i = searchResult.matchIndex;
                    } else {
                        i = resolveWord.getPosition();
                        List<Integer> indexList = translationDictionary.getIndexList(resolveWord.getGlobalId());
                        if (indexList.size() > 1) {
                            translationDictionary.setPath(indexList.subList(0, indexList.size() - 1));
                        }
                    }
                    busy = true;
                    try {
                        translationDictionary.commitIndex(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                        view.setBusy(false);
                    }
                }
            }, view);
        }
    }

    /**
     * A null holder or position -1 is ignored. The lookup engine is chosen by the holder's key in
     * the current dictionary, and the entry is spoken only when it came from a lookup and such an
     * engine exists.
     */
    public void onEntryClicked(ItemViewHolder viewHolder) {
        if (viewHolder != null && viewHolder.position != -1) {
            String charSequence = viewHolder.textView.getText().toString();
            LookupEngine findLookupEngine = getCurrentDictionary().findLookupEngine(viewHolder.key);
            if (viewHolder.fromLookup && findLookupEngine != null) {
                speakWord(findLookupEngine, charSequence, viewHolder.position);
            } else {
                showListEntry(viewHolder.listId, viewHolder.position);
            }
        }
    }

    public void setListener(TranslationListener listener) {
        this.listener = listener;
    }

    public synchronized void setTranslationView(TranslationView view) {
        this.currentTranslation = view;
    }

    /**
     * All runnables go to one HandlerThread named "loader" and run in posting order.
     */
    public void runOnLoader(Runnable runnable) {
        if (this.loader == null) {
            this.loader = new LoaderThread();
        }
        this.loader.post(runnable);
    }

    /**
     * The "popup" key marks the request; case 13 treats its mere presence as a popup and flags the
     * item deleted.
     */
    public void sendPopupMessage(String word, int listId, int wordId, String label) {
        this.handler.sendMessage(buildPopupMessage(word, listId, wordId, label));
    }

    /**
     * Blocks are refused and dropped unless dictionaries are loaded and a translation has raised
     * busy.
     */
    public boolean dispatchBlock(BaseBlock abstractBlock) {
        if (dictionaryManager == null || !busy) {
            return false;
        }
        translationSession.consumeBlock(abstractBlock);
        return true;
    }

    /**
     * getDefaultDictionary opens the dictionaries on demand, and the CJK headword handling runs
     * before BrandSpecs resolves the item.
     */
    public WordItem resolveTranslation(WordItem wordItem) {
        Dictionary defaultDictionary = getDefaultDictionary();
        WordItem filterByAlphabet = filterByAlphabet(wordItem, defaultDictionary);
        return BrandSpecs.getInstance().resolveWithDictionary(filterByAlphabet, defaultDictionary);
    }

    /**
     * Opens the dictionaries on first use, or again when reopen is true; productType is detected
     * again at that time. When they are already open, only the stored selection is restored again.
     * Synchronized, so two callers cannot open the dictionaries at the same time.
     */
    public synchronized DictionaryLoader.OpenResult openRegistration(boolean reopen) {
        DictionaryLoader.OpenResult openResult;
        if (!isDictionaryLoaded() || reopen) {
            this.productType = ProductType.detect();
            openResult = registrar.createDictionary();
            // ERROR_NO is the success result; games are loaded after initialize because they need
            // the manager it stores.
            if (openResult == DictionaryLoader.OpenResult.ERROR_NO) {
                initialize();
                dictionaryManager.loadGames(this.context);
            }
        } else {
            restoreDictionarySelection();
            openResult = DictionaryLoader.OpenResult.ERROR_NO;
        }
        return openResult;
    }

    /**
     * Null word and label; buildPopupMessage skips a null or empty label.
     */
    public void sendEntryMessage(int listId, int wordId) {
        sendPopupMessage(null, listId, wordId, null);
    }

    /**
     * The label is searched in the list's lookup engine and the result is spoken; without an
     * engine nothing happens.
     */
    public void showEntryInList(int listId, int dictionaryId, String label) {
        LookupEngine lookupEngine = getCurrentDictionary().getLookupEngineAt(listId);
        if (lookupEngine != null) {
            speakWord(lookupEngine, label, lookupEngine.find(null, label));
        }
    }

    /**
     * Unlike buildPopupMessage, any non-null label is stored here, including an empty one.
     */
    public void sendWordMessage(String word, int listId, int wordId, String label) {
        Message buildWordMessage = buildWordMessage(word, listId, wordId);
        if (label != null) {
            buildWordMessage.getData().putString("label", label);
        }
        this.handler.sendMessage(buildWordMessage);
    }

    public boolean isReady() {
        return this.ready;
    }

    /**
     * True for additional-info and morphology lists; message 13 uses the same test to clear the
     * exampled flag.
     */
    public boolean isInLists(int listId) {
        return getDictionaries().getAdditionalInfoLists().contains(Integer.valueOf(listId)) || getDictionaries().getMorphologyLists().contains(Integer.valueOf(listId));
    }

    /**
     * Message 14; the handler reads "listId" and "position" to fetch the item from the default
     * dictionary.
     */
    Message buildPositionMessage(int listId, int position) {
        Message buildListMessage = Message.obtain(this.handler, 14);
        buildListMessage.getData().putInt("position", position);
        buildListMessage.getData().putInt("listId", listId);
        return buildListMessage;
    }

    Message buildPopupMessage(String word, int listId, int wordId, String label) {
        Message buildWordMessage = buildWordMessage(word, listId, wordId);
        buildWordMessage.getData().putBoolean("popup", true);
        if (!TextUtils.isEmpty(label)) {
            buildWordMessage.getData().putString("label", label);
        }
        return buildWordMessage;
    }

    /**
     * Returns null unless BrandSpecs enables the word item source.
     */
    public History<WordItem> getWordItemSource() {
        if (BrandSpecs.getInstance().usesWordItemSource()) {
            return this.wordItemSource;
        }
        return null;
    }

    /**
     * True for dictionary and catalog lists; filterByAlphabet keeps an item's list id only when
     * this holds.
     */
    public boolean isInSecondaryLists(int listId) {
        return getDictionaries().getDictionaryLists().contains(Integer.valueOf(listId)) || getDictionaries().getCatalogLists().contains(Integer.valueOf(listId));
    }

    public boolean needsRefresh(WordItem wordItem) {
        return BrandSpecs.getInstance().isSearchable(wordItem);
    }

    public FlashcardStore getDefaultFlashcards() {
        return getFlashcardSession(false);
    }

    /**
     * The entry is looked up only when the headword is not empty and the copy has neither an entry nor
     * paths.
     */
    public void queueWord(WordItem wordItem) {
        if (wordItem != null) {
            WordItem copy = wordItem.copy();
            if (copy.getEntry() == null && !copy.hasPaths() && !TextUtils.isEmpty(copy.getHeadword())) {
                try {
                    copy.setEntry(getDictionaryFor(copy).findEntry(copy.getHeadword(), false, false));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            enqueueWord(copy);
        }
    }

    /**
     * Checks the morphology lists only, not the additional-info lists.
     */
    public boolean isNotInList(int listId) {
        return !getDictionaries().getMorphologyLists().contains(Integer.valueOf(listId));
    }

    /**
     * Selects the list on the shared current dictionary and returns it, so the selection stays for
     * later callers; null when no dictionaries are loaded.
     */
    public synchronized Dictionary getDictionaryAt(int listId) {
        Dictionary dictionary = getCurrentDictionary();
        if (dictionary != null) {
            dictionary.selectList(listId);
        } else {
            dictionary = null;
        }
        return dictionary;
    }

    /**
     * Throws before openRegistration has opened the dictionaries and after release.
     */
    public synchronized ProductType getProductType() {
        if (this.productType == null) {
            throw new IllegalStateException();
        }
        return this.productType;
    }

    /**
     * Pinyin items are searched in the flashcard dictionary, and all others go through the
     * resolved list id and showEntryIfSet.
     */
    public void showWordResult(WordItem wordItem) {
        if (wordItem.isPinyinItem()) {
            lookupPinyin(wordItem);
        } else {
            showEntryIfSet(resolveListIdFor(wordItem), wordItem.getPosition(), wordItem.isSearchResult(), wordItem.getHeadword());
        }
    }

    /**
     * Null item gives null; otherwise the default dictionary is returned with the item's real list
     * selected.
     */
    public Dictionary getDictionaryFor(WordItem wordItem) {
        if (wordItem == null) {
            return null;
        }
        return getDictionaryById(wordItem.getRealListId());
    }

    public ArticleHtmlBuilder getTranslationSession() {
        return translationSession;
    }

    public void selectDictionary(int listId) {
        getCurrentDictionary().selectList(listId);
    }

    /**
     * Regular-search or active items that have a secondary or sort name get a resolved list id;
     * every other item keeps its real list id.
     */
    public int getListId(WordItem wordItem) {
        if (wordItem.getWordListType() == JNIEngine.eWordListType.REGULAR_SEARCH || wordItem.isActive()) {
            if (wordItem.getSecondary() != null || wordItem.getSortName() != null) {
                return resolveListIdFor(wordItem);
            }
        }
        return wordItem.getRealListId();
    }

    /**
     * The same second-dictionary object is returned for every list id, so a later call replaces
     * the selection made by an earlier one.
     */
    public Dictionary getDictionaryById(int listId) {
        Dictionary defaultDictionary = getDefaultDictionary();
        defaultDictionary.selectList(listId);
        return defaultDictionary;
    }

    /**
     * Skipped until a session exists; style loading is queued behind any running translation on
     * serialExecutor.
     */
    public void refreshTranslation() {
        if (translationSession != null) {
            serialExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    translationSession.loadStylesFromDictionary();
                }
            });
        }
    }

    /**
     * Dictionary and catalog items keep their own dictionary id. For other items: a single list
     * for the item's catalog code is used directly; otherwise a linked entry is tried; otherwise
     * each catalog list is searched for the headword, and the first list is the fallback when none
     * contains it. With no catalog list either, the item keeps its own dictionary id.
     */
    public int resolveListIdFor(WordItem wordItem) {
        int intValue;
        JNIEngine.eWordListType wordListType = wordItem.getWordListType();
        if (wordListType != JNIEngine.eWordListType.DICTIONARY && wordListType != JNIEngine.eWordListType.CATALOG) {
            List<Integer> listsForCatalog = dictionaryManager.getListsForCatalog(DictionaryUtils.packFourCc(wordItem.getGroup().getFirst().fourCc));
            // A catalog code mapping to exactly one list, such as [7], returns 7 without
            // searching.
            if (listsForCatalog != null && listsForCatalog.size() == 1) {
                intValue = listsForCatalog.get(0);
            } else {
                Dictionary secondDictionary = dictionaryManager.getSecondDictionary();
                // A linked pair found in the second dictionary supplies its realIndex as the list
                // id.
                JNIEngine.RealIndexPair findLinkedEntry = findLinkedEntry(secondDictionary, wordItem);
                if (findLinkedEntry == null) {
                    if (listsForCatalog == null || listsForCatalog.isEmpty()) {
                        return wordItem.getDictionaryId();
                    }
                    LinkedList<Integer> linkedList = new LinkedList<>(listsForCatalog);
                    // Lists are tried in order; for [7, 9] with the headword only in list 9 the
                    // result is 9, and with it in neither the result is 7.
                    do {
                        intValue = linkedList.remove();
                        secondDictionary.selectList(intValue);
                        if (secondDictionary.findIndex(wordItem.getHeadword()) >= 0) {
                            return intValue;
                        }
                    } while (!linkedList.isEmpty());
                    return listsForCatalog.get(0);
                }
                intValue = findLinkedEntry.realIndex;
            }
        } else {
            intValue = wordItem.getDictionaryId();
        }
        return intValue;
    }

    public TranslationView getCurrentTranslation() {
        return this.currentTranslation;
    }

    public CoreHandler getHandler() {
        return handler;
    }

    /**
     * Only regular-search, full-text auxiliary or active items can qualify. They need a linked
     * entry in the default dictionary, and the search changes that dictionary's selection.
     */
    public boolean isRegularSearch(WordItem wordItem) {
        JNIEngine.eWordListType wordListType = wordItem.getWordListType();
        if (wordListType == JNIEngine.eWordListType.REGULAR_SEARCH || wordListType == JNIEngine.eWordListType.FULL_TEXT_AUXILIARY || wordItem.isActive()) {
            return findLinkedEntry(getDefaultDictionary(), wordItem) != null;
        }
        return false;
    }

    /**
     * Delegates to BrandSpecs.getProductFileNameFor, whose result resolveWord treats as the
     * fetched item.
     */
    public WordItem fetchWordItem(WordItem wordItem) {
        return BrandSpecs.getInstance().getProductFileNameFor(wordItem);
    }

    /**
     * Requires both the released latch and a non-null manager, so it turns false again after
     * release.
     */
    public boolean isDictionaryLoaded() {
        return this.initLatch.getCount() == 0 && dictionaryManager != null;
    }

    /**
     * Only the first PICT component is used. A component bundled in the APK is opened at its
     * offset and length inside the APK. A downloaded file is opened whole, passing 0 and 0, and
     * only when it exists and its size matches the component. Otherwise no image source is set.
     * The map is keyed by component id.
     */
    public void loadPictures() {
        File file;
        Product2 product = LaunchApplication.getCurrentProduct();
        List<Component> itemsOfTypes = product.getItemsOfTypes(LaunchApplication.isDemoMode(), new Component.ComponentType[]{Component.ComponentType.PICT});
        if (!itemsOfTypes.isEmpty()) {
            Component component = itemsOfTypes.get(0);
            DictionaryImageSource create;
            if (Component.isAvailable(context, component)) {
                create = DictionaryImageSource.open(component.getId(), new File(AppUtils.getApkPath(context)), Component.getStartOffset(context, component), Component.getLength(context, component));
            } else if (BaseDownloadManager.DownloadState.DOWNLOADED == BaseDownloadManager.getInstance().getStatus(product, component) && (file = new File(BaseDownloadManager.getInstance().getLocation(component).path)).isFile() && file.length() == component.getSize()) {
                create = DictionaryImageSource.open(component.getId(), file, 0L, 0L);
            } else {
                return;
            }
            if (create != null) {
                HashMap<String, DictionaryImageSource> hashMap = new HashMap<>();
                hashMap.put(component.getId(), create);
                dictionaryManager.setImageSources(hashMap);
            }
        }
    }

    /**
     * Reuses the manager's SearchManager or creates one. Each SOUND component is loaded from the
     * APK or from a downloaded file of the expected size, and components available in neither way
     * are skipped. Nothing happens while no manager exists.
     */
    public void loadSounds() {
        if (dictionaryManager != null) {
            SearchManager state = dictionaryManager.getState();
            if (state == null) {
                state = new SearchManager(context, this);
            }
            Product2 product = LaunchApplication.getCurrentProduct();
            for (Component component : product.getItemsOfTypes(LaunchApplication.isDemoMode(), new Component.ComponentType[]{Component.ComponentType.SOUND})) {
                if (Component.isAvailable(context, component)) {
                    state.load(component.getLanguage(), component.getId(), new File(AppUtils.getApkPath(context)), Component.getStartOffset(context, component), Component.getLength(context, component));
                } else if (BaseDownloadManager.DownloadState.DOWNLOADED == BaseDownloadManager.getInstance().getStatus(product, component)) {
                    File file = new File(BaseDownloadManager.getInstance().getLocation(component).path);
                    if (file.isFile() && file.length() == component.getSize()) {
                        state.load(component.getLanguage(), component.getId(), file, 0L, 0L);
                    }
                }
            }
            dictionaryManager.setState(state);
        }
    }

    public DictionarySet getDictionaries() {
        return dictionaryManager;
    }

    /**
     * The manager's default is cached on first use, so later changes to the manager's default are
     * not seen until a null is set; it returns null while no manager exists.
     */
    public synchronized Dictionary getCurrentDictionary() {
        Dictionary defaultDictionary;
        if (currentDictionary == null) {
            if (dictionaryManager == null) {
                defaultDictionary = null;
            } else {
                defaultDictionary = dictionaryManager.getDefaultDictionary();
                currentDictionary = defaultDictionary;
            }
        } else {
            defaultDictionary = currentDictionary;
        }
        return defaultDictionary;
    }

    /**
     * Calls openRegistration(true) while no manager exists. The result is the manager's second
     * dictionary, which getDictionaryById and the lookups in resolveTranslation and
     * isRegularSearch use.
     */
    public Dictionary getDefaultDictionary() {
        if (dictionaryManager == null) {
            openRegistration(true);
        }
        return dictionaryManager.getSecondDictionary();
    }

    /**
     * True when the default dictionary's morphology base is open.
     */
    public boolean hasMorphology() {
        LookupManager.LookupSlot slot = getDefaultDictionary().getSlot(false);
        return slot != null && slot.hasCache();
    }

    /**
     * Clears productType, releases the dictionaries, stops the loader thread, releases both stores
     * and shuts down serialExecutor. After this isDictionaryLoaded is false and
     * getDefaultDictionary reopens on demand.
     */
    public synchronized void release() {
        productType = null;
        if (dictionaryManager != null) {
            dictionaryManager.release();
            dictionaryManager = null;
        }
        if (loader != null) {
            loader.quit();
            loader = null;
        }
        if (wordDb != null) {
            wordDb.release();
            wordDb = null;
        }
        if (statsDb != null) {
            statsDb.release();
            statsDb = null;
        }
        serialExecutor.shutdown();
    }

    /**
     * The store object is created once, but open is called on every access and its result is
     * returned.
     */
    public FavoritesStore getWordDb() {
        if (wordDb == null) {
            wordDb = new FavoritesStore(context);
        }
        return wordDb.open();
    }

    public HistoryStore getStatsDb() {
        if (statsDb == null) {
            statsDb = new HistoryStore(context);
        }
        return statsDb.open();
    }

    public TranslationListener getListener() {
        return listener;
    }

    public Dictionary getDictionary() {
        return getCurrentDictionary();
    }

    public Dictionary getDictionary(int listId) {
        return getDictionaryById(listId);
    }

    public Dictionary.Config getDictionaryConfig() {
        return getCurrentDictionary().getSettings();
    }

    /**
     * Null without a current view.
     */
    public WordItem getCurrentArticle() {
        return currentTranslation == null ? null : currentTranslation.getWordItem();
    }

    public SearchManager getSearchManager() {
        return dictionaryManager == null ? null : dictionaryManager.getState();
    }

    /**
     * Message 13 calls shouldOpen when BrandSpecs enables TTS, letting the listener veto opening
     * the word.
     */
    public interface TranslationListener {
        void onTranslationResult(ArticleHtmlBuilder.ArticleLinks.ArticleLink articleLink);

        boolean shouldOpen(WordItem wordItem, String str);

        boolean isAutoPlay();

        void onWordReady(WordItem wordItem);
    }

    /**
     * Wraps a single HandlerThread; quitting its Looper discards runnables still waiting in the
     * queue.
     */
    public class LoaderThread {
        private Looper looper;
        private Handler handler;

        public LoaderThread() {
            HandlerThread handlerThread = new HandlerThread("loader");
            handlerThread.start();
            this.looper = handlerThread.getLooper();
            this.handler = new Handler(looper);
        }

        public void quit() {
            if (this.looper != null) {
                this.looper.quit();
            }
        }

        public void post(Runnable runnable) {
            this.handler.post(runnable);
        }
    }


    /**
     * Handles four message codes: 11 plays audio data, 12 queues a word item, 13 looks up a word
     * by text and ids, and 14 dispatches the item at a list position. Other codes go to the base
     * Handler.
     */
    public class CoreHandler extends Handler {
        public CoreHandler() {
        }

        public boolean isBusy() {
            return busy;
        }

        /**
         * For products with only games the sound plays synchronously on the calling thread;
         * otherwise it is posted to the loader thread.
         */
        public synchronized void enqueueAudio(byte[] byteArray, int freq, int mode) {
            if (LaunchApplication.getCurrentProduct().hasOnlyGames()) {
                new SoundLoadTask(byteArray, freq, mode).run();
            } else {
                runOnLoader(new SoundLoadTask(byteArray, freq, mode));
            }
        }

        @Override
        public void handleMessage(Message message) {
            boolean selected = true;
            switch (message.what) {
                case 11:
                    // Mode 2 selects the PCM playback path in SoundLoadTask with the given
                    // frequency.
                    enqueueAudio(message.getData().getByteArray("data"), message.getData().getInt("freq"), 2);
                    return;
                case 12:
                    queueWord((WordItem) message.obj);
                    return;
                case 13:
                    int exampled;
                    Dictionary dictionary = getCurrentDictionary();
                    // The current path is saved, the search reset for the lookup and the path
                    // restored, so the lookup leaves the dictionary's navigation as it found it.
                    LinkedList<Integer> saveIndexes = dictionary.getWordPath();
                    dictionary.resetSearch();
                    int listId = message.getData().getInt("listId");
                    // A missing wordId defaults to -1, as in messages built by sendPopupMessage
                    // with a null id.
                    int wordId = message.getData().getInt("wordId", -1);
                    String word = message.getData().getString("word");
                    WordItem wordItem = BrandSpecs.getInstance().getWordAt(dictionary, word, wordId, listId);
                    dictionary.setPath(saveIndexes);
                    TranslateArgs translateArgs = (TranslateArgs) message.getData().getSerializable("translateArgs");
                    if (!(translateArgs == null || wordItem == null)) {
                        wordItem.setTranslateArgs(translateArgs);
                    }
                    // Only popup messages carry this key, and a popup item is flagged deleted so
                    // handleAction later shows it through showTranslation.
                    boolean containsKey = message.getData().containsKey("popup");
                    if (!(wordItem == null || !containsKey)) {
                        wordItem.setDeleted(containsKey);
                    }
                    // When TTS is disabled the word always proceeds; otherwise the listener
                    // decides.
                    if (!BrandSpecs.getInstance().isTtsEnabled() || getListener().shouldOpen(wordItem, word)) {
                        if (wordItem != null) {
                            // Popup items lose example, rank, sound and visibility, and unless
                            // popup search is enabled they are also marked recent, marked and
                            // starred and unbookmarked.
                            if (containsKey) {
                                wordItem.setExampled(false);
                                if (!BrandSpecs.getInstance().isPopupSearchEnabled()) {
                                    wordItem.isRecent = true;
                                    wordItem.setMarked(true);
                                    wordItem.withBookmarked(false);
                                    wordItem.setStarred(true);
                                }
                                wordItem.setRank(-1);
                                wordItem.setSpeakable(false);
                                wordItem.setVisible(false);
                                wordItem.getState().setAvailable(false);
                            } else {
                                // exampled is 0 for additional-info and morphology lists and 1
                                // otherwise; bookmarked items are left unselected.
                                exampled = (getDictionaries().getAdditionalInfoLists().contains(Integer.valueOf(wordItem.getRealListId())) || getDictionaries().getMorphologyLists().contains(Integer.valueOf(wordItem.getRealListId()))) ? 0 : 1;
                                wordItem.setExampled(exampled != 0);
                                if (wordItem.isBookmarked()) {
                                    selected = false;
                                }
                                wordItem.setSelected(selected);
                            }
                            // The label becomes the transcription and is null when the message
                            // carried none.
                            wordItem.withTranscription(message.getData().getString("label"));
                            // Accepted items are translated; otherwise a non-popup request falls
                            // back to asking the view for sound.
                            if (BrandSpecs.getInstance().acceptsItem(CoreController.this, wordItem)) {
                                enqueueWord(wordItem);
                                return;
                            }
                        }
                        if (!containsKey) {
                            notifyWordChanged(listId, word);
                            return;
                        }
                        return;
                    }
                    return;
                case 14:
                    // Fetches the item at the given list and position from the default dictionary;
                    // submitItem ignores a null result.
                    submitItem(getDefaultDictionary().getWordItem(message.getData().getInt("listId"), message.getData().getInt("position")));
                    return;
                default:
                    super.handleMessage(message);
                    return;
            }
        }
    }



    /**
     * Plays decoded audio from a byte array, using the sample frequency for PCM data.
     */
    public class SoundLoadTask implements Runnable {
        byte[] data;
        int freq;
        int mode;
        public SoundLoadTask(byte[] data1, int freq1, int mode1) {
            data = data1;
            freq = freq1;
            mode = mode1;
        }

        @Override
        public void run() {
            // Locking on the class means only one task plays at a time, whether it runs on the
            // loader thread or on the handler's thread.
            synchronized (SoundLoadTask.class) {
                try {
                    AudioPlayer player = AudioPlayer.getInstance(context.getApplicationContext());
                    // Mode 2 plays PCM, using playPcm or playPcmOnce as BrandSpecs chooses, and
                    // mode 4 writes the bytes to a temporary file and plays it as media. Other
                    // modes do nothing, and exceptions are printed.
                    switch (mode) {
                        case 2:
                            if (BrandSpecs.getInstance().usesPcmPlayback()) {
                                player.playPcm(data, freq);
                            } else {
                                player.playPcmOnce(data, freq);
                            }
                            return;
                        case 4:
                            player.playMedia(context.getApplicationContext(), player.writeTempFile(context.getApplicationContext(), data), null);
                            return;
                        default:
                            return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public enum RegistrationState {
        regDemo,
        regOk,
        regSuper
    }


    /**
     * Runs one translation on serialExecutor via drainQueue.
     */
    private class TranslateTask implements Runnable {
        private final WordItem item;
        private final TranslationView translation;

        private TranslateTask(WordItem wordItem, TranslationView translationView) {
            this.item = wordItem;
            this.translation = translationView;
        }

        @Override
        public void run() {
            try {
                // Reads the translation dictionary when the task runs, not when it was queued; on
                // failure the view's busy state from dispatchTranslation is cleared.
                translateWord(CoreController.this.dictionaryManager.getTranslationDictionary(), this.item);
            } catch (Exception e) {
                e.printStackTrace();
                this.translation.setBusy(false);
            }
        }
    }
}
