/*
 * Block with descriptive text, offset, size, URL and nesting fields plus two counters starting at
 * zero; its CSS is visible only with a non-empty cssEntry and closeFlag unset.
 */
package com.evrivo.translation.block;

public class ExpandableBlock extends BaseBlock {

    public String caption;
    public String description;
    public String note;
    public boolean closeFlag;

    public int startOffset;
    public int endOffset;

    public int width;
    public int height;
    public String url;

    public int expandCount = 0;
    public int collapseCount = 0;

    public int level;

    public String prefix;
    public String suffix;

    public ExpandableBlock(int styleIndex, String text, BlockType type) {
        super(styleIndex, text, type);
    }

    @Override
    public boolean isVisibleCss() {
        return hasCssEntry() && !closeFlag;
    }
}
