/*
 * Paragraph block storing indent, spacing, alt and style strings, paragraph text and a closeFlag;
 * the constructor only forwards to BaseBlock.
 */
package com.evrivo.translation.block;

public class ParagraphBlock extends BaseBlock {
    public int indent;
    public String alt;
    public String style;
    public int spacing;
    public boolean closeFlag;
    public String paragraphText;

    public ParagraphBlock(int styleIndex, String text, BlockType type) {
        super(styleIndex, text, type);
    }
}
