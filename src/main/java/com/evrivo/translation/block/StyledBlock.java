/*
 * Block carrying an SldStyleInfo text direction, a style name and value, a line height starting at
 * 0, two extra strings and a closeFlag.
 */
package com.evrivo.translation.block;

import com.evrivo.translation.SldStyleInfo;

public class StyledBlock extends BaseBlock {
    public SldStyleInfo.TextDirection styleType;
    public String styleName;
    public String styleValue;
    public int lineHeight = 0;
    public boolean closeFlag;
    public String first;
    public String second;

    public StyledBlock(int styleIndex, String text, BlockType type) {
        super(styleIndex, text, type);
    }
}
