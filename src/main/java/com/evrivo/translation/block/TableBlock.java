/*
 * Table block recording summary, caption, row and column counts, cell spacing, border and width;
 * MediaBlock extends it.
 */
package com.evrivo.translation.block;

public class TableBlock extends BaseBlock {
    public String summary;
    public int columns;
    public int rows;
    public int cellSpacing;
    public String caption;
    public boolean bordered;
    public int width;

    public TableBlock(int styleIndex, String text, BlockType type) {
        super(styleIndex, text, type);
    }
}
