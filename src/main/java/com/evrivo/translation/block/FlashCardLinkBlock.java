/*
 * Interactive flash-card link block, built either from start/end and line/column positions or from
 * the usual style, text and type.
 */
package com.evrivo.translation.block;

public class FlashCardLinkBlock extends BaseBlock {
    public int startIndex;
    public int endIndex;
    public int lineIndex;
    public int columnIndex;
    public boolean hidden = false;

    /**
     * Fixes style 0, empty text and the flash-card link type, so length is 0 and hidden stays
     * false.
     */
    public FlashCardLinkBlock(int startIndex, int endIndex, int lineIndex, int columnIndex) {
        super(0, "", BlockType.EBlockTypeFlashCardLink);
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.lineIndex = lineIndex;
        this.columnIndex = columnIndex;
    }

    public FlashCardLinkBlock(int styleIndex, String text, BlockType type) {
        super(styleIndex, text, type);
    }

    @Override
    public boolean isInteractive() {
        return true;
    }
}
