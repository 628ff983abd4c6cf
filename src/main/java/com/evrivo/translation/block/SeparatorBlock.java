/*
 * Separator block with a size and a closeFlag; the constructor only forwards to BaseBlock.
 */
package com.evrivo.translation.block;

public class SeparatorBlock extends BaseBlock {

    public int size;
    public boolean closeFlag;

    public SeparatorBlock(int styleIndex, String text, BlockType type) {
        super(styleIndex, text, type);
    }
}
