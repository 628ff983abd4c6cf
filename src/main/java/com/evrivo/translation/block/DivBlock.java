/*
 * Div block with a fixed type whose CSS counts as visible only when a cssEntry exists and
 * closeFlag is false.
 */
package com.evrivo.translation.block;

public class DivBlock extends BaseBlock {

    public boolean closeFlag;

    public DivBlock(int styleIndex, String text, boolean closeFlag) {
        super(styleIndex, text, BlockType.EBlockTypeDiv);
        this.closeFlag = closeFlag;
    }

    @Override
    public boolean isVisibleCss() {
        return hasCssEntry() && !closeFlag;
    }
}
