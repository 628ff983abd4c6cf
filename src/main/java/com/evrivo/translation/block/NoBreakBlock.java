/*
 * No-break block with lead, tail and source strings; its CSS counts as visible only when a
 * cssEntry exists and closeFlag is false.
 */
package com.evrivo.translation.block;

public class NoBreakBlock extends BaseBlock {

    public String lead;
    public String tail;
    public boolean closeFlag;
    public String sourceText;

    public NoBreakBlock(int styleIndex, String text, BlockType type) {
        super(styleIndex, text, type);
    }

    @Override
    public boolean isVisibleCss() {
        return hasCssEntry() && !closeFlag;
    }
}
