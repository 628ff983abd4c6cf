/*
 * Common state for each block of a rendered article: style index, text, type tag, flags for links,
 * highlighting and hide controls, CSS data and links to neighbouring blocks. The three-argument
 * constructor stores its inputs and derives length from the text. Subclasses call it, some passing
 * a fixed BlockType and others forwarding the caller's. isInteractive and isVisibleCss return
 * false here and are overridden by subclasses that respond to taps or show CSS, and those CSS
 * overrides share the test in hasCssEntry.
 */
package com.evrivo.translation.block;

import android.text.TextUtils;

public abstract class BaseBlock {
    public int styleIndex;
    public String text;
    public BlockType type;

    /**
     * Set from text only during construction; assigning text later leaves it unchanged.
     */
    public int length;
    public int language;
    public boolean wwwLink;
    public boolean isTextual;
    public boolean allowLink;
    public boolean inHideControl;
    public boolean highlighted;

    public int cssId;
    public String cssEntry = null;

    /**
     * Neighbour links start null; none of these constructors fills them.
     */
    public BaseBlock previousBlock;
    public BaseBlock nextBlock;
    public int highlightedLabel = 0;

    public enum BlockType {
        BlockTypeText,
        BlockTypePhonetic,
        EBlockTypeLink,
        EBlockTypeFlashCardLink,
        EBlockTypeImage,
        EBlockTypeSound,
        EBlockTypeTable,
        EBlockTypeTableRow,
        EBlockTypeTableColumn,
        EBlockTypeParagraph,
        EBlockTypeLabel,
        EBlockTypeHide,
        EBlockTypeHideControl,
        EBlockTypeInvisibleSeparator,
        EBlockTypeTest,
        EBlockTypeTestInput,
        EBlockTypeTestToken,
        EBlockPopupImage,
        EBlockUrl,
        EUiElement,
        EBlockPopupArticle,
        EInfoBlock,
        EBlockNoBr,
        EBlockList,
        EBlockLi,
        EBlockMediaContainer,
        EBlockTypeDividerHorizontal,
        EBlockTypeSwitch,
        EBlockTypeSwitchControl,
        EBlockTypeSwitchState,
        EBlockTypeManagedSwitch,
        EBlockTypeDiv,
        EBlockTypeArticleEventHandler,
    }

    /**
     * Leaves every field at its default, so type is null and length is 0 until a caller sets them.
     */
    public BaseBlock() {
    }

    public BaseBlock(int styleIndex, String text, BlockType type) {
        this.styleIndex = styleIndex;
        this.text = text;
        this.type = type;
        this.length = computeLength();
    }

    /**
     * Null and empty text both give 0; for example, "abc" gives 3.
     */
    private int computeLength() {
        return TextUtils.isEmpty(text) ? 0 : text.length();
    }

    public boolean isInteractive() {
        return false;
    }

    /**
     * Two blocks are the same kind only when type, style index, wwwLink and allowLink all match;
     * text, length and the other flags are ignored. other must not be null.
     */
    public boolean isSameKind(BaseBlock other) {
        return type == other.type
                && styleIndex == other.styleIndex
                && wwwLink == other.wwwLink
                && allowLink == other.allowLink;
    }

    public String getText() {
        return text;
    }

    public boolean isVisibleCss() {
        return false;
    }

    /**
     * True only for a non-null, non-empty cssEntry; it is final so every isVisibleCss override
     * applies the same test.
     */
    protected final boolean hasCssEntry() {
        return !TextUtils.isEmpty(cssEntry);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((text == null) ? 0 : text.hashCode());
        result = prime * result + styleIndex;
        result = prime * result + (isTextual ? 1 : 0);
        result = prime * result + (allowLink ? 1 : 0);
        // the computed value is not used; the identity hash is returned
        return super.hashCode();
    }

    @Override
    public String toString() {
        return "BaseBlockAbstract{" +
                "styleIndex=" + styleIndex +
                ", text='" + text + '\'' +
                ", type=" + type +
                ", mLength=" + length +
                ", mLanguage=" + language +
                ", isWWWLink=" + wwwLink +
                ", isText=" + isTextual +
                ", allowLink=" + allowLink +
                ", inHideControl=" + inHideControl +
                ", isHighlighted=" + highlighted +
                ", cssId=" + cssId +
                ", cssEntry='" + cssEntry + '\'' +
                ", isHighlightedLabel=" + highlightedLabel +
                '}';
    }
}
