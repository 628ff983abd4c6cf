/*
 * Binds a Java object to a natively implemented dictionary engine. Most methods are declared
 * native and run in the library loaded when the class is first initialised. The remaining public
 * build and add methods, plus doUpdateSearch, pass their arguments unchanged to the EngineProxy
 * given at construction and return its result. Most native instance methods take an int named word
 * as their first argument; open, setSpeexBuffer, strICmp, strCmpA and the static natives do not.
 * Each instance also receives a sequential id from a counter shared by all instances.
 */
package com.evrivo.jni.engine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Native {

    /**
     * Set once in the constructor, and every forwarding method below calls through it. A null
     * proxy therefore makes each of those calls throw NullPointerException.
     */
    private final EngineProxy nativeProxy;
    public long enginePtr;

    /**
     * Fixed for the life of the instance; it comes from getNextId in the constructor and is read
     * through getId.
     */
    private int id;
    private static String nativeLibraryDir;
    /**
     * Loads the engine library when the class is initialised
     */
    static {
        // Static initialisers run in source order, so this runs before the field first is
        // initialised. A load failure is only printed, so the class still initialises and the
        // problem shows up later as UnsatisfiedLinkError from the first native call.
        loadNativeLibrary("native_engine", "libnative_engine.so");
    }

    /**
     * Takes the next counter value, so the first instance created gets id 0, the second gets 1,
     * and so on, whichever thread creates them.
     */
    public Native(EngineProxy proxy) {
        this.nativeProxy = proxy;
        this.id = getNextId();
    }

    public int getId() {
        return id;
    }

    /**
     * Shared by all instances. Because getAndIncrement is atomic, concurrent constructors never
     * receive the same id until the counter passes Integer.MAX_VALUE and wraps to negative values.
     */
    private static AtomicInteger first = new AtomicInteger(0);

    /**
     * Returns the current value and then advances the counter. Calling it directly also consumes a
     * number, so the next instance constructed skips that id.
     */
    public static int getNextId() {
        return first.getAndIncrement();
    }

    /**
     * Takes a file path, an int header offset and two long values, and has no leading int
     * argument, unlike most native methods in this class.
     */
    public native int open(String path, int dictionaryListHeaderOffset, long baseFileOffset, long baseFileID);

    public native void close(int word);

    public native int getVisibleNumberOfVariants(int word, boolean includeScrollable);

    public native String getWordByIndex(int word, int index, int mode);

    public native int getWordByText(int word, String text);

    public native int getWordByVariants(int word, int[] variants, Object[] args, boolean flag);

    public native int getNumberOfWords(int word);

    public native int getTotalWordCount(int word, int index);

    public native int getCurrentIndex(int word);

    public native String getCurrentWord(int word, int index);

    public native int uncoverHierarchy(int word, int index, int lvl);

    public native int[] getRealIndexes(int word, int index, int cases);
    
    public native int getRealIndexesCount(int word, int index);

    public native byte[] getWordPicture(int word, int index, int flag);

    public native int translateWord(int word, int index);

    public native void clearTranslate(int word);

    public native String getArticlesJavaScript(int word);

    public native int groupSearchResultByHeadwords(int word, int index);

    public native int recognizeLanguage(int word, String text);

    public native int prepareQueryAndDoWildCardSearch(int word, int cases, String query, int index, boolean flag, Object args);

    public native boolean isDictionaryRegistered(int word);
    
    public native boolean registerDictionary(int word, String key);

    public native int getCurrentWordList(int word);

    public native boolean isListSorted(int word, int index);

    public native int getNumberOfList(int word);

    public native String getListHeaderString(int word, int index, int flag, int list);
    
    public native int getListHeaderInt(int word, int index, int flag);

    public native int setCatalog(int word, int index);

    public native int goToByGlobalIndex(int word, int index, int list);

    public native int localIndex2GlobalIndex(int word, int index);

    public native int getIdByLink(int word, int index, int cases, int id);

    public native int getHeaderInt(int word, int index);

    public native String getHeaderString(int word, int index, int cases2);
    
    public native int getNumberOfTranslations(int word, int index);
    
    public native int getAlphabetType(int word, int index);

    public native int getAlphabetTypeByText(int word, String text);
    
    public native int getCurrentWordSoundIndex(int word);

    public native boolean isFullTextSearchList(int word, int index);
    
    /**
     * Takes a typed HashSet as well as an untyped Object, so the two arguments must be passed in
     * exactly this order.
     */
    public native String prepareQueryForFullTextSearch(int word, String query, int cases, Object args, HashSet<String> words);
    
    public native int sortSearchListRelevant(int word, int index, String text, Object[] args, int cases);
    
    public native int removeCustomList(int word, int index);
    
    public native int setCurrentWordlist(int word, int index);

    public native int getCurrentGlobalIndex(int word);

    public native int[] getMorphoTips(int word, int index, String text, Object args);

    public native void resetSearch(int word);

    public native int searchByDictionaryForSearchList(int word, String text, Object args);
    
    public native int searchByAuxiliarySearchList(int word, String query, int cases2, int index, int flag);

    public native int doFullTextSearch(int word, String query, int cases2);

    /**
     * The LinkedList is created on the native side. Generic types are not checked at runtime, so
     * an element that is not an Integer would fail only when it is read as one.
     */
    public native LinkedList<Integer> getPathsByGlobalIndex(int word, int index);

    public native String getPathByGlobalIndex(int word, int index, String text, int cases);

    public native char[] getCurrentAlphabetForList(int word, int index);

    public native boolean isListHasSound(int word, int index);

    public native String getMixedLanguages(int word, int index);

    public native int getMixedList(int word);

    public native boolean switchDirection(int word, String dictID);
    
    public native boolean switchCurrentDirection(int word);

    public native boolean isMixedList(int word, int index);

    public native int getRealGlobalIndex(int word, int cases);

    public native int getRealListIndex(int word, int index);
    
    public native boolean isSymbolBelongToLanguage(int word, int index, int cases);

    public native int getLanguageFrom(int word);

    public native int getLanguageTo(int word);

    public native boolean hasTranslation(int word, int index);

    public native String getStrOfMass(int word, String text, int index, int cases2);

    public native String strEffectiveCopy(int word, String text, int index);
    
    public native String toLowerUpperStr(int word, boolean flag, String text);

    /**
     * strICmp and strCmpA take no leading int argument, unlike the neighbouring string helpers
     * such as trimStartEndDelimiters.
     */
    public native int strICmp(String text, String text2, int index);

    public native int strCmpA(String text, String text2);
    
    public native String trimStartEndDelimiters(int word, String text);

    public native LinkedList<String> tokenizeStringByDatabaseDelims(int word, String text);
    
    public native String getWordByIndexByListIndex(int word, int index, int cases, int list);

    public native int getScrollIndex(int word, int index, String text);
    
    public native int getDictionaryEngineVersion(int word);

    public native int getDictionaryMajorVersion(int word);

    public native int getDictionaryMinorVersion(int word);

    public native boolean hasHierarchy(int word, int index);
    
    public native boolean hasPictures(int word, int index);

    public native boolean isSeparator(int word, int index);
      
    public native int getWordByTextExtended(int word, String text, boolean caseSensitive, int index);
    
    public native int checkHistoryElementRaw(int word, byte[] raw);
    
    public native byte[] getHistoryElementRaw(int word, int index);

    /**
     * The Object array has no element type in Java, so callers must cast each element they read;
     * the same holds for the other Object[] results below.
     */
    public native Object[] getWordFormsExternalMorpho(int word, String text, Object args);

    public native int getRealVariantIndexByTypeVariant(int word, int index);

    public native int getRealNumberOfVariants(int word);
  
    public native int getDictionaryID(int word);

    public native int getTypeCategory(int word, int index);

    public native int doSpellingSearch(int word, String text);

    public native int doAnagramSearch(int word, String text);

    public native int doFuzzySearch(int word, String text, int cases, int type);
    
    public native int getMarketingTotalWordsCount(int word);
    
    /**
     * Not native: it forwards the int to the proxy and returns the proxy's answer, so the result
     * depends only on the EngineProxy implementation.
     */
    public boolean doUpdateSearch(int word) {
        return nativeProxy.doUpdateSearch(word);
    }

    public native int advancedHeadwordSearch(int word, String text, int cases, Object args);

    public native int collocationsSearch(int word, String text, int cases, Object args);

    public native int playSoundByIndex(int word, int index1, int index2, int index3, int index4);

    public native Object[] getWordFormsInternalMorpho(int word, String text, int index);

    public native LinkedList<Integer> getPathsByGlobalIndexAndList(int word, int index, int list);

    public native LinkedList<Integer> getCurrentPath(int word);

    public native int getCurrentWordPictureIndex(int word);

    public native Object[] getCurrentWordStylizedVariant(int word, int index);

    public native String getPathByGlobalIndexAndList(int word, int index, int list, String text, int cases);

    public native void setSpeexBuffer(byte[] data, int count);

    /**
     * Holds raw TreeMap elements, so keys and values come back as Object and need a cast at each
     * use.
     */
    public native ArrayList<TreeMap> getStyleInfo(int word);

    /**
     * Overloaded with the next method on the third parameter. A call with an int literal picks the
     * int version, a null picks this one, and an Integer variable also picks this one, because
     * reference widening is tried before unboxing.
     */
    public native Object[] prepareQueryForSortingSearchResults(int word, String text, Object args);

    public native Object[] prepareQueryForSortingSearchResults(int word, String text, int index);

    public native int sortResultByVariantType(int word, int index, int cases);

    public native int getMostSimilarWordByText(int word, String text);

    public native int[] getInitialListAndWordIndexes(int word, int index);

    public native int getSubWordsCount(int word, int index1, int index2);

    public native int checkSubwordsState(int word, int index1, int index2);

    /**
     * These names keep their capital first letters as declared. The JVM derives the symbol it
     * looks up in the library from the method name, so renaming any native method makes its calls
     * throw UnsatisfiedLinkError.
     */
    public native boolean IsWordHasSound(int word, String text);
    public native boolean PlaySoundByText(int word, String text);
    public native int getSoundIndexByText(int word, String text);
    
    /**
     * The body is empty, so the code and data passed here are not stored anywhere.
     */
    public void setRegistrationData(int code, byte[] data) {}

    /**
     * Always returns null whatever codes are given, so callers must handle a null array.
     */
    public byte[] getRegistrationData(int code2, int code3) {
        return null;
    }

    public native void setRegistrationMode(int word, int index);

    public native int getRegistrationMode(int word);

    /**
     * Has an empty body, so calling it has no effect.
     */
    public void buildWrong() {}
    public native int getBrand(int word);
    public native int setLocalization(int word, int index, String localization);
    public native int setLocalizationByIndex(int word, int index);
    public native int getNumberOfLocalization(int word);
    public native String getLocalizationNameByIndex(int word, int index);
    public native int getLocalizationCodeByIndex(int word, int index);

    /**
     * These static natives need no instance and no leading int argument, but still require the
     * library to have loaded.
     */
    public static native int getEngineBuild();
    public static native int getEngineVersion();
    public static native boolean isSerialCorrect(String serial);
    public native boolean isDictionaryHasTaboo(int word);
    public native boolean isDictionaryHasStress(int word);

    /**
     * From here to buildHideBlock, each method passes its arguments to the EngineProxy method in
     * the same positions and returns its result where there is one. Parameter names differ from
     * the interface's; for example, the fourth argument of addUrl is named direction here and
     * arrives there as size.
     */
    public boolean addInfoBlock(String link, int index1, String text, int index2) {
        return nativeProxy.addInfoBlock(link, index1, text, index2);
    }
    public boolean addUrl(String link, int index, String text, int direction) {
        return nativeProxy.addUrl(link, index, text, direction);
    }
    public boolean addManagedSwitch(String link, int index1, int index2) {
        return nativeProxy.addManagedSwitch(link, index1,index2);
    }
    public boolean addLi(String link, int index1, int index2) {
        return nativeProxy.addLi(link, index1, index2);
    }
    public boolean addUiElement(String link, int index, String text, int direction) {
        return nativeProxy.addUiElement(link, index, text, direction);
    }
    public boolean addSwitchState(String link, int index1, int index2) {
        return nativeProxy.addSwitchState(link, index1,index2);
    }
    public boolean addList(String link, int index1, int index2, int direction, int type, String text, int index3) {
        return nativeProxy.addList(link, index1, index2, direction, type, text, index3);
    }
    public boolean addNoBr(String link, int index1, int index2) {
        return nativeProxy.addNoBr(link, index1, index2);
    }
    /**
     * Unlike its neighbours, it takes no leading String and passes six ints straight through.
     */
    public boolean addFlashCardsLink(int index1, int index2, int index3, int direction, int size, int type) {
        return nativeProxy.addFlashCardsLink(index1, index2, index3, direction, size, type);
    }
    public boolean buildTableRow(String link, int index1, int index2) {
        return nativeProxy.buildTableRow(link, index1,index2);
    }
    public boolean buildParagraph(String link, int index1, int index2, String text1, String text2, String text3, String text4, int direction, int type) {
        return nativeProxy.buildParagraph(link, index1, index2, text1, text2, text3, text4, direction, type);
    }
    public void setCssData(int index, String data) {
        nativeProxy.setCssData(index, data);
    }
    /**
     * The two TMetadataExtKey arguments are passed on as the same references. Their fields are
     * final, so the proxy cannot alter them.
     */
    public boolean buildImage(int index1, int index2, int index3, int direction1, int type, String text1, int direction2, String text2, int direction3, int size, TMetadataExtKey voc, TMetadataExtKey link) {
        return nativeProxy.buildImage(index1, index2, index3, direction1, type, text1, direction2, text2, direction3, size, voc, link);
    }
    public boolean addSwitch(String link, int index1, int index2, int direction, int type, String text, int size, int index3) {
        return nativeProxy.addSwitch(link, index1, index2, direction, type, text, size, index3);
    }
    public boolean addMediaContainer(String link, int index1, int index2, Object data) {
        return nativeProxy.addMediaContainer(link, index1, index2, data);
    }
    public boolean addPopupImage(String link, int index1, int index2, int index3) {
        return nativeProxy.addPopupImage(link, index1, index2, index3);
    }
    public boolean buildTable(String link, int index1, int index2, String text1, String text2, String text3) {
        return nativeProxy.buildTable(link, index1, index2, text1, text2, text3);
    }
    public boolean buildSound(int index1, int index2, int index3, String text1, String text2, int direction, String text3) {
        return nativeProxy.buildSound(index1, index2, index3, text1, text2, direction, text3);
    }
    public boolean buildTableCol(String link, int index1, int index2, int index3, int direction1, int type1, int direction2, String text1, int size, String text2, int direction3, int direction4, String text3, String text4, String text5, String text6) {
        return nativeProxy.buildTableCol(link, index1, index2, index3, direction1, type1, direction2, text1, size,text2, direction3, direction4, text3, text4, text5, text6);
    }
    public boolean buildTest(String link, int index1, int index2, int index3) {
        return nativeProxy.buildTest(link, index1, index2, index3);
    }
    public boolean addSwitchControl(String link, int index1, int index2, int direction, int type) {
        return nativeProxy.addSwitchControl(link, index1, index2, direction, type);
    }
    public boolean buildLink(String link, int index1, int index2, int direction1, int type, String text1, int size, String url, int direction2) {
        return nativeProxy.buildLink(link, index1, index2, direction1, type, text1,size, url, direction2);
    }
    public boolean buildArticleEventHandler(String link, int index1, int index2, int direction, String text) {
        return nativeProxy.buildArticleEventHandler(link, index1,index2,direction,text);
    }
    public boolean buildTestInput(String link, int index1, int index2, int index3, String text, Object data, String id) {
        return nativeProxy.buildTestInput(link, index1, index2, index3, text, data, id);
    }
    public boolean buildTestToken(String link, int index1, int index2, int index3, String text, String id) {
        return nativeProxy.buildTestToken(link, index1, index2, index3, text, id);
    }
    public boolean buildLabel(String link, int index1, int index2, String text, int type) {
        return nativeProxy.buildLabel(link, index1, index2, text, type);
    }
    public boolean buildPhonetic(String text, int index) {
        return nativeProxy.buildPhonetic(text, index);
    }
    public boolean addPopupArticle(String link, int index1, int index2, int direction, int type, String text1, String text2) {
        return nativeProxy.addPopupArticle(link, index1, index2, direction, type, text1, text2);
    }
    public boolean buildText(String link, int index1, int index2) {
        return nativeProxy.buildText(link, index1, index2);
    }
    /**
     * Overloads buildSound on its byte[] first argument. It goes to buildSoundData and returns
     * nothing, while a call whose first argument is an int picks the boolean version above.
     */
    public void buildSound(byte[] data, int index1, int index2) {
        nativeProxy.buildSoundData(data, index1, index2);
    }
    public void flagTranslation(int index) {
        nativeProxy.flagTranslation(index);
    }
    public boolean buildDiv(String link, int index1, int index2) {
        return nativeProxy.buildDiv(link, index1, index2);
    }

    public boolean buildHideControl(String link, int index1, int index2) {
        return nativeProxy.buildHideControl(link, index1, index2);
    }

    public boolean buildHideBlock(String link, int index1, int index2, String text, int size1) {
        return nativeProxy.buildHideBlock(link, index1, index2, text, size1);
    }

    /**
     * System.loadLibrary maps the first argument to the platform file name before searching the
     * library path; for example, native_engine becomes libnative_engine.so on Linux. A missing
     * library is caught and printed, so the caller is not told of that failure.
     */
    public static void loadNativeLibrary(String path, String name) {
        try {
            System.loadLibrary(path);
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    };

}
