/*
 * Interactive block whose constructor fixes the type to the article event handler and stores an
 * index, a label and an enabled flag.
 */
package com.evrivo.translation.block;

public class ArticleEventBlock extends BaseBlock {
    public int index;
    public String label;
    public boolean enabled;

    public ArticleEventBlock(int styleIndex, String text, boolean enabled, int index, String label) {
        super(styleIndex, text, BlockType.EBlockTypeArticleEventHandler);
        this.index = index;
        this.label = label;
        this.enabled = enabled;
    }

    /**
     * Returns true unconditionally, overriding BaseBlock's default of false.
     */
    @Override
    public boolean isInteractive() {
        return true;
    }
}
