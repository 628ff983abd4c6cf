/*
 * Dictionary helpers built on the engine: testing whether an article passes a block filter,
 * finding a sibling word list for Chinese, Japanese or Korean dictionaries, packing four-character
 * codes, highlighting known words and reading article keys. Most methods that move the dictionary
 * to another list wrap the move in a DictionarySnapshot capture and restore, so the caller's
 * selection survives. isCardSearchable instead swaps the engine's listeners around its navigation.
 * In both checks, BlockFilter is installed as the engine's sound listener while an entry is
 * committed, and its isMatched result is read afterwards.
 */
package com.torvibex.container.util;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;

import com.torvibex.container.flashcard.model.ArticleRef;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.CoreController;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionarySnapshot;
import com.evrivo.core.Language;
import com.evrivo.core.TranslationListener;
import com.evrivo.core.WordItem;
import com.evrivo.translation.block.AboutBlock;
import com.evrivo.translation.block.BaseBlock;
import com.evrivo.translation.block.IdentifiedBlock;
import com.evrivo.translation.html.HtmlRenderer;
import com.evrivo.translation.ArticleHtmlBuilder.ArticleLinks.ArticleLink;
import com.evrivo.translation.ArticleHtmlBuilder.ArticleLinks.LinkType;
import com.evrivo.wrappers.engine.JNIEngine.AlphabetType;
import com.evrivo.wrappers.engine.JNIEngine.eWordListType;
import com.evrivo.wrappers.engine.WordListHeader;

import java.util.Map;
import java.util.Set;

public class DictionaryUtils {

    /**
     * Listener that inspects translation blocks. The most recent AboutBlock or IdentifiedBlock
     * decides isMatched, by passing its aboutText or label to HtmlRenderer.isInApp.
     */
    private static class BlockFilter extends TranslationListener {
        private int blockCount = 0;
        private boolean matched = false;

        public BlockFilter(Context context, Dictionary dict) {
            super(context, dict);
        }

        private boolean isSupportedBlock(BaseBlock block) {
            if (block instanceof AboutBlock) {
                return HtmlRenderer.isInApp(((AboutBlock) block).aboutText);
            } else if (block instanceof IdentifiedBlock) {
                return HtmlRenderer.isInApp(((IdentifiedBlock) block).label);
            }

            // Only accept calls this, and only after the same type check, so this throw is not
            // reached from inside the class.
            throw new IllegalArgumentException("Method support only InfoBlock & UiElementBlock");
        }

        public boolean isMatched() {
            return matched;
        }

        // Records the check of info and UI element blocks; other blocks are only counted
        @Override
        public boolean accept(BaseBlock block) {
            if (block instanceof AboutBlock || block instanceof IdentifiedBlock) {
                // Each checked block overwrites matched, so the result reflects the last one seen.
                // accept returns true when that block failed the check.
                matched = isSupportedBlock(block);
                return !matched;
            }

            // Returns false for the first 101 blocks of other types and true from the 102nd on,
            // because the old count is compared before the increment.
            return blockCount++ > 100;
        }
    }

    public static class WordChecker {
        /**
         * Resolves articleRef in its own list, marks the item and turns off its example, bookmark,
         * sound, visibility and display flags, then runs the filter over the committed entry. No
         * snapshot is taken, so the dictionary stays on articleRef.listId afterwards.
         */
        public static boolean isCardSearchable(ArticleRef articleRef, Dictionary dict) {
            BlockFilter langFilter = new BlockFilter(LaunchApplication.getInstance(), dict);
            dict.selectList(articleRef.listId);
            dict.resetSearch();

            WordItem item = dict.getWordItem(articleRef);
            item.setExampled(false);
            item.setMarked(true);
            item.withBookmarked(false);
            item.setRank(-1);
            item.setSpeakable(false);
            item.setVisible(false);

            item.getDisplayOptions().setEnabled(false);

            langFilter.translateItem(item);
            // The filter is attached as sound listener, and the core listener detached, only
            // around setPath and commitIndex. The saved core listener is put back afterwards, so
            // the engine ends with the controller it had before.
            dict.getEngine().setSoundListener(langFilter);
            CoreController saved = dict.getEngine().getCoreListener();
            dict.getEngine().setCoreListener(null);
            dict.setPath(item.getPathIds());
            dict.commitIndex(item.getPosition());
            dict.getEngine().setSoundListener(null);
            dict.getEngine().setCoreListener(saved);
            return langFilter.isMatched();
        }

        /**
         * Runs the word's article through the block filter.
         * @param item word of dictionary
         * @return result reported by the block filter
         */
        public static boolean isWordSearchable(WordItem item, Dictionary dict) {
            // The snapshot is captured before switching to the item's list. restore therefore
            // returns the dictionary to the caller's captured state after commitIndex has driven
            // the filter.
            BlockFilter langFilter = new BlockFilter(LaunchApplication.getInstance(), dict);
            langFilter.translateItem(item);
            DictionarySnapshot snapshot = DictionarySnapshot.capture(dict);
            dict.getEngine().setSoundListener(langFilter);

            dict.selectList(item.getDictionaryId());
            dict.resetSearch();
            dict.setPath(item.getPathIds());
            dict.commitIndex(item.getPosition());

            dict.getEngine().setSoundListener(null);
            snapshot.restore();

            return langFilter.isMatched();
        }
    }

    /*
    Swaps the byte ordering of a 32-bit number of type int.
    */
    public static int swapBytes(int value)
    {
        int b1 = (value >>>  0) & 0xff;
        int b2 = (value >>>  8) & 0xff;
        int b3 = (value >>> 16) & 0xff;
        int b4 = (value >>> 24) & 0xff;

        // Example: 0x11223344 becomes 0x44332211. Masking each extracted byte keeps the sign bit
        // of negative inputs from spreading.
        return b1 << 24 | b2 << 16 | b3 << 8 | b4 << 0;
    }

    public static int findDuplicateIndex(Dictionary dict, final int indexToDictionary, String headword)
    {
        // Stays -1 unless the list at indexToDictionary has Chinese, Japanese or Korean as its
        // main language. In that case the method looks for another dictionary list with the same
        // main and helper codes and the headword's alphabet.
        int dupIndex = -1;

        // Packed the same way as the header integers so they can be compared with
        // getDefaultHeaderInt directly.
        final int SC = packFourCc(Language.Chinese.getFourCc()),
                            JP = packFourCc(Language.Japanese.getFourCc()),
                            KR = packFourCc(Language.Korean.getFourCc());

        WordListHeader listHeader = dict.getWordListHeader(indexToDictionary);
        int mainLangCode = listHeader.getDefaultHeaderInt();

        if (mainLangCode == SC || mainLangCode == JP || mainLangCode == KR)
        {
            int helperLangCode = listHeader.getSecondHeaderInt();
            AlphabetType alphabet = AlphabetType.EAlphabet_Unknown;

            // A null or blank headword leaves the alphabet unknown, and the branches below replace
            // it with the language's default.
            if (null == headword)
                headword = "";
            else
                headword = headword.trim();

            if (headword.length() > 0)
                alphabet = dict.getAlphabetTypeByText(headword);

            // Any alphabet not valid for the language falls back to a default: Hierogliph for
            // Chinese, Kana for Japanese, Hangul for Korean. Example: a headword detected as none
            // of the Japanese alphabets is treated as Kana.
            if (mainLangCode == SC)
            {
                if (alphabet != AlphabetType.EAlphabet_Chin_Pinyin &&
                    alphabet != AlphabetType.EAlphabet_Chin_Hierogliph)
                {
                    alphabet = AlphabetType.EAlphabet_Chin_Hierogliph;
                }
            }
            else if (mainLangCode == JP)
            {
                if (alphabet != AlphabetType.EAlphabet_Japa_Kana    &&
                    alphabet != AlphabetType.EAlphabet_Japa_Kanji   &&
                    alphabet != AlphabetType.EAlphabet_Japa_Romanji)
                {
                    alphabet = AlphabetType.EAlphabet_Japa_Kana;
                }
            }
            else if (mainLangCode == KR)
            {
                if (alphabet != AlphabetType.EAlphabet_Kore_Hangul &&
                    alphabet != AlphabetType.EAlphabet_Kore_Pinyin)
                {
                    alphabet = AlphabetType.EAlphabet_Kore_Hangul;
                }
            }

            int listCount = dict.getListCount();

            // Stops at the first list that meets all four conditions, which may be
            // indexToDictionary itself.
            for (dupIndex = 0; dupIndex < listCount; ++dupIndex)
            {
                WordListHeader header = dict.getWordListHeader(dupIndex);

                if (header.getListType() == eWordListType.DICTIONARY &&
                    header.getDefaultHeaderInt() == mainLangCode &&
                    header.getSecondHeaderInt() == helperLangCode &&
                    dict.getAlphabetType(dupIndex) == alphabet)
                {
                    break;
                }
            }

            // Gives -1 when nothing matched or when the first match is the starting list, so any
            // other result is always a different list from indexToDictionary.
            if (dupIndex >= listCount || dupIndex == indexToDictionary)
                dupIndex = -1;
        }

        return dupIndex;
    }

    // Packs string of length 4 to 32 bit integer.
    //
    public static int packFourCc(String cc)
    {
        int intCode = 0;

        // Needs at least four characters, since charAt throws otherwise. Extra characters are
        // ignored and each char keeps only its low 8 bits. Example: "ABCD" packs to 0x41424344,
        // with 'A' in the top byte.
        for (int i = 0; i < 4; i++)
        {
            int left_shift_size = 32 - (i + 1) * 8;
            intCode |= (((int)cc.charAt(i) & (int) 0xff) << left_shift_size);
        }

        return intCode;
    }

    // Unpacks 32 bit integer to string of length 4.
    //
    public static String unpackFourCc(int packedCc)
    {
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < 4; i++)
        {
            int right_shift_size = 32 - (i + 1) * 8;
            // Masking after the arithmetic shift drops the copied sign bits. So 0x41424344 unpacks
            // back to "ABCD", and negative codes still yield four characters.
            char ch = (char)((packedCc >> right_shift_size) & (int) 0xff);
            builder.append(ch);
        }

        return builder.toString();
    }

    public static SpannableString highlightKnownWords(SpannableString spanStr, Set<String> known, Dictionary dict) {
        // Spans are applied to this copy, and the input string is not modified.
        SpannableString out = new SpannableString(spanStr);

        int lenght = spanStr.length();

        int wordStart = 0;
        // Runs up to i == length, so the segment ending at the end of the text is also checked. A
        // position closes a segment when isWordCharacter returns true for its character. Example:
        // with such a character at 3 in text of length 7, the segments are [0,3) and [4,7).
        for (int i = 0; i <= lenght; ++i) {
            if (i == lenght || dict.isWordCharacter(spanStr.charAt(i))) {
                if (i > wordStart) {
                    CharSequence s = spanStr.subSequence(wordStart, i);
                    // A segment that dict.compare treats as equal to the empty string is matched
                    // with compareTextIgnoreCase instead of compare.
                    boolean strEmpty = dict.compare(String.valueOf(s), "") == 0;
                    boolean bfound = false;
                    // Scans known linearly for each segment and stops at the first hit, so the
                    // cost grows with segments times known words.
                    for(String word : known) {
                        if ((!strEmpty && dict.compare(word, String.valueOf(s)) == 0) ||
                                strEmpty && dict.compareTextIgnoreCase(word, String.valueOf(s)) == 0) {
                            bfound = true;
                            break;
                        }
                    }
                    if (bfound) {
                        BrandSpecs.getInstance().applyHighlight(out, wordStart, i);
                    }
                    // Both branches move the start past the closing character, so two closing
                    // characters in a row produce no empty segment.
                    wordStart = i + 1;
                }
                else
                    wordStart = i + 1;
            }
        }

        return out;
    }

    public static Dictionary getActiveDictionary(CoreController coreController) {
        Dictionary activeDictionary = coreController.getCurrentDictionary();
        // Keeps the current dictionary only if it has a reverse direction. Otherwise it falls back
        // to the dictionary of the first list id. A null current dictionary is returned as null.
        if (activeDictionary != null && !activeDictionary.hasReverseDirection()) {
            activeDictionary = coreController.getDictionaryById(coreController.getDictionaries().getFirstListId());
        }
        return activeDictionary;
    }

    public static ArticleLink findArticle(Dictionary dictionary, byte[] articleBytes) {
        DictionarySnapshot lastSnapshot = DictionarySnapshot.capture(dictionary);
        int articleIndex = dictionary.findIndex(articleBytes);
        ArticleLink link = null;
        if (articleIndex >= 0) {
            // The list id is read before restore, so the link points to the list that findIndex
            // left selected. The snapshot is restored only when an index was found.
            link = new ArticleLink(LinkType.ARTICLE, dictionary.getCurrentListId(), articleIndex, null);
            lastSnapshot.restore();
        }
        return link;
    }

    /**
     * Returns null when properties is not a Map, the key is missing, or its value is not a String.
     */
    public static String getStringValue(Object properties, String key) {
        if (properties instanceof Map) {
            Object property = ((Map) properties).get(key);
            if (property instanceof String) {
                return (String) property;
            }
        }
        return null;
    }

    /**
     * Assigns and tests headword in one expression. A null or empty headword never matches, not
     * even an empty query.
     */
    public static boolean isExactMatch(Dictionary dict, WordItem item, String queryWord) {
        final String headword;
        return !TextUtils.isEmpty(headword = item.getHeadword()) && dict.compare(headword, queryWord) == 0;
    }

    public static boolean hasExactWord(Dictionary dict, String word, boolean separateHomographs) {
        // The lookup result counts only if WordItem.isValidItem accepts it and its headword
        // compares equal to word under dict.compare.
        WordItem item = dict.getWordItem(word, -1, separateHomographs);

        return WordItem.isValidItem(item) && isExactMatch(dict, item, word);
    }

    public static boolean isWordSearchable(WordItem wordItem, Dictionary dict) {
        // Short-circuits: outside demo mode, or for untranslated items, it returns true without
        // running isCardSearchable, which moves the dictionary to the item's list.
        return !LaunchApplication.isDemoMode() ||
                !wordItem.isTranslated() ||
                WordChecker.isCardSearchable(ArticleRef.fromWordItem(wordItem), dict);
    }

    public static byte[] getArticleBytes(Dictionary dictionary, ArticleLink article) {
        // The selection is captured first and restored after the key is read, so the switch to
        // article.listId does not change the caller's list.
        DictionarySnapshot lastSnapshot = DictionarySnapshot.capture(dictionary);
        dictionary.selectList(article.listId);
        dictionary.resetSearch();

        byte[] result = dictionary.getEngineKey(article.entryId);

        lastSnapshot.restore();

        return result;
    }

    /**
     * Returns 0 for a non-Map, a missing key or a non-Integer value, so a stored 0 looks the same
     * as a missing entry.
     */
    public static int getIntValue(Object properties, String key) {
        if (properties instanceof Map) {
            Object property = ((Map) properties).get(key);
            if (property instanceof Integer) {
                return (Integer) property;
            }
        }
        return 0;
    }
}
