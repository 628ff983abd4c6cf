/*
 * Toggle block whose CSS counts as visible only when a cssEntry exists and closeFlag is false.
 */
package com.evrivo.translation.block;

public class ToggleBlock extends BaseBlock {
    public boolean closeFlag;

    public ToggleBlock(int styleIndex, String text, BlockType type) {
        super(styleIndex, text, type);
    }

    @Override
    public boolean isVisibleCss() {
        return hasCssEntry() && !closeFlag;
    }
}
