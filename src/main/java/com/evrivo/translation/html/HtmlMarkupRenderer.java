/*
 * Writes the translation chain as HTML into an ArticleHtmlBuilder. begin() marks the renderer as
 * started and prepares the shared HtmlRenderer. render() runs its flush pass, then walks from the
 * chain head along previousBlock links with one HighlightTagWriter. For morphology word lists each
 * text block becomes one span; otherwise text blocks are split at word boundaries into per-word
 * link tags and style spans. Any other block first closes the writer's open span and tag and is
 * then handed to HtmlRenderer. All text goes through writeEscaped, which escapes markup and adds
 * line-break hints.
 */
package com.evrivo.translation.html;

import android.text.TextUtils;

import com.torvibex.container.util.DeviceUtils;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.translation.ArticleHtmlBuilder;
import com.evrivo.translation.NodeChain;
import com.evrivo.translation.block.AboutBlock;
import com.evrivo.translation.block.BaseBlock;
import com.evrivo.translation.block.BaseBlock.BlockType;
import com.evrivo.wrappers.engine.JNIEngine;

import java.util.List;
import java.util.Map;

public class HtmlMarkupRenderer extends BaseRenderer
{
    private ArticleHtmlBuilder context;
    private HtmlRenderer       wrapPolicy;
    private boolean            started;
    /**
     * writeEscaped checks this map before its other rules, so a mapped character always uses its
     * mapped string.
     */
    private Map<Character, String> charEntities = BrandSpecs.getInstance().getAccentMap(this);
    
    public HtmlMarkupRenderer(ArticleHtmlBuilder context, NodeChain chain)
    {
        super(chain);
        this.context = context;
        wrapPolicy = new HtmlRenderer(context, chain);
    }
    
    /**
     * Scans backward from index - 1 down to start for the last non-word character and returns the
     * position just after it, or start if no such character is found. For "ab cd" with start 0 and
     * index 5, if isWordChar rejects the space, the scan stops at 2 and returns 3.
     */
    private int findBreakStart(String text, int start, int index)
    {
        int result = start;
        for (int i = index - 1; i >= start; --i)
        {
            if (!context.isWordChar(text.charAt(i)))
            {
                result = i + 1;
                break;
            }
        }
        return result;
    }
    
    /**
     * Reopens the style span only if it is closed, and always leaves it closed afterwards.
     */
    private void writeSegment(TagWriter writer, String text, int begin, int end)
    {
        if (!writer.isOpen())
        {
            writer.writeSpanOpen();
        }
        writeEscaped(text, begin, end);
        writer.writeSpanClose();
    }

    /**
     * Starts a new link tag and its style span for the next word.
     */
    private void openBlock(TagWriter writer, BaseBlock block)
    {
        writer.openTag(block);
        writer.writeSpanOpen();
    }

    private void writeText(String text)
    {
        writeEscaped(text, 0, text.length());
    }

    /**
     * Returns false for every block until begin() has run; renderFlow sends text blocks that fail
     * this test to the word-splitting path.
     */
    private boolean isVisibleBlock(BaseBlock block)
    {
        return started && !block.isTextual && !block.inHideControl;
    }

    /**
     * i and last are relative to start, and last marks the first character not yet copied. Each
     * replaced character first flushes the pending run before it, then appends its replacement.
     * For "a<b" with start 0 and ending 3, and '<' not in charEntities, the '<' flushes "a",
     * appends "&lt;" and sets last to 2; the tail then copies "b".
     */
    private void writeEscaped(String text, int start, int ending)
    {
        if (ending - start > 0)
        {
            int end = ending - start;
            int last = 0;
            for (int i = 0; i < end; ++i)
            {
                char chr = text.charAt(start + i);
                if (charEntities.containsKey(chr))
                {
                    context.appendText(text, last + start, start + i);
                    context.append(charEntities.get(chr));
                    last = i + 1;
                }
                else
                {
                    switch (chr)
                    {
                        case '<':
                            context.appendText(text, last + start, start + i);
                            context.append("&lt;");
                            last = i + 1;
                            break;
                        case '>':
                            context.appendText(text, last + start, start + i);
                            context.append("&gt;");
                            last = i + 1;
                            break;
                        // These characters are kept in the output, followed by a break hint unless
                        // the wrap policy forbids breaks.
                        case '\uE001':
                        case '\u060C':
                        case '\u061B':
                        case '\u061E':
                        case '\u061F':
                            context.appendText(text, last + start, start + i + 1);
                            if (!wrapPolicy.hasNoBreak())
                                context.append("<wbr/>");
                            last = i + 1;
                            break;
                        // The slash is kept and followed by a break hint under the same rule.
                        case '/':
                            context.appendText(text, last + start, start + i);
                            context.append("/");
                            if (!wrapPolicy.hasNoBreak())
                                context.append("<wbr/>");
                            last = i + 1;
                            break;
                        // This case and the spacing cases below swap the character for a
                        // non-breaking form or a fixed run of &nbsp; entities.
                        case '\u2009':
                            context.appendText(text, last + start, start + i);
                            context.append("\u202F");
                            last = i + 1;
                            break;
                        case '\u200B':
                            context.appendText(text, last + start, start + i);
                            context.append("\u200B<wbr/>");
                            last = i + 1;
                            break;
                        case '\u2003':
                        case '\u2001':
                            context.appendText(text, last + start, start + i);
                            context.append("&nbsp;&nbsp;&nbsp;&nbsp;");
                            last = i + 1;
                            break;
                        case '\u2005':
                            context.appendText(text, last + start, start + i);
                            context.append("&nbsp;");
                            last = i + 1;
                            break;
                        // Replaced only when the device workaround applies; otherwise it stays in
                        // the pending run and is copied as is.
                        case '\u2004':
                            if (DeviceUtils.needsKeyWorkaround())
                            {
                                context.appendText(text, last + start, start + i);
                                context.append("&nbsp;");
                                last = i + 1;
                            }
                            break;
                        case '\u2000':
                        case '\u2002':
                            context.appendText(text, last + start, start + i);
                            context.append("&nbsp;&nbsp;&nbsp;");
                            last = i + 1;
                            break;
                        // Each CR and each LF gives its own line break, so a CRLF pair gives two.
                        case '\n':
                        case '\r':
                            context.appendText(text, last + start, start + i);
                            context.append("<br/>");
                            last = i + 1;
                            break;
                        // The mark is dropped only when it follows one of two given characters
                        // inside this range, after the run up to that character is flushed;
                        // otherwise it stays in the pending run.
                        case '\u0323':
                            if (last < i)
                            {
                                if (text.charAt(start + i - 1) == 0xC4 || 
                                    text.charAt(start + i - 1) == 0xD6)
                                {
                                    context.appendText(text, last + start, start + i);
                                    last = i + 1;
                                }
                            }
                            break;
                    }
                }
            }
            // Copies the remaining run; when last has already reached the end, the range is empty.
            if ((start + last) <= ending)
            {
                context.appendText(text, last + start, ending);
            }
        }
    }

    /**
     * The style span closes before the link tag so the markup stays nested.
     */
    private void closeTags(TagWriter writer)
    {
        writer.writeSpanClose();
        writer.closeTag();
    }

    /**
     * Splits one text block into words, giving each run that ends at a non-word character its own
     * link tag and style span. The text must not be empty, because its first and last characters
     * are read.
     */
    private void writeWords(TagWriter writer)
    {
        BaseBlock block = writer.getBlock();
        String text = block.getText();
        int textLength = text.length();
        // A tag still pending from the nextBlock neighbour is closed when the styles differ, this
        // text starts with a word character, or the neighbour's text ends with one.
        if (block.nextBlock != null && block.nextBlock.type == BaseBlock.BlockType.BlockTypeText)
        {
            if (writer.isOpen())
            {
                writer.writeSpanClose();    
            }
            boolean sameStyle = context.sameStyle(block.styleIndex, block.nextBlock.styleIndex);
            String nextText = block.nextBlock.getText();
            if (writer.needsClose() && 
                (!sameStyle || context.isWordChar(text.charAt(0)) ||
                (!TextUtils.isEmpty(nextText) && context.isWordChar(nextText.charAt(nextText.length() - 1)))))
            {
                writer.closeTag();
            }
        }
        
        // A tag opens here only when none is pending and the text starts with a non-word
        // character; otherwise none opens before the first break.
        if (!writer.needsClose() && !context.isWordChar(text.charAt(0)))
        {
            writer.openTag(block);
        }
        writer.writeSpanOpen();
        int j = 0;
        for (int i = 0; i < textLength; ++i)
        {
            // While a tag is pending, the first word character only clears the flag, with no
            // closing markup, so that word stays inside the tag already open.
            if (writer.needsClose())
            {
                if (context.isWordChar(text.charAt(i)))
                    writer.setNeedsClose(false);
            }
            else if (!context.isWordChar(text.charAt(i)))
            {
                // k == j means findBreakStart found no non-word character in [j, i), so the whole
                // run goes into the current tag; otherwise the text before k is written and
                // closed, and the run from k gets a fresh segment.
                int k = findBreakStart(text, j, i);
                if (k == j)
                {
                    writeSegment(writer, text, j, i);
                    openBlock(writer, block);
                }    
                else
                {
                    writeEscaped(text, j, k);    
                    closeTags(writer);
                    writeSegment(writer, text, k, i); 
                    openBlock(writer, block);                   
                }
                // The next run starts at the break character itself, so that character goes into
                // the next segment.
                j = i;
            }
        } // for i
        
        // Last
        int k = findBreakStart(text, j, textLength);
        // A text ending in a word character writes that last word as its own closed segment.
        if (context.isWordChar(text.charAt(textLength - 1)))
        {
            if (k > j)
            {
                writeEscaped(text, j, k);
                closeTags(writer);
            }
            writeSegment(writer, text, k, textLength);
        }
        else
        {
            writeEscaped(text, j, textLength);
            // A text ending in a non-word character keeps its tag open for the next text block,
            // unless the previous block is not text or highlighting starts at this block.
            if (block.previousBlock != null)
            {
                if (block.previousBlock.type != BlockType.BlockTypeText)
                {
                    closeTags(writer);
                }
                else if ((writer instanceof HighlightTagWriter) && block.highlighted && !block.previousBlock.highlighted)
                {
                    closeTags(writer);
                }
            }
        }
    }

    /**
     * Writes the whole block text in one style span, without splitting it into words.
     */
    private void writeTextBlock(TagWriter writer)
    {
        writer.writeSpanOpen();
        writeText(writer.getBlock().getText());
        writer.writeSpanClose();
    }

    /**
     * Visits every block until advance() reports the end: text blocks become single spans, and all
     * others go through writeOther.
     */
    private void renderMorphology(TagWriter writer)
    {
        do
        {
            switch (writer.getBlock().type)
            {
                case BlockTypeText:
                    writeTextBlock(writer);
                    break;
                default:
                    writeOther(writer);
                    break;
            }
        }
        while (writer.advance());
    }

    /**
     * Text blocks take the word path or become a plain span, and other blocks go to writeOther.
     * After the loop, a span or tag left open by a final text block is closed.
     */
    private void renderFlow(TagWriter writer)
    {
        do
        {
            switch (writer.getBlock().type)
            {
                case BlockTypeText:
                {
                    BaseBlock block = writer.getBlock();
                    if (!isVisibleBlock(block) && 
                            (writer.isBlockStart() || block.highlighted == false))
                    {
                        String text = block.getText();
                        // A text block that is exactly one CR or LF becomes a line break and
                        // writes no span. It writes nothing at all when the next two blocks are
                        // AboutBlocks and the second one's about text is in-app.
                        boolean ws = text.length() == 1;
                        if (ws)
                        {
                            char chr = text.charAt(0);
                            ws = (chr == '\n') || (chr == '\r');
                            if (ws)
                            {
                                if (block.nextBlock instanceof AboutBlock &&
                                    block.nextBlock.nextBlock instanceof AboutBlock &&
                                    HtmlRenderer.isInApp(((AboutBlock)block.nextBlock.nextBlock).aboutText))
                                {
                                    
                                }
                                else
                                {
                                    context.append("<br/>");
                                }
                                break;
                            }
                        }
                        // Link-capable blocks in a word with rendering enabled are split into
                        // words; the rest close any open span and tag and become one plain span.
                        if (writer.isBlockStart())
                            writeWords(writer);
                        else 
                        {
                            if (writer.isOpen())
                                writer.writeSpanClose();
                            
                            if (writer.needsClose())
                                writer.closeTag();
                            
                            writer.writeSpanOpen();
                            writeText(block.getText());
                            writer.writeSpanClose();
                        }
                    }
                    else
                        writeOther(writer);
                }
                break;
                default:
                    writeOther(writer);
            } // switch
        }
        while (writer.advance());
        
        // advance() leaves the writer on the last block, so this closes whatever a final text
        // block left open.
        if (writer.getBlock().type == BlockType.BlockTypeText)
        {
            if (writer.isOpen())
            {
                writer.writeSpanClose();
            }
            if (writer.needsClose())
            {
                writer.closeTag();
            }
        }
    }

    @Override
    public void end()
    {
    }

    public void writeOther(TagWriter writer)
    {
        // Open spans and tags close before the block is written so markup stays nested.
        if (writer.isOpen())
            writer.writeSpanClose();

        if (writer.needsClose())
            writer.closeTag();

        // The markup for non-text blocks comes from the shared HtmlRenderer.
        wrapPolicy.writeBlock(writer.getBlock());
    }

    /**
     * Call on the beginning of rendering.
     */
    @Override
    public void begin(List<String> usedWords)
    {
        // Until this is set, isVisibleBlock returns false for every block.
        started = true;
        wrapPolicy.prepareBlocks();
        wrapPolicy.begin(usedWords);
    }

    /**
     * Apply optimization flushing pass.
     */
    @Override
    public void flush()
    {
        // Delegates the pass to the shared HtmlRenderer.
        wrapPolicy.flush();
    }

    @Override
    public void render()
    {
        super.render();
        
    	BaseBlock block = translation.getHead();
        // The writer starts with no open span and no pending tag. The chain must have a head,
        // since its type is read at once.
        TagWriter writer = new HighlightTagWriter(context, false, false);
        writer.setBlock(block);
        // getCurrentWord() must not be null here.
        if (context.getCurrentWord().getWordListType() == JNIEngine.eWordListType.MORPHOLOGY_ARTICLES)
            renderMorphology(writer);
        else
            renderFlow(writer);
    }

}
