/*
 * Text block with a token order that can be copied whole, or copied so that its text starts at a
 * character offset.
 */
package com.evrivo.translation.block;

public class OffsetBlock extends BaseBlock {
    public int tokenOrder;

    public OffsetBlock() {
    }

    public OffsetBlock(int styleIndex, String text, BlockType type, int tokenOrder) {
        super(styleIndex, text, type);
        this.tokenOrder = tokenOrder;
    }

    /**
     * Copies style, text, type, the link and text flags, length, language, highlight and token
     * order; CSS fields, neighbour links, inHideControl and highlightedLabel keep their defaults.
     */
    public OffsetBlock(OffsetBlock block) {
        styleIndex = block.styleIndex;
        text = block.text;
        type = block.type;
        isTextual = block.isTextual;
        allowLink = block.allowLink;
        wwwLink = block.wwwLink;
        length = block.length;
        language = block.language;
        highlighted = block.highlighted;
        tokenOrder = block.tokenOrder;
    }

    /**
     * Copy of the block whose text starts at the given offset.
     */
    public OffsetBlock(OffsetBlock block, int offset) {
        this(block);
        // Example: "hello" with length 5 and offset 2 gives "llo" with length 3; the offset must
        // lie within the text or substring throws.
        length = block.length - offset;
        text = block.text.substring(offset);
    }
}
