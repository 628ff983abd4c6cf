/*
 * Block carrying an integer value and an enabled flag; the constructor only forwards.
 */
package com.evrivo.translation.block;

public class ValueBlock extends BaseBlock {
    public int value;
    public boolean enabled;

    public ValueBlock(int styleIndex, String text, BlockType type) {
        super(styleIndex, text, type);
    }
}
