/*
 * Marks blocks of a rendered article as highlighted, working backwards along each block's
 * previousBlock chain. highlightWords passes a word list to markMatches. markMatches picks a start
 * block, which is a headword run found by findBlockMatchingWords, a link whose url equals the
 * word's transcription, or the given block. It also picks a stop block kept in lastBlock,
 * highlights the textual blocks whose text run matches a word, and then recurses from lastBlock.
 * highlightPairs instead sets highlightedLabel on link blocks found by url, and both entry points
 * do nothing when the key_highlight preference, on by default, is off.
 */
package com.evrivo.translation;

import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseBooleanArray;

import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;
import com.evrivo.preferences.Preferences;
import com.evrivo.translation.block.BaseBlock;
import com.evrivo.translation.block.LinkBlock;
import com.evrivo.translation.block.ListBlock;
import com.evrivo.translation.block.OffsetBlock;
import com.evrivo.translation.html.HtmlRenderer;
import com.evrivo.wrappers.engine.JNIEngine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Highlighter {

    private ArticleHtmlBuilder context;
    private HtmlRenderer renderer;
    /**
     * Stop marker shared by the search helpers and markMatches: findBlockMatchingWords clears it,
     * matchesWordsFrom sets it to the block after a matched run, the scan in markMatches stops
     * before it and the next pass restarts from it; null means scan to the start of the chain.
     */
    private BaseBlock lastBlock;

    public Highlighter(ArticleHtmlBuilder context, HtmlRenderer renderer) {
        this.context = context;
        this.renderer = renderer;
    }

    /**
     * Returns 0 on a match; when the dictionary orders the word equal to the empty string the
     * comparison falls back to compareTextIgnoreCase.
     */
    private int lookupMatch(Dictionary dictionary, String textA, String textB) {
        if (0 == dictionary.compare(textA, "")) {
            return dictionary.compareTextIgnoreCase(textA, textB);
        }
        return dictionary.compare(textA, textB);
    }

    /**
     * Builds the set of style heights, as returned by getStyleHeight, whose blocks may be
     * highlighted in scope ALL; one key set serves regular-search and full-text auxiliary lists or
     * an active word, the other every remaining word, and keys not put read as false.
     */
    private SparseBooleanArray getAllowedBlockTypes() {
        SparseBooleanArray sparseBooleanArray = new SparseBooleanArray();
        WordItem currentWord = context.getCurrentWord();
        JNIEngine.eWordListType wordListType = currentWord.getWordListType();
        if (wordListType == JNIEngine.eWordListType.REGULAR_SEARCH ||
                wordListType == JNIEngine.eWordListType.FULL_TEXT_AUXILIARY
               || currentWord.isActive()) {

            sparseBooleanArray.put(5, true);
            sparseBooleanArray.put(6, true);

            sparseBooleanArray.put(11, true);
            sparseBooleanArray.put(12, true);
            sparseBooleanArray.put(13, true);
            sparseBooleanArray.put(14, true);

            sparseBooleanArray.put(33, true);
            sparseBooleanArray.put(34, true);

            sparseBooleanArray.put(42, true);
            sparseBooleanArray.put(43, true);
        } else {
            sparseBooleanArray.put(1, true);
            sparseBooleanArray.put(2, true);
            sparseBooleanArray.put(3, true);
            sparseBooleanArray.put(4, true);

        }
        return sparseBooleanArray;
    }

    /**
     * Returns the nearest textual block strictly before the given one, never the given block
     * itself, or null for a null start or when no earlier block is textual.
     */
    private BaseBlock findNextFlaggedBlock(BaseBlock flaggedBlock) {
        if (flaggedBlock != null) {
            for (BaseBlock previousBlock = flaggedBlock; previousBlock.previousBlock != null; previousBlock = previousBlock.previousBlock) {
                if (previousBlock.previousBlock.isTextual) {
                    return previousBlock.previousBlock;
                }
            }
        }
        return null;
    }

    /**
     * Returns the nearest link block at or before the start whose url equals the given url, or
     * null when no link matches.
     */
    private BaseBlock findLabelBlock(BaseBlock baseBlock, String url) {
        BaseBlock block = baseBlock;
        // Blocks that are not LinkBlock or whose url is null are passed over, so a null url
        // argument walks to the end of the chain and returns null.
        while (block != null && !(block instanceof LinkBlock && ((LinkBlock) block).url != null && ((LinkBlock) block).url.equals(url))) {
            block = block.previousBlock;
        }
        return block;
    }

    /**
     * Splits at characters for which context.isWordChar returns true; those characters are dropped
     * and only non-empty runs between them are kept. With such characters at indexes 1 and 2 of a
     * five-character string, the result is the substrings [0,1) and [3,5), and an empty string
     * gives an empty list.
     */
    private List<String> splitWords(String str) {
        ArrayList arrayList = new ArrayList();
        int length = str.length();
        int i = 0;
        int i2 = 0;
        while (i2 < length) {
            if (context.isWordChar(str.charAt(i2))) {
                if (i != i2) {
                    arrayList.add(str.substring(i, i2));
                }
                i = i2 + 1;
            }
            i2++;
        }
        if (i < length) {
            arrayList.add(str.substring(i, length));
        }
        return arrayList;
    }

    /**
     * matchOnceReentering marks a recursive pass and matched says whether an earlier pass already
     * highlighted something; together they drive the brand's highlight-once setting.
     */
    private void markMatches(List<String> words, BaseBlock baseBlock, boolean matchOnceReentering,
                             boolean matched) {
        BaseBlock labelBlock;
        Dictionary dictionary = context.getDictionary();
        BrandSpecs.ScopeMode scopeMode = BrandSpecs.getInstance().getScopeMode();
        // In scope ALL both values are null, so the anchors are skipped and the scan starts at the
        // given block and runs to the start of the chain.
        String transcription = BrandSpecs.ScopeMode.ALL.equals(scopeMode) ? null : this.context.getCurrentWord().getTranscription();
        String headwordMatches = BrandSpecs.ScopeMode.ALL.equals(scopeMode) ? null : this.context.getHeadword();
        BaseBlock foundTranscriptionBlock = transcription != null ? findLabelBlock(baseBlock, transcription) : null;
        // The headword is searched first behind the transcription link, then from the given block;
        // a hit moves the start to that run and leaves lastBlock at the block after it.
        if (!TextUtils.isEmpty(headwordMatches)) {
            labelBlock = foundTranscriptionBlock != null ? findBlockMatchingWords(foundTranscriptionBlock, headwordMatches) : null;
            if (labelBlock == null) {
                labelBlock = findBlockMatchingWords(baseBlock, headwordMatches);
            }
        } else {
            if (foundTranscriptionBlock != null) {
                // Without a headword the start moves from the transcription link to the first
                // textual block before it.
                foundTranscriptionBlock = findNextFlaggedBlock(foundTranscriptionBlock);
            }
            labelBlock = null;
        }
        if (labelBlock == null) {
            if (foundTranscriptionBlock != null) {
                // this pass stops at the block preceding the next link block
                this.lastBlock = foundTranscriptionBlock.previousBlock;
                while (this.lastBlock != null && !(this.lastBlock.previousBlock instanceof LinkBlock)) {
                    this.lastBlock = this.lastBlock.previousBlock;
                }
                baseBlock = foundTranscriptionBlock;
            } else {
                // On a recursive pass with no anchor, scanning goes on only when highlight-once is
                // on and nothing has matched yet; the first pass never returns here.
                if (matchOnceReentering && (!BrandSpecs.getInstance().isHighlightOnce() || matched)) {
                    return;
                }
                this.lastBlock = null;
            }
        } else {
            baseBlock = labelBlock;
        }
        SparseBooleanArray allowedBlockTypes = getAllowedBlockTypes();
        // The style filter applies only in scope ALL; lastBlock itself is not scanned.
        for (BaseBlock block = baseBlock; block != null && !block.equals(this.lastBlock); block = block.previousBlock) {
            if (block.isTextual
                    && (!BrandSpecs.ScopeMode.ALL.equals(scopeMode) || isBlockAllowed(allowedBlockTypes, block))) {
                for (String textA : words) {
                    String textRun = this.renderer.getTextRun((OffsetBlock) block, false);
                    if (!TextUtils.isEmpty(textRun)
                            && lookupMatch(dictionary, textA, textRun) == 0) {
                        block.highlighted = true;
                        this.renderer.markHighlight(block, true);
                        // With highlight-once on, the first hit of a recursive pass that follows
                        // no earlier match ends all highlighting; otherwise every matching block
                        // is marked.
                        if (matchOnceReentering
                                && BrandSpecs.getInstance().isHighlightOnce()
                                && !matched) {
                            return;
                        }
                        matched = true;
                    }
                }
            }
        }
        if (this.lastBlock != null) {
            // Starts a new pass from the stop block, carrying whether anything matched so far.
            markMatches(words, this.lastBlock, true, matched);
        }
    }

    private boolean isBlockAllowed(SparseBooleanArray allowedTypes, BaseBlock baseBlock) {
        // Blocks whose mapped style height is not a key in the set count as not allowed.
        return allowedTypes.get(this.context.getStyleHeight(baseBlock.styleIndex), false);
    }

    /**
     * Checks that the words equal the text runs of consecutive textual blocks going back from
     * initialBlock, using plain compare rather than lookupMatch. Each matched block is passed to
     * markHighlight with false, and the step continues from the block that call returns. Fails on
     * the first mismatch or when blocks run out before words do.
     */
    private boolean matchesWordsFrom(final BaseBlock initialBlock, List<String> words, Dictionary dictionary) {
        Iterator<String> iterator = words.iterator();
        BaseBlock baseBlock;
        for (baseBlock = initialBlock; iterator.hasNext() && baseBlock != null;
             baseBlock = findNextFlaggedBlock(this.renderer.markHighlight(baseBlock, false))) {
            if (dictionary.compare(iterator.next(), this.renderer.getTextRun((OffsetBlock) baseBlock, false)) != 0) {
                return false;
            }
        }
        if (iterator.hasNext()) {
            return false;
        }
        // lastBlock becomes the block after the run, possibly null, which markMatches then uses as
        // its stop.
        this.lastBlock = baseBlock;
        return true;
    }

    private BaseBlock findBlockMatchingWords(BaseBlock baseBlock, String str) {
        BaseBlock match = null;
        this.lastBlock = null;
        if (!TextUtils.isEmpty(str)) {
            Dictionary dictionary = this.context.getDictionary();
            List<String> words = this.splitWords(str);
            // A non-textual start is replaced by its nearest textual predecessor, and after each
            // failed attempt the candidate moves one textual block back.
            BaseBlock candidate = !baseBlock.isTextual ? findNextFlaggedBlock(baseBlock) : baseBlock;
            while (candidate != null && !words.isEmpty()) {
                if (this.matchesWordsFrom(candidate, words, dictionary)) {
                    match = candidate;
                    break;
                } else {
                    candidate = findNextFlaggedBlock(candidate);
                }
            }
        }
        return match;
    }


    public void highlightPairs(List<Pair<String, String>> pairs, BaseBlock baseBlock) {

        if (!Preferences.getBooleanWithDefault("key_highlight", true)) {
            return;
        }
        for (Pair<String, String> pair : pairs) {
            // Both urls are looked up from baseBlock, and a pair is skipped unless both link
            // blocks exist.
            BaseBlock firstLabel = findLabelBlock(baseBlock, pair.first);
            BaseBlock secondLabel = findLabelBlock(baseBlock, pair.second);
            if (firstLabel != null && secondLabel != null) {
                BaseBlock block = firstLabel;
                boolean labelsBeforeListItem = false;
                // In the HTML-table list style, the walk goes back from the first label toward the
                // second, and the first non-label block decides: only a list item sets the flag.
                // If the second label never follows, the walk ends at null.
                if (BrandSpecs.ListStyle.AsHtmlTable.equals(BrandSpecs.getInstance().getListStyle())) {
                    while (block != null && !block.equals(secondLabel)) {
                        if (!block.type.equals(BaseBlock.BlockType.EBlockTypeLabel)) {
                            labelsBeforeListItem = block.type.equals(BaseBlock.BlockType.EBlockLi);
                            break;
                        }
                        block = block.previousBlock;
                    }
                }
                if (labelsBeforeListItem) {
                    // Marks each unordered list item from the first label up to, not including,
                    // the second with 1; the label blocks themselves are not list items and stay
                    // unmarked.
                    while (firstLabel != null && !firstLabel.equals(secondLabel)) {
                        if (firstLabel.type.equals(BaseBlock.BlockType.EBlockLi) && !((ListBlock) firstLabel).ordered) {
                            firstLabel.highlightedLabel = 1;
                        }
                        firstLabel = firstLabel.previousBlock;
                    }
                } else {
                    // Otherwise the first label gets 1 and the second gets 2.
                    firstLabel.highlightedLabel = 1;
                    secondLabel.highlightedLabel = 2;
                }
            }
        }
    }

    public void highlightWords(List<String> words, BaseBlock baseBlock) {
        if (!Preferences.getBooleanWithDefault("key_highlight", true)) {
            return;
        }
        // An empty list leaves every block unchanged.
        if (!words.isEmpty()) {
            markMatches(words, baseBlock, false, false);
        }
    }
}
