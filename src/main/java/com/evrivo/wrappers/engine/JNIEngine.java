/*
 * Wraps one native dictionary engine handle for the Android layer. Nearly every method forwards to
 * the Native instance and passes getNativeId() as the first argument, so all calls target the same
 * native dictionary. openDictionary must succeed before the lookup, search, sound and picture
 * calls are used, and closeDictionary releases it. Callbacks from native code go through one
 * BlockReceiver that is handed to Native at construction, and the listener setters later swap its
 * targets. A few methods do real work on the Java side: they decode and scale word pictures, copy
 * style maps into SldStyleInfo objects, wrap list headers and map native integer codes to enums.
 */
package com.evrivo.wrappers.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;

import com.torvibex.container.util.DictionaryUtils;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.CoreController;
import com.evrivo.core.Language;
import com.evrivo.core.WordItem;
import com.evrivo.jni.BlockReceiver;
import com.evrivo.jni.engine.DictionaryBrands;
import com.evrivo.jni.engine.Native;
import com.evrivo.jni.engine.ServiceAvailability;
import com.evrivo.jni.engine.TranslationCallback;
import com.evrivo.translation.SldStyleInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class JNIEngine {

    /**
     * Field initializers run in order, so this holder exists before Native is built with it. The
     * listener setters change what it points to, not the holder itself, so Native keeps a valid
     * reference for the wrapper's lifetime.
     */
    private final BlockReceiver callbackHolder = new BlockReceiver();
    /**
     * Final, so this wrapper stays bound to the one Native instance. Its id is read again on every
     * call through getNativeId().
     */
    final // native engine
    public Native nativeEngine = new Native(callbackHolder);
    public String dictionaryName;
    /**
     * Set to true only after native open returns 0, and set to false by closeDictionary.
     * openDictionary writes it while holding the JNIEngine.class monitor, while closeDictionary
     * and isOpened use this instance's monitor.
     */
    private boolean opened;
    /**
     * Stored before the native open call, so after a failed open it still holds the path that was
     * attempted.
     */
    private String openedPath;

    public int getDictionaryNumericId() {
        // The raw native dictionary ID goes through DictionaryUtils.swapBytes before it is
        // returned, so callers get the converted value rather than the native one.
        return DictionaryUtils.swapBytes(nativeEngine.getDictionaryID(getNativeId()));
    }

    public int getTotalWordCount(int type) {
        return nativeEngine.getTotalWordCount(getNativeId(), type);
    }

    public int getLocalizationCount() {
        return nativeEngine.getNumberOfLocalization(getNativeId());
    }

    public char[] getCurrentAlphabetForList(int type) {
        return nativeEngine.getCurrentAlphabetForList(getNativeId(), type);
    }

    public String getArticlesJavaScript() {
        return nativeEngine.getArticlesJavaScript(getNativeId());
    }

    public int getScrollIndex(int direction, String prefix) {
        return nativeEngine.getScrollIndex(getNativeId(), direction, prefix);
    }

    public int searchWildCard(int direction, String query, int maxResults, boolean filterMorpho, Object shouldStop) {
        return nativeEngine.prepareQueryAndDoWildCardSearch(getNativeId(), direction, query, maxResults, filterMorpho, shouldStop);
    }

    public int sortSearchListRelevant(int list, String query, Object[] variants, int sort) {
        return nativeEngine.sortSearchListRelevant(getNativeId(), list, query, variants, sort);
    }

    public int collocationsSearch(String query, int direction, Object variants) {
        return nativeEngine.collocationsSearch(getNativeId(), query, direction, variants);
    }

    /**
     * Unlike most calls here, this one passes no handle id to the native comparison.
     */
    public int compareStringsCase(String a, String b) {
        return nativeEngine.strCmpA(a, b);
    }

    public int findWordByTexts(String headword, String normalized, boolean sort) {
        // The two arrays are parallel: variant field 0 is matched against headword and field 1
        // against normalized. Both entries must stay index-aligned.
        return getWordByVariants(new int[]{0, 1}, new String[]{headword, normalized}, sort);
    }

    public int findWordByText(String query, boolean sort) {
        // Single-variant form of getWordByVariants that matches the query against variant field 0
        // only.
        return getWordByVariants(new int[]{0}, new String[]{query}, sort);
    }

    public int getWordByTextExtended(String query, boolean sort, int flags) {
        return nativeEngine.getWordByTextExtended(getNativeId(), query, sort, flags);
    }

    public int checkHistoryElement(byte[] rawEntry) {
        return nativeEngine.checkHistoryElementRaw(getNativeId(), rawEntry);
    }

    /**
     * The fields and values arrays are parallel, so values[i] is matched against variant field
     * fields[i]. Keep their lengths equal.
     */
    public int getWordByVariants(int[] fields, String[] values, boolean sort) {
        return nativeEngine.getWordByVariants(getNativeId(), fields, values, sort);
    }

    /**
     * Returns null when the word has no picture, the decoded size is not positive, a derived size
     * rounds to zero or decoding fails. Otherwise it returns a bitmap scaled to the brand's item
     * size or to the display density.
     */
    public Bitmap getWordBitmap(Context context, WordItem wordItem) {
        Bitmap result = null;
        // Picture index 0 is always requested here. getWordPictureByIndex lets the caller choose
        // another index.
        byte[] pictureData = nativeEngine.getWordPicture(getNativeId(), wordItem.getPosition(), 0);
        if (pictureData != null) {
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            // RGB_565 uses two bytes per pixel and has no alpha channel, which halves memory
            // compared with ARGB_8888.
            decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            // This first decode is done only so outWidth and outHeight get filled in. The bitmap
            // it returns is discarded, and the same options object is reused for the real decode
            // below.
            BitmapFactory.decodeByteArray(pictureData, 0, pictureData.length, decodeOptions);
            int width = decodeOptions.outWidth;
            int height = decodeOptions.outHeight;

            if (width > 0 && height > 0) {
                // The brand layer picks the target edge length from the context, the word and the
                // probed size. A value of zero or below makes the code scale by display density
                // instead.
                int targetSize = BrandSpecs.getInstance().getItemHeight(context, wordItem, decodeOptions);
                int maxDownsizedWidth;
                int maxDownsizedHeight;
                if (targetSize > 0) {
                    // The longer side is set to targetSize and the other side keeps the aspect
                    // ratio. For example, 800x600 with target 200 gives 200x150. A 600x800 picture
                    // with the same target gives 150x200.
                    if (width > height) {
                        maxDownsizedWidth = targetSize;
                        // Casting to long before multiplying keeps height * targetSize from
                        // overflowing int when the picture or the target is large.
                        maxDownsizedHeight = (int) ((height * ((long) targetSize)) / width);
                    } else {
                        maxDownsizedHeight = targetSize;
                        maxDownsizedWidth = (int) ((width * ((long) targetSize)) / height);
                    }
                } else {
                    // Without a brand target the picture keeps its pixel size multiplied by the
                    // screen density. For example, 100x50 at density 2.0 becomes 200x100, and at
                    // density 1.5 it becomes 150x75.
                    DisplayMetrics dm = context.getResources().getDisplayMetrics();
                    maxDownsizedWidth = Math.round(width * dm.density);
                    maxDownsizedHeight = Math.round(height * dm.density);
                }

                // Proportional scaling can round one side down to 0. For example, 1000x1 with
                // target 100 gives a height of 0, and then no bitmap is produced.
                if (maxDownsizedWidth > 0 && maxDownsizedHeight > 0) {
                    // largest power-of-two sample size that still keeps the picture above the target size
                    int sampleSize = 1;
                    // Doubling continues only while both halved sides stay above the target. For
                    // 800x600 with target 200x150, the first pass checks 400>200 and 300>150, so
                    // sampleSize becomes 2. The next pass checks 200>200, which is false, so the
                    // decode runs at about 400x300.
                    while ((width / 2 / sampleSize) > maxDownsizedWidth && (height / 2 / sampleSize) > maxDownsizedHeight) {
                        sampleSize *= 2;
                    }
                    decodeOptions.inJustDecodeBounds = false;
                    decodeOptions.inSampleSize = sampleSize;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(pictureData, 0, pictureData.length, decodeOptions);
                    if (bitmap != null) {
                        // The true argument turns on bilinear filtering. The sampled bitmap is
                        // then stretched or shrunk to the exact target size.
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, maxDownsizedWidth, maxDownsizedHeight, true);
                        // createScaledBitmap can return the same object when the size already
                        // matches, so the source is recycled only when a new bitmap was made.
                        if (bitmap != scaledBitmap) {
                            bitmap.recycle();
                        }
                        if (scaledBitmap != null) {
                            result = scaledBitmap;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * iv1 and iv2 are passed straight to native open. iv1 is also reported as the offset in the
     * error text. Returns this so the call can be chained after construction.
     */
    public JNIEngine openDictionary(String path, long iv1, long iv2) throws Exception {
        // Holding the class monitor serializes open calls across every JNIEngine instance, not
        // just this one.
        synchronized (JNIEngine.class) {
            this.openedPath = path;
            int result = nativeEngine.open(path, getNativeId(), iv1, iv2);
            // Any non-zero native result is an error. For example, a result of 0x101 produces
            // "errorId = 0x101", and opened keeps its earlier value.
            if (result != 0) {
                // Locale.US keeps the hex and decimal digits in ASCII whatever the device's
                // default locale is.
                Exception ex = new Exception(String.format(Locale.US, "errorId = 0x%X, path = %s, offset = %d", result, path, iv1));
                ex.printStackTrace();
                throw ex;
            }

            opened = true;
            return this;
        }
    }

    public String getCurrentWord(int command) {
        return nativeEngine.getCurrentWord(getNativeId(), command);
    }

    public String getWordByIndex(int type, int index) {
        return nativeEngine.getWordByIndex(getNativeId(), type, index);
    }

    public String getWordByIndexByListIndex(int command, int index, int source) {
        return nativeEngine.getWordByIndexByListIndex(getNativeId(), command, index, source);
    }

    public String getPathByGlobalIndexAndList(int fd, int index, String direction, int max) {
        return nativeEngine.getPathByGlobalIndexAndList(getNativeId(), fd, index, direction, max);
    }

    public String getStrOfMass(String mass, int x, int y) {
        return nativeEngine.getStrOfMass(getNativeId(), mass, x, y);
    }

    public String prepareFullTextQuery(String input, int flags, Object customSign, HashSet<String> customKeys) {
        return nativeEngine.prepareQueryForFullTextSearch(getNativeId(), input, flags, customSign, customKeys);
    }

    public String toLowerUpperStr(boolean isUpper, String input) {
        return nativeEngine.toLowerUpperStr(getNativeId(), isUpper, input);
    }

    public String getBrandName(String[] names) {
        // The native brand code is used directly as an array index, so names needs an entry for
        // every code the engine can return. Otherwise an ArrayIndexOutOfBoundsException is thrown.
        return names[nativeEngine.getBrand(getNativeId())];
    }

    public synchronized void closeDictionary() {
        // Closes the native handle for this id and clears the flag that isOpened reports.
        nativeEngine.close(getNativeId());
        opened = false;
    }

    public void setCoreListener(CoreController controller) {
        // Replaces the controller in the shared callback holder. Native already holds that holder,
        // so no re-registration is needed.
        callbackHolder.setSink(controller);
    }

    public void setNativeListener(ServiceAvailability serviceAvailability) {
        callbackHolder.setServiceAvailability(serviceAvailability);
    }

    public void setSoundListener(TranslationCallback translationCallback) {
        callbackHolder.setTranslationCallback(translationCallback);
    }

    public void setSpeexBuffer(byte[] audio, int length) {
        // This call carries no handle id, unlike the per-dictionary calls around it.
        nativeEngine.setSpeexBuffer(audio, length);
    }

    public boolean isWordHasSound(String word) {
        return nativeEngine.IsWordHasSound(getNativeId(), word);
    }

    public int[] getMorphoTips(int morphoId, String format, com.evrivo.morphology.jni.Native engine) {
        return nativeEngine.getMorphoTips(getNativeId(), morphoId, format, engine);
    }

    public Object[] prepareSortingResults(String query, int flags) {
        // Overload of the same native preparation that takes integer flags.
        // prepareSortingResultsWithObject passes a custom object instead.
        return nativeEngine.prepareQueryForSortingSearchResults(getNativeId(), query, flags);
    }

    public Object[] prepareSortingResultsWithObject(String query, Object customSign) {
        return nativeEngine.prepareQueryForSortingSearchResults(getNativeId(), query, customSign);
    }

    public int setCurrentWordlist(int listIndex) {
        return nativeEngine.setCurrentWordlist(getNativeId(), listIndex);
    }

    public int getIdByLink(int type, int parameter, int request) {
        return nativeEngine.getIdByLink(getNativeId(), type, parameter, request);
    }

    public int doFuzzySearch(String query, int maximumWords, int maximumDifference) {
        return nativeEngine.doFuzzySearch(getNativeId(), query, maximumWords, maximumDifference);
    }

    public int advancedHeadwordSearch(String query, int flags, Object customObject) {
        return nativeEngine.advancedHeadwordSearch(getNativeId(), query, flags, customObject);
    }

    public int compareStringsIgnoreCase(String a, String b) {
        // The handle id goes last here, while compareStringsCase sends none at all.
        return nativeEngine.strICmp(a, b, getNativeId());
    }

    public LinkedList<Integer> getPathsByGlobalIndexAndList(int command, int index) {
        return nativeEngine.getPathsByGlobalIndexAndList(getNativeId(), command, index);
    }

    public synchronized boolean isOpened() {
        return opened;
    }

    public boolean playSoundByText(String text) {
        return nativeEngine.PlaySoundByText(getNativeId(), text);
    }

    public Object[] getWordFormsInternalMorpho(String wordText, int flags) {
        return nativeEngine.getWordFormsInternalMorpho(getNativeId(), wordText, flags);
    }

    public Object[] getWordFormsExternalMorpho(String wordText, Object customSign) {
        return nativeEngine.getWordFormsExternalMorpho(getNativeId(), wordText, customSign);
    }

    public int setCatalog(int catalog) {
        return nativeEngine.setCatalog(getNativeId(), catalog);
    }

    public int doFullTextSearch(String query, int maxResults) {
        return nativeEngine.doFullTextSearch(getNativeId(), query, maxResults);
    }

    public int searchByAuxiliarySearchList(String input, int state, int not1)
    {
        // The fifth native argument is always 0 from this wrapper.
        return nativeEngine.searchByAuxiliarySearchList(getNativeId(), input, state, not1, 0);
    }

    public int searchByDictionaryForSearchList(String query, Object customSign) {
        return nativeEngine.searchByDictionaryForSearchList(getNativeId(), query, customSign);
    }

    public AlphabetType getAlphabetTypeByText(String text)
    {
        // Any code outside 0..7 becomes EAlphabet_Unknown instead of throwing.
        return AlphabetType.fromCode(nativeEngine.getAlphabetTypeByText(getNativeId(), text));
    }

    public String getOpenedPath() {
        return openedPath;
    }

    public String getListHeaderString(int command, int index, int source) {
        return nativeEngine.getListHeaderString(getNativeId(), command, index, source);
    }

    public byte[] getWordPictureByIndex(int wordIndex, int pictureIndex) {
        return nativeEngine.getWordPicture(getNativeId(), wordIndex, pictureIndex);
    }

    public int getNativeId() {
        // The id is read from Native on every call, so every forwarding method uses whatever id
        // Native currently reports.
        return nativeEngine.getId();
    }

    public int playSoundByIndex(int soundIndex, int mode) {
        // The third and fourth native arguments are fixed at 1 and -1. Only the sound index and
        // mode vary.
        return nativeEngine.playSoundByIndex(getNativeId(), soundIndex, 1, -1, mode);
    }

    public int getWordByText(String query) {
        return nativeEngine.getWordByText(getNativeId(), query);
    }

    public boolean hasHierarchy(int list) {
        return nativeEngine.hasHierarchy(getNativeId(), list);
    }

    public int sortResultByVariantType(int direction, int index) {
        return nativeEngine.sortResultByVariantType(getNativeId(), direction, index);
    }

    public int getMostSimilarWordByText(String text) {
        return nativeEngine.getMostSimilarWordByText(getNativeId(), text);
    }

    public CoreController getCoreListener() {
        return callbackHolder.getSink();
    }

    public boolean isListSorted(int list) {
        return nativeEngine.isListSorted(getNativeId(), list);
    }

    public int getNumberOfLists() {
        return nativeEngine.getNumberOfList(getNativeId());
    }

    public int findWordByHeadword(String queryParam) {
        // Matches against variant field 2 with sorting always enabled.
        return getWordByVariants(new int[]{2}, new String[]{queryParam}, true);
    }

    public RealIndexPair getRealIndexes(int listIndex, int wordIndex) {
        // The native array must hold at least two entries: index 0 is the real index and index 1
        // is the sub-index.
        int[] indexes = nativeEngine.getRealIndexes(getNativeId(), listIndex, wordIndex);
        return new RealIndexPair(indexes[0], indexes[1]);
    }

    public LinkedList<Integer> getPathsByGlobalIndex(int index) {
        return nativeEngine.getPathsByGlobalIndex(getNativeId(), index);
    }

    public int getNumberOfWords() {
        return nativeEngine.getNumberOfWords(getNativeId());
    }

    public int goToByGlobalIndex(int globalIndex, int secondIndex) {
        return nativeEngine.goToByGlobalIndex(getNativeId(), globalIndex, secondIndex);
    }

    public int doAnagramSearch(String text) {
        return nativeEngine.doAnagramSearch(getNativeId(), text);
    }

    public byte[] getHistoryElementRaw(int index) {
        return nativeEngine.getHistoryElementRaw(getNativeId(), index);
    }

    public int getCurrentWordListIndex() {
        return nativeEngine.getCurrentWordList(getNativeId());
    }

    public int uncoverHierarchy(int list, int index) {
        return nativeEngine.uncoverHierarchy(getNativeId(), list, index);
    }

    public int doSpellingSearch(String text) {
        return nativeEngine.doSpellingSearch(getNativeId(), text);
    }

    public AlphabetType getAlphabetType(int command) {
        return AlphabetType.fromCode(nativeEngine.getAlphabetType(getNativeId(), command));
    }

    public int playSoundByIndexDefault(int soundIndex) {
        // Plays with mode 0.
        return playSoundByIndex(soundIndex, 0);
    }

    public int getSubWordsCount(int source, int command) {
        return nativeEngine.getSubWordsCount(getNativeId(), source, command);
    }

    public void clearCatalog() {
        // A catalog value of -1 is passed to setCatalog to clear the current catalog.
        setCatalog(-1);
    }

    /**
     * Method changes the language direction
     *
     * @param arg - Native method specific parameter
     * @return Result status
     */
    public boolean switchDirection(String arg) {
        return nativeEngine.switchDirection(getNativeId(), arg);
    }

    public int getNumberOfTranslations(int index) {
        return nativeEngine.getNumberOfTranslations(getNativeId(), index);
    }

    public int checkSubwordsState(int index, int eWordListType) {
        return nativeEngine.checkSubwordsState(getNativeId(), index, eWordListType);
    }

    public String trimStartEndDelimiters(String word) {
        return nativeEngine.trimStartEndDelimiters(getNativeId(), word);
    }

    public LinkedList<Integer> getCurrentPath() {
        return nativeEngine.getCurrentPath(getNativeId());
    }

    public int getCurrentWordPictureIndex() {
        return nativeEngine.getCurrentWordPictureIndex(getNativeId());
    }

    public int translateWord(int index) {
        return nativeEngine.translateWord(getNativeId(), index);
    }

    public int getSoundIndexByText(String text) {
        return nativeEngine.getSoundIndexByText(getNativeId(), text);
    }

    public String getHeaderString(int direction, int index) {
        return nativeEngine.getHeaderString(getNativeId(), direction, index);
    }

    public int getCurrentWordSoundIndex() {
        return nativeEngine.getCurrentWordSoundIndex(getNativeId());
    }

    public LinkedList<String> tokenizeString(String input) {
        // A null input returns a new empty list without calling native code. Any other input goes
        // to the database delimiter tokenizer.
        return input == null ? new LinkedList<String>() : nativeEngine.tokenizeStringByDatabaseDelims(getNativeId(), input);
    }

    public boolean hasTranslation(int index) {
        return nativeEngine.hasTranslation(getNativeId(), index);
    }

    public int groupSearchResultByHeadwords(int list) {
        return nativeEngine.groupSearchResultByHeadwords(getNativeId(), list);
    }

    /**
     * Converts each native TreeMap into an SldStyleInfo and keeps the native order. The map keys
     * are the setter names they feed.
     */
    public ArrayList<SldStyleInfo> getStyleInfoList() {
        ArrayList<TreeMap> nativeInfo = nativeEngine.getStyleInfo(getNativeId());
        // Sized to the native list because exactly one style object is added for each map.
        ArrayList<SldStyleInfo> infoObjects = new ArrayList<SldStyleInfo>(nativeInfo.size());
        for (TreeMap info : nativeInfo) {
            SldStyleInfo styleInfo = new SldStyleInfo();
            styleInfo.setStyleUsage(DictionaryUtils.getIntValue(info, "setStyleUsage"));
            styleInfo.setTextSizeInt(DictionaryUtils.getIntValue(info, "setTextSizeInt"));
            styleInfo.setTextSizeStr(DictionaryUtils.getStringValue(info, "setTextSizeStr"));
            styleInfo.setBold(DictionaryUtils.getIntValue(info, "setBold"));
            styleInfo.setItalic(DictionaryUtils.getIntValue(info, "setItalic"));
            styleInfo.setUnderline(DictionaryUtils.getIntValue(info, "setUnderline"));
            styleInfo.setColor(DictionaryUtils.getIntValue(info, "setColor"));
            styleInfo.setBackgroundColor(DictionaryUtils.getIntValue(info, "setBackgroundColor"));
            styleInfo.setLevel(DictionaryUtils.getIntValue(info, "setLevel"));
            styleInfo.setStyleMetaType(DictionaryUtils.getIntValue(info, "setStyleMetaType"));
            // Visibility is true only when the stored value is exactly 1. Any other number, such
            // as 2, reads as not visible.
            styleInfo.setVisible(DictionaryUtils.getIntValue(info, "setVisible") == 1);
            styleInfo.setLanguage(DictionaryUtils.getIntValue(info, "setLanguage"));

            styleInfo.setBackgroundColorAlpha(DictionaryUtils.getIntValue(info, "setBackgroundColorAlpha"));
            styleInfo.setColorAlpha(DictionaryUtils.getIntValue(info, "setColorAlpha"));
            styleInfo.setStrikethrough(DictionaryUtils.getIntValue(info, "setStrikethrough"));
            styleInfo.setFontFamely(DictionaryUtils.getIntValue(info, "setFontFamely"));
            styleInfo.setFontName(DictionaryUtils.getIntValue(info, "setFontName"));
            styleInfo.setLineHeightInt(DictionaryUtils.getIntValue(info, "setLineHeightInt"));
            styleInfo.setLineHeightStr(DictionaryUtils.getStringValue(info, "setLineHeightStr"));
            infoObjects.add(styleInfo);
        }

        return infoObjects;
    }

    public WordListHeader getWordListHeader(final int listIndex) {
        // Returns a live view bound to listIndex. Each getter queries native code again, so the
        // values reflect the current native state rather than a snapshot.
        return new WordListHeader() {
            @Override
            public int getDefaultHeaderInt() {
                // Header field 10 is read as the default integer. getSecondHeaderInt reads field
                // 11, and both type getters read field 12.
                return nativeEngine.getListHeaderInt(getNativeId(), listIndex, 10);
            }

            @Override
            public int getHeaderInt(int k) {
                return nativeEngine.getListHeaderInt(getNativeId(), listIndex, k);
            }

            @Override
            public String getHeaderString(int index, int source) {
                return JNIEngine.this.getListHeaderString(listIndex, index, source);
            }

            @Override
            public int getSecondHeaderInt() {
                return nativeEngine.getListHeaderInt(getNativeId(), listIndex, 11);
            }

            @Override
            public eWordListType getListType() {
                // Field 12 is decoded as a general list type. Any code from 0x100 to 0x1FF
                // collapses to FULL_SEARCH_TEXT.
                return eWordListType.fromCode(nativeEngine.getListHeaderInt(getNativeId(), listIndex, 12));
            }

            @Override
            public FullTextSearchType getFullTextSearchType() {
                // Reads the same field 12 as getListType, but splits the 0x100 to 0x1FF range into
                // search kinds. Calling it on a list outside that range logs an error.
                return FullTextSearchType.fromCode(nativeEngine.getListHeaderInt(getNativeId(), listIndex, 12));
            }
        };
    }

    public void resetSearch() {
        nativeEngine.resetSearch(getNativeId());
    }

    public int getCurrentIndex() {
        return nativeEngine.getCurrentIndex(getNativeId());
    }

    public void setRegistrationMode(int mode) {
        nativeEngine.setRegistrationMode(getNativeId(), mode);
    }

    public int getCurrentGlobalIndex() {
        return nativeEngine.getCurrentGlobalIndex(getNativeId());
    }

    public int localIndexToGlobalIndex(int local) {
        return nativeEngine.localIndex2GlobalIndex(getNativeId(), local);
    }

    public int getRealGlobalIndex(int index) {
        return nativeEngine.getRealGlobalIndex(getNativeId(), index);
    }

    public boolean switchCurrentDirection() {
        return nativeEngine.switchCurrentDirection(getNativeId());
    }

    public int getRealListIndex(int index) {
        return nativeEngine.getRealListIndex(getNativeId(), index);
    }

    public HeaderStringSource getHeaderStringSource() {
        // Adapter that exposes only getHeaderString and delegates to this engine's own method.
        return new HeaderStringSource() {
            @Override
            public String getHeaderString(int direction, int index) {
                return JNIEngine.this.getHeaderString(direction, index);
            }
        };
    }

    public int getMarketingTotalWordsCount() {
        return nativeEngine.getMarketingTotalWordsCount(getNativeId());
    }

    public int getRealVariantIndexByTypeVariant(int index) {
        return nativeEngine.getRealVariantIndexByTypeVariant(getNativeId(), index);
    }

    public int getDictionaryMajorVersion() {
        return nativeEngine.getDictionaryMajorVersion(getNativeId());
    }

    public boolean isMixedList(int index) {
        return nativeEngine.isMixedList(getNativeId(), index);
    }

    public int getDictionaryMinorVersion() {
        return nativeEngine.getDictionaryMinorVersion(getNativeId());
    }

    public String getMixedLanguages(int index) {
        return nativeEngine.getMixedLanguages(getNativeId(), index);
    }

    public int getRealNumberOfVariants() {
        return nativeEngine.getRealNumberOfVariants(getNativeId());
    }

    public boolean isSeparator(int index) {
        return nativeEngine.isSeparator(getNativeId(), index);
    }

    public int getLanguageFrom() {
        return nativeEngine.getLanguageFrom(getNativeId());
    }

    public Object[] getCurrentWordStylizedVariant(int index) {
        return nativeEngine.getCurrentWordStylizedVariant(getNativeId(), index);
    }

    public int getLanguageTo() {
        return nativeEngine.getLanguageTo(getNativeId());
    }

    public int getLocalizationCodeByIndex(int index) {
        return nativeEngine.getLocalizationCodeByIndex(getNativeId(), index);
    }

    public int setLocalizationByIndex(int index) {
        return nativeEngine.setLocalizationByIndex(getNativeId(), index);
    }

    public void clearTranslate() {
        nativeEngine.clearTranslate(getNativeId());
    }

    public int removeCustomList(int list) {
        return nativeEngine.removeCustomList(getNativeId(), list);
    }

    public DictionaryBrands.Brand getBrandEnum() {
        // The brand code is used as an ordinal into Brand.values(), so the enum's declaration
        // order must match the native numbering.
        return DictionaryBrands.Brand.values()[nativeEngine.getBrand(getNativeId())];
    }

    /**
     * Java-side list kinds decoded from native list type codes. Declaration order is not tied to
     * the codes, and only fromCode maps between them.
     */
    public static enum eWordListType {
        UNKNOWN,
        DICTIONARY,
        CATALOG,
        ADDITIONAL_INFO,
        REGULAR_SEARCH,
        FULL_SEARCH_TEXT,
        HIDDEN,
        DICTIONARY_FOR_SEARCH,
        MORPHOLOGY_BASE_FORM,
        MORPHOLOGY_INFLECTION_FORM,
        MORPHOLOGY_ARTICLES,
        ARTICLES_HIDE_INFO,
        FLASH_CARDS_FRONT,
        FLASH_CARDS_BACK,
        GAME_ARTICLES,
        IN_APP,
        FULL_TEXT_AUXILIARY,
        POPUP_ARTICLES,
        INTERACTIVE_INFO,
        CUSTOM,
        AUXILIARY_SEARCH;

        /**
         * Single codes and whole ranges are checked in order. For example, 0x150 gives
         * FULL_SEARCH_TEXT and 0x550 gives INTERACTIVE_INFO. Codes 0x300 to 0x3FF become
         * ADDITIONAL_INFO only if BrandSpecs accepts them and UNKNOWN otherwise, and unlisted
         * codes such as 0, 0x400 or 0x607 also give UNKNOWN.
         */
        public static eWordListType fromCode(int code) {
            return code == 0x01 ? DICTIONARY :
                    code == 0x02 ? CATALOG :
                            code == 0x03 ? ADDITIONAL_INFO :
                                    code == 0x04 ? REGULAR_SEARCH :
                                            code >= 0x100 && code <= 0x1FF ? FULL_SEARCH_TEXT :
                                                    code == 0x200 ? HIDDEN :
                                                            code == 0x201 ? DICTIONARY_FOR_SEARCH :
                                                                    code == 0x202 ? MORPHOLOGY_BASE_FORM :
                                                                            code == 0x203 ? MORPHOLOGY_INFLECTION_FORM :
                                                                                    code >= 0x300 && code <= 0x3FF ? (
                                                                                            BrandSpecs.getInstance().isAdditionalInfoType(code) ? ADDITIONAL_INFO : UNKNOWN
                                                                                    ) :
                                                                                            code >= 0x500 && code <= 0x5FF ? INTERACTIVE_INFO :
                                                                                                    code == 0x600 ? MORPHOLOGY_ARTICLES :
                                                                                                            code == 0x601 ? ARTICLES_HIDE_INFO :
                                                                                                                    code == 0x602 ? GAME_ARTICLES :
                                                                                                                            code == 0x603 ? FLASH_CARDS_FRONT :
                                                                                                                                    code == 0x604 ? FLASH_CARDS_BACK :
                                                                                                                                            code == 0x605 ? IN_APP :
                                                                                                                                                    code == 0x606 ? FULL_TEXT_AUXILIARY :
                                                                                                                                                            code == 0x60A ? POPUP_ARTICLES :
                                                                                                                                                                    code == 0x60D ? CUSTOM :
                                                                                                                                                                            code == 0x629 ? AUXILIARY_SEARCH : UNKNOWN;
        }

        /**
         * Compares by identity, which is exact for enum constants. An empty argument list returns
         * false.
         */
        public boolean matchesAny(eWordListType... types) {
            for (eWordListType type : types) {
                if (this == type) return true;
            }
            return false;
        }
    }

    public static enum AlphabetType {
        EAlphabet_Standard,
        EAlphabet_Chin_Hierogliph,
        EAlphabet_Chin_Pinyin,
        EAlphabet_Japa_Kana,
        EAlphabet_Japa_Kanji,
        EAlphabet_Japa_Romanji,
        EAlphabet_Kore_Hangul,
        EAlphabet_Kore_Pinyin,
        EAlphabet_Unknown;

        /**
         * Codes 0 to 7 map to the constants in declaration order, and every other value gives
         * EAlphabet_Unknown.
         */
        public static AlphabetType fromCode(int alphabetTypeByText) {
            return alphabetTypeByText == 0 ? EAlphabet_Standard :

                    alphabetTypeByText == 1 ? EAlphabet_Chin_Hierogliph :
                            alphabetTypeByText == 2 ? EAlphabet_Chin_Pinyin :

                                    alphabetTypeByText == 3 ? EAlphabet_Japa_Kana :
                                            alphabetTypeByText == 4 ? EAlphabet_Japa_Kanji :
                                                    alphabetTypeByText == 5 ? EAlphabet_Japa_Romanji :

                                                            alphabetTypeByText == 6 ? EAlphabet_Kore_Hangul :
                                                                    alphabetTypeByText == 7 ? EAlphabet_Kore_Pinyin :
                                                                            EAlphabet_Unknown;
        }
    }

    /**
     * Each group lists the alphabet types of one script family. Arrays.asList makes these lists
     * fixed-size.
     */
    public static final List<AlphabetType> chineseAlphabets = Arrays.asList(AlphabetType.EAlphabet_Chin_Pinyin, AlphabetType.EAlphabet_Chin_Hierogliph);
    public static final List<AlphabetType> koreanAlphabets = Arrays.asList(AlphabetType.EAlphabet_Kore_Pinyin, AlphabetType.EAlphabet_Kore_Hangul);
    public static final List<AlphabetType> japaneseAlphabets = Arrays.asList(AlphabetType.EAlphabet_Japa_Romanji, AlphabetType.EAlphabet_Japa_Kana, AlphabetType.EAlphabet_Japa_Kanji);

    /**
     * alphabetGroups and languages are index-aligned: position 0 is Chinese, 1 is Korean and 2 is
     * Japanese. Reordering one list without the other breaks that pairing. Both fields are
     * non-final and can be reassigned.
     */
    public static List<List<AlphabetType>> alphabetGroups = Arrays.asList(chineseAlphabets, koreanAlphabets, japaneseAlphabets);
    public static List<Language> languages = Arrays.asList(Language.Chinese, Language.Korean, Language.Japanese);

    /**
     * Holds the two values returned by getRealIndexes: the real index and its sub-index.
     */
    public static class RealIndexPair {
        public int realIndex;
        public int realSubIndex;

        public RealIndexPair(int realIndex, int realSubIndex) {
            this.realIndex = realIndex;
            this.realSubIndex = realSubIndex;
        }
    }

    public static enum FullTextSearchType {
        FullTextSearchBase,
        FullTextSearchHeadword,
        FullTextSearchContent,
        FullTextSearchTranslation,
        FullTextSearchExample,
        FullTextSearchDefinition,
        FullTextSearchPhrase,
        FullTextSearchIdiom,
        FullTextSearchLast,
        FullTextSearchUndefined,
        NotFullTextSearch;

        /**
         * Only codes from 0x100 to 0x1FF are search lists. 0x100 through 0x170 in steps of 0x10
         * and 0x1FF each have a constant, and other codes in the range, such as 0x155, become
         * FullTextSearchUndefined.
         */
        public static FullTextSearchType fromCode(int type) {
            FullTextSearchType result;
            if (type >= 0x100 && type <= 0x1FF)
                switch (type) {
                    case 0x100:
                        result = FullTextSearchBase;
                        break;
                    case 0x110:
                        result = FullTextSearchHeadword;
                        break;
                    case 0x120:
                        result = FullTextSearchContent;
                        break;
                    case 0x130:
                        result = FullTextSearchTranslation;
                        break;
                    case 0x140:
                        result = FullTextSearchExample;
                        break;
                    case 0x150:
                        result = FullTextSearchDefinition;
                        break;
                    case 0x160:
                        result = FullTextSearchPhrase;
                        break;
                    case 0x170:
                        result = FullTextSearchIdiom;
                        break;
                    case 0x1FF:
                        result = FullTextSearchLast;
                        break;
                    default:
                        result = FullTextSearchUndefined;
                        break;
                }
            else {
                // Codes outside the range, for example 0x01 for a dictionary list, give
                // NotFullTextSearch and write an error log entry on every such call.
                result = NotFullTextSearch;
                Log.e("shdd", String.format("eWordListTypeFts error. Only FTS list types available (type >= 0x100 && type <= 0x1FF) now type is(hex):%x", type));
            }
            return result;

        }

    }
}
