/*
 * Turns the translation chain into an Android SpannableStringBuilder. render() walks from the head
 * along previousBlock links and appends text and phonetic blocks with spans built from the
 * dictionary style at each block's styleIndex. It adds a newline for each closing paragraph block,
 * and other block types add nothing. Styles are fetched once at construction, and the output keeps
 * growing if render() runs again.
 */
package com.evrivo.translation.html;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.UnderlineSpan;

import com.evrivo.translation.NodeChain;
import com.evrivo.translation.SldStyleInfo;
import com.evrivo.translation.block.BaseBlock;
import com.evrivo.translation.block.StyledBlock;
import com.evrivo.translation.builder.DictionaryTranslationBuilder;

import java.util.List;

public class SpannedTextRenderer extends BaseRenderer
{

	private DictionaryTranslationBuilder builder;
	private List<SldStyleInfo> styles; 
	/**
	 * getSpannedText() returns this same builder, so text appended later shows up through any
	 * reference already handed out.
	 */
	private SpannableStringBuilder output = new SpannableStringBuilder();
	public SpannedTextRenderer(DictionaryTranslationBuilder bld, NodeChain chan)
    {
        super(chan);
        builder = bld;
        styles = builder.getDictionary().getStyles();
    }

	@Override
	public void begin(List<String> usedWords)
	{
    	// start() calls begin(), so this renderer must be driven by calling render() directly.
    	throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void end()
	{
	}

	@Override
	public void flush()
	{
	}
	
	private void appendStyledBlock(BaseBlock block)
    {
        // Zero-length blocks add nothing; styleIndex must be a valid index into styles.
        if (block.length != 0)
        {
            SldStyleInfo style = styles.get(block.styleIndex);
            String value = block.getText();
            int start = output.length();
            int end = start + value.length();
            output.append(value);
            // ORing in 0xFF000000 forces full opacity, so a stored colour of 0x336699 becomes
            // 0xFF336699.
            output.setSpan(new ForegroundColorSpan(style.getColor() | 0xFF000000), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (style.isBold())
                output.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (style.isItalic())
                output.setSpan(new StyleSpan(Typeface.ITALIC), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Size code 2 scales the text by 1.25 and code 1 by 0.8; any other code keeps the base
            // size.
            if (style.getTextSizeInt() == 2)
                output.setSpan(new RelativeSizeSpan(1.25f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (style.getTextSizeInt() == 1)
                output.setSpan(new RelativeSizeSpan(0.8f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (style.getLevel() == 1)
                output.setSpan(new SubscriptSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Level 1 gives subscript and level 2 superscript; underline is applied only when the
            // level is not 2.
            if (style.getLevel() == 2)
                output.setSpan(new SuperscriptSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            else if (style.isUnderline())
                output.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

	@Override
	public void render()
	{
		super.render();
		BaseBlock block = translation.getHead();
		
        while (block != null)
        {
        	switch(block.type)
        	{
        	case BlockTypeText:
        		appendStyledBlock(block);
        		break;
        	case BlockTypePhonetic:
        		appendStyledBlock(block);
           		break;
        	case EBlockTypeParagraph:
        		// Only closing paragraph blocks add a newline; control then falls into the empty
        		// default.
        		if (((StyledBlock)block).closeFlag)
        			output.append("\n"); 
        	default:
        			break;
        		
        	}
        	block = block.previousBlock;
        }
    }

    public SpannableStringBuilder getSpannedText()
    {
    	return output;
    }
}
