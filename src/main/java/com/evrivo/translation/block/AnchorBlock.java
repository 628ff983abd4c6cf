/*
 * Block holding an anchor name and an anchored flag; the constructor only forwards to BaseBlock.
 */
package com.evrivo.translation.block;

public class AnchorBlock extends BaseBlock {
    public boolean anchored;
    public String anchorName;

    public AnchorBlock(int styleIndex, String text, BlockType type) {
        super(styleIndex, text, type);
    }
}
