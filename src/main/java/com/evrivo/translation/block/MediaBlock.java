/*
 * Table block extended with a media URL; construction forwards to TableBlock.
 */
package com.evrivo.translation.block;

public class MediaBlock extends TableBlock {
    public String mediaUrl;

    public MediaBlock(int styleIndex, String text, BlockType type) {
        super(styleIndex, text, type);
    }
}
