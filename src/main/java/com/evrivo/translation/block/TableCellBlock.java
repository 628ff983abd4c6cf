/*
 * Table cell block with a header flag, column and row spans, an alignment code and a content
 * string.
 */
package com.evrivo.translation.block;

public class TableCellBlock extends BaseBlock {
    public boolean header;
    public int colspan;
    public int rowspan;
    public int align;
    public String content;

    public TableCellBlock(int styleIndex, String text, BlockType type) {
        super(styleIndex, text, type);
    }
}
