/*
 * Link block holding a URL, a link type code and a closeFlag; the constructor just forwards.
 */
package com.evrivo.translation.block;

public class LinkBlock extends BaseBlock {
    public String url;
    public int linkType;
    public boolean closeFlag;

    public LinkBlock(int styleIndex, String text, BlockType type) {
        super(styleIndex, text, type);
    }
}
