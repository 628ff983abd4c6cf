/*
 * Carries extra page data alongside rendered HTML: UI element blocks, flash card links, a running
 * head query and a list of running head blocks. Each list getter returns a fresh copy, so changing
 * what it returns leaves the stored list alone, while each setter stores the caller's own list.
 */
package com.evrivo.translation;

import com.evrivo.translation.block.AboutBlock;
import com.evrivo.translation.block.FlashCardLinkBlock;
import com.evrivo.translation.block.IdentifiedBlock;

import java.util.ArrayList;
import java.util.List;

public class AdditionalHtmlInfo {
    /**
     * Each list starts empty; if a setter is given null, the matching getter throws, because the
     * ArrayList copy constructor rejects null.
     */
    private List<IdentifiedBlock> uiElementBlocks = new ArrayList<IdentifiedBlock>();
    private List<FlashCardLinkBlock> flashCardLinks = new ArrayList<FlashCardLinkBlock>();
    private WordPairQuery runningHead;
    private List<AboutBlock> runningHeadList = new ArrayList<AboutBlock>();

    public List<FlashCardLinkBlock> getFlashCardLinks() {
        return new ArrayList<FlashCardLinkBlock>(flashCardLinks);
    }

    public void setFlashCardLinks(List<FlashCardLinkBlock> flashCardLinks) {
        this.flashCardLinks = flashCardLinks;
    }

    public void setRunningHead(WordPairQuery runningHead) {
        this.runningHead = runningHead;
    }

    public WordPairQuery getRunningHead() {
        return runningHead;
    }

    public void setUiElementBlocks(List<IdentifiedBlock> uiElementBlocks) {
        this.uiElementBlocks = uiElementBlocks;
    }

    public List<IdentifiedBlock> getUiElementBlocks() {
        return new ArrayList<IdentifiedBlock>(uiElementBlocks);
    }

    public void setRunningHeadList(List<AboutBlock> runningHeadList) {
        this.runningHeadList = runningHeadList;
    }

    public List<AboutBlock> getRunningHeadList() {
        return new ArrayList<AboutBlock>(runningHeadList);
    }

    @Override
    public String toString() {
        // Only the UI blocks, flash card links and running head query appear in the text; the
        // running head list is left out.
        return "AdditionalHtmlInfo{" +
            "mUiElementBlocks=" + uiElementBlocks +
            ", mFlashCardsLinkList=" + flashCardLinks +
            ", mRunningHeads=" + runningHead +
            '}';
    }
}
