/*
 * Popup block that adds only a closeFlag to the base fields.
 */
package com.evrivo.translation.block;

public class PopupBlock extends BaseBlock {

    public boolean closeFlag;

    public PopupBlock(int styleIndex, String text, BlockType type) {
        super(styleIndex, text, type);
    }
}
