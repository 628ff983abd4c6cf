/*
 * Writes link tags and style spans for one current block into an ArticleHtmlBuilder and records
 * what is open: open while a style span is open, and needsClose while a link tag waits for its
 * close. HtmlMarkupRenderer reads both flags to decide what to close before writing more, and
 * moves the writer along the chain with advance().
 */
package com.evrivo.translation.html;

import android.text.TextUtils;

import com.evrivo.branding.BrandSpecs;
import com.evrivo.translation.ArticleHtmlBuilder;
import com.evrivo.translation.block.BaseBlock;
import com.evrivo.translation.block.OffsetBlock;

class TagWriter
{
    protected ArticleHtmlBuilder context;

    private boolean              needsClose;
    private boolean              open;
    private BaseBlock            block;

    /**
     * The constructor replaces these starting values.
     */
    private String closeTag = null;
    private String defaultCloseTag = "";
    private String spanOpenTag = "";

    public TagWriter(ArticleHtmlBuilder context, boolean needsClose, boolean isOpen) 
    {
        this.context = context;
        this.needsClose = needsClose;
        this.open = isOpen;
        this.closeTag = "</span>"; 
        this.spanOpenTag = "<span shdd-cref>"; 
        this.defaultCloseTag = "</span>";
    }

    void closeTag()
    {
        context.append(closeTag);
        setNeedsClose(false);
    }

    void openTag(BaseBlock block)
    {
        // An OffsetBlock with tokenOrder 1 gets a bare span instead of the link span.
        if (block instanceof OffsetBlock)
        {
            if (((OffsetBlock) block).tokenOrder == 1)
                context.append("<span>");    
            else
                context.append(spanOpenTag);
        }
        else
        {
            context.append(spanOpenTag);
        }
        closeTag = defaultCloseTag;
        setNeedsClose(true);
    }

    public void setOpen(boolean value)
    {
        open = value;
    }

    void setBlock(BaseBlock block)
    {
        this.block = block;

    }

    public void setNeedsClose(boolean value)
    {
        this.needsClose = value;
    }

    public boolean isBlockStart()
    {
        // True only for blocks with allowLink; a null current word counts as rendering enabled.
        return block.allowLink && (context.getCurrentWord() == null || context.getCurrentWord()
                .isRenderingEnabled());

    }

    public boolean isOpen()
    {
        return open;
    }

    public boolean needsClose()
    {
        return needsClose;
    }

    boolean advance()
    {
        boolean result = false;
        // At the end of the chain the writer stays on the last block and false is returned.
        if (block.previousBlock != null)
        {
            block = block.previousBlock;
            setBlock(block);
            result = true;
        }
        return result;
    }

    BaseBlock getBlock()
    {
        return block;
    }

    void writeSpanOpen()
    {
        // Unlike isBlockStart, this needs a non-null current word. A block with styleIndex 3 gets
        // class="S3".
        String tmp = BrandSpecs.getInstance().getInlineStyle(block, context.getCurrentWord().getStyleDefinitions());
        context.append("<span class=\"S").appendInt(block.styleIndex);
        BrandSpecs.getInstance().applyBlockStyle(block, context);
        if (!TextUtils.isEmpty(tmp))
        context.append("\" style='").append(tmp).append("'>"); else
        context.append("\">");
        setOpen(true);
    }

    void writeSpanClose()
    {
        context.append("</span>");
        setOpen(false);
    }
}
