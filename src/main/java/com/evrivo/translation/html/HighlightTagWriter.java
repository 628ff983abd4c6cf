/*
 * Adds a highlight span inside the base link tag when the block's highlighted flag is set, and
 * closes it before the base close so the tags stay nested.
 */
package com.evrivo.translation.html;

import com.evrivo.translation.ArticleHtmlBuilder;
import com.evrivo.translation.block.BaseBlock;

public class HighlightTagWriter extends TagWriter
{    
    public HighlightTagWriter(ArticleHtmlBuilder context, boolean needsClose, boolean isOpen)
    {
        super(context, needsClose, isOpen);
    }

    @Override
    void closeTag()
    {
        if (getBlock().highlighted)
            context.append("</span>");
        super.closeTag();
    }

    @Override
    void openTag(BaseBlock block)
    {
        super.openTag(block);
        // The current block is checked here, not the argument.
        if (getBlock().highlighted)
            context.append("<span shdd-hl>");
    }
}
