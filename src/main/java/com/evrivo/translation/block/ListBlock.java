/*
 * List block recording ordering, nesting depth, a starting index and a TableCellBlock item; the
 * constructor only forwards.
 */
package com.evrivo.translation.block;

public class ListBlock extends BaseBlock {
    public boolean ordered;
    public int depth;
    public TableCellBlock item;
    public int startIndex;

    public ListBlock(int styleIndex, String text, BlockType type) {
        super(styleIndex, text, type);
    }
}
