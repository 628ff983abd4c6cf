package com.evrivo.translation.builder;

import android.text.SpannableStringBuilder;

import com.evrivo.core.Dictionary;
import com.evrivo.translation.NodeChain;
import com.evrivo.translation.block.BaseBlock;
import com.evrivo.translation.html.SpannedTextRenderer;
import com.evrivo.translation.session.TranslationSession;

/**
 * This class builds translations for a specific dictionary.
 */
public class DictionaryTranslationBuilder extends TranslationSession
{
    private Dictionary dictionary;
    protected NodeChain translation;
    private SpannedTextRenderer renderer;

    /**
     * The default constructor.
     */
    public DictionaryTranslationBuilder()
    {
    }

    /**
     * endBuilding() reads this dictionary's styles, so sessions built with the default constructor
     * cannot be finished.
     */
    public DictionaryTranslationBuilder( Dictionary dictionary )
    {
        this.dictionary = dictionary;
    }
    
    public Dictionary getDictionary()
    {
        return dictionary;
    }

    /*
    * @see com.evrivo.translation.session.TranslationSession#consumeBlock(com.evrivo.translation.block.BaseBlock)
    */
    @Override
    public boolean consumeBlock( BaseBlock block )
    {
        // The base pass runs first so list, media and switch links are set before the block is
        // stored.
        super.consumeBlock( block );
        block.text = decodeHexEscapes(block.text);
        // The chain exists only after startBuilding(), which must precede the first block.
        translation.add( block );
        return true;
    }

    /**
     * Prepares a new translation.
     *
     * @return Returns this.
     */
    @Override
    public TranslationSession startBuilding() {
        translation = new NodeChain();

        return this;
    }

    @Override
    public TranslationSession endBuilding()
    {
        // Renders into spanned text, then the renderer clears the chain. getSpannable() returns
        // null until this has run.
        renderer = new SpannedTextRenderer(this, translation);
        renderer.render();
        renderer.finish();
        return this;
    }

    /*
     * @see com.evrivo.translation.session.TranslationSession#getResult()
     */
    @Override
    public String getResult()
    {
        return null;
    }

    /*
     * @see com.evrivo.translation.session.TranslationSession#reset()
     */
    @Override
    public void reset()
    {
        super.reset();
    }

	/*
	 * @see com.evrivo.translation.session.TranslationSession#getSpannable()
	 */
    @Override
	public SpannableStringBuilder getSpannable()
    {
		if (renderer != null)
			return renderer.getSpannedText();
		
		return null;
	}
}
