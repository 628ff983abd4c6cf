/*
 * Block carrying a level, an info type code, info text and a closeFlag; construction only forwards
 * to BaseBlock.
 */
package com.evrivo.translation.block;

public class InfoBlock extends BaseBlock {
    public int level;

    public int infoType;
    public String infoText;

    public boolean closeFlag;

    public InfoBlock(int styleIndex, String text, BlockType type) {
        super(styleIndex, text, type);
    }
}
