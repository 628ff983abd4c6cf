package com.evrivo.translation.html;

import com.evrivo.translation.ArticleHtmlBuilder;
import com.evrivo.translation.NodeChain;
import com.evrivo.translation.block.BaseBlock;

import java.util.List;

/**
 * Runs the switch-state pass, then writes every block through the HtmlRenderer.
 */
public class BlockChainRenderer extends BaseRenderer
{
    private HtmlRenderer wrapPolicy;
    
    public BlockChainRenderer(ArticleHtmlBuilder context, NodeChain transl)
    {
        super(transl);
        wrapPolicy = new HtmlRenderer(context, transl);
    }

    /**
     * Call on the end of rendering.
     */
    @Override
    public void end()
    {
    }

    /**
     * Call on the beginning of rendering.
     */
    @Override
    public void begin(List<String> usedWords)
    {
    }

    /**
     * Apply optimization flushing pass.
     */
    @Override
    public void flush()
    {
        wrapPolicy.flush();
    }
    
    @Override
    public void render()
    {
        super.render();
        BaseBlock block = translation.getHead();
        while (block != null)
        {
            wrapPolicy.writeBlock(block);
            // The chain is walked from the head through previousBlock links.
            block = block.previousBlock;
        }
    }

}
