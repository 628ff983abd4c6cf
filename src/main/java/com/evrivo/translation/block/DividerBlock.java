/*
 * Divider built with style 0 and empty text, so its length is 0.
 */
package com.evrivo.translation.block;

/**
 * Simple horizontal divider.
 */
public class DividerBlock extends BaseBlock {
    public DividerBlock() {
        super(0, "", BlockType.EBlockTypeDividerHorizontal);
    }
}
