/*
 * Turns a translated article into HTML appended to an ArticleHtmlBuilder. The article is a chain
 * of typed blocks, walked from translation.getHead() through previousBlock. prepareBlocks reshapes
 * text blocks, begin marks highlights and records which switch state holds them, and flush settles
 * saved and grouped switch states. render then passes each block to writeBlock, which calls the
 * writer for its type. Opening and closing blocks arrive separately, so the writers share state
 * across calls: stacks of open switches and states, nobr depth, test input numbering, inTest and
 * per-list CSS ids.
 */
package com.evrivo.translation.html;

import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.FontHelper;
import com.torvibex.container.catalog.HideSettings;
import com.torvibex.container.util.DeviceUtils;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.container.util.DictionaryUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.branding.favourites.FavouriteExtras;
import com.evrivo.core.ContentSource;
import com.evrivo.core.HttpServer;
import com.evrivo.core.SearchSettings;
import com.evrivo.core.TranslateArgs;
import com.evrivo.core.WordItem;
import com.evrivo.jni.engine.TMetadataExtKey;
import com.evrivo.translation.ArticleHtmlBuilder;
import com.evrivo.translation.Highlighter;
import com.evrivo.translation.NodeChain;
import com.evrivo.translation.SldStyleInfo;
import com.evrivo.translation.SpanList;
import com.evrivo.translation.block.AboutBlock;
import com.evrivo.translation.block.AnchorBlock;
import com.evrivo.translation.block.BaseBlock;
import com.evrivo.translation.block.BaseBlock.BlockType;
import com.evrivo.translation.block.DivBlock;
import com.evrivo.translation.block.DividerBlock;
import com.evrivo.translation.block.ExpandableBlock;
import com.evrivo.translation.block.HideBlock;
import com.evrivo.translation.block.IdentifiedBlock;
import com.evrivo.translation.block.ImageBlock;
import com.evrivo.translation.block.InfoBlock;
import com.evrivo.translation.block.LinkBlock;
import com.evrivo.translation.block.ListBlock;
import com.evrivo.translation.block.MediaBlock;
import com.evrivo.translation.block.MediaContainerBlock;
import com.evrivo.translation.block.NoBreakBlock;
import com.evrivo.translation.block.OffsetBlock;
import com.evrivo.translation.block.ParagraphBlock;
import com.evrivo.translation.block.PlainBlock;
import com.evrivo.translation.block.PopupBlock;
import com.evrivo.translation.block.SeparatorBlock;
import com.evrivo.translation.block.StyledBlock;
import com.evrivo.translation.block.SwitchBaseBlock;
import com.evrivo.translation.block.SwitchBlock;
import com.evrivo.translation.block.SwitchControlBlock;
import com.evrivo.translation.block.SwitchStateBlock;
import com.evrivo.translation.block.TableBlock;
import com.evrivo.translation.block.TableCellBlock;
import com.evrivo.translation.block.TestInputBlock;
import com.evrivo.translation.block.TestTokenBlock;
import com.evrivo.translation.block.ToggleBlock;
import com.evrivo.translation.block.ValueBlock;
import com.evrivo.translation.session.TranslationSession;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;

/**
 * Call order matters. prepareBlocks clears the switch maps, so it must come before begin, and
 * flush reads what begin recorded through findSwitchIndex. Rendering needs flush first, because
 * writeSound calls soundFilter and switchValue reads switchCounts and groupIndexById.
 */
public class HtmlRenderer extends BaseRenderer {

    /**
     * Decides whether a sound block gets its speaker icon; writeSound uses the filter that flush
     * takes from the brand's translation style.
     */
    public interface ElementFilter {
        public boolean accept(ParagraphBlock block);
    }

    /**
     * Filter that lets every sound block show its icon.
     */
    public static final ElementFilter ACCEPT_ALL =
            new ElementFilter() {
                @Override
                public boolean accept(ParagraphBlock block) {
                    return true;
                }
            };

    /**
     * Ids that getListStyle assigns to a styled list; the CSS rules it writes select on these ids.
     */
    protected static class ListStyle {
        /**
         * Id written on the ol or ul element, such as list_ol_ul_0.
         */
        String listId;
        /**
         * Id used by the li rules; set only for decimal lists, which draw their own counter, and
         * null for every other keyword.
         */
        String itemId;
    }

    /**
     * Token spans of the current test; null until a test block with enabled false arrives, and
     * writeTestToken drops tokens while it is null.
     */
    private SpanList testState;
    /**
     * Number of the next checkbox or radio input, used as both its id and its value; reset to 0 at
     * each test start.
     */
    private int inputIndex;
    /**
     * One entry per open switch or control, counting the states opened inside it so far; the count
     * minus one is the position of the state currently open.
     */
    private Stack<Integer> switchStack = new Stack<Integer>();
    /**
     * Open switch states, innermost on top, kept in step with switchStack.
     */
    private Stack<SwitchStateBlock> switchStateStack = new Stack<SwitchStateBlock>();
    /**
     * Filled by begin for switches of managed type 1; only the first highlighted state found for a
     * thematic is kept.
     */
    private Map<Integer, Integer> switchIndexById = new TreeMap<Integer, Integer>(); //< Switch index by thematic
    /**
     * Filled by begin for managed type 0 switch names and for control values, and read as a
     * fallback for controls whose order has no entry.
     */
    private Map<String, Integer> switchIndexByName = new TreeMap<String, Integer>(); //< Switch index by name
    /**
     * Filled by begin with the state that a control's values resolve to, keyed by the control's
     * order.
     */
    private Map<Integer, Integer> controlIndexById = new TreeMap<Integer, Integer>(); //< Control index by order
    /**
     * Filled by flush with the resolved state of every opening grouped switch and control, already
     * taken modulo its switchSize.
     */
    private Map<Integer, Integer> groupIndexById = new TreeMap<Integer, Integer>(); //< Index of switch state by control order
    /**
     * Count of open nobr elements; appendChar adds no break hints while it is above 0.
     */
    private int noBreakDepth = 0;
    private ArticleHtmlBuilder output;
    /**
     * Saved state per thematic, loaded by flush and indexed by thematic in switchValue, so a
     * thematic must lie inside the array.
     */
    private int[] switchCounts;
    /**
     * Set by flush; writeSound calls it, so flush must run before any sound block is rendered.
     */
    private ElementFilter soundFilter;
    /**
     * True from a checkbox or radio input until its closing block; while it is set, text runs get
     * no word links.
     */
    private boolean inTest;
    /**
     * CSS list-style-type keywords; a list block whose content is one of them gets its own CSS
     * rules.
     */
    protected Set<String> listStyleNames = new HashSet<String>();
    /**
     * Styles already made, per list block, so each block's CSS is written only once.
     */
    protected Map<TableCellBlock, ListStyle> listStyles;
    /**
     * Suffix for the next list and item ids; it grows by one with each new style.
     */
    protected int listCounter;
    /**
     * Brand-specific replacement text per character, consulted before the built-in cases in
     * appendChar.
     */
    private Map<Character, String> charEntities;

    /**
     * Registers the list-style-type keywords that getListStyle accepts and loads the brand's
     * character map, passing this renderer to the brand.
     */
    public HtmlRenderer(ArticleHtmlBuilder output, NodeChain chain) {
        super(chain);
        listStyleNames.add("none");
        listStyleNames.add("disc");
        listStyleNames.add("circle");
        listStyleNames.add("square");
        listStyleNames.add("decimal");
        listStyleNames.add("decimal-leading-zero");
        listStyleNames.add("lower-roman");
        listStyleNames.add("upper-roman");
        listStyleNames.add("lower-greek");
        listStyleNames.add("lower-alpha");
        listStyleNames.add("upper-alpha");
        listStyleNames.add("lower-latin");
        listStyleNames.add("upper-latin");
        listStyles = new HashMap<TableCellBlock, ListStyle>();
        listCounter = 0;
        inTest = false;
        charEntities = BrandSpecs.getInstance().getAccentMap(this);

        this.output = output;
    }

    /**
     * Replaces first and its nextBlock second with a single OffsetBlock that covers both.
     * prepareBlocks calls it with a text block and the block written just before it.
     */
    private BaseBlock mergeBlocks(BaseBlock first, BaseBlock second) {
        OffsetBlock merged = new OffsetBlock();
        final int count = first.length + second.length;
        merged.length = count;

        // second is rendered before first, so its text leads: second "ab" and first "cd" give
        // "abcd", with a length of 2 + 2 = 4.
        final String joinedText = second.text.concat(first.text);
        merged.text = joinedText;
        // Type, link flags and style index come from first, the later of the two in rendering
        // order.
        merged.type = first.type;
        merged.allowLink = first.allowLink;
        merged.wwwLink = first.wwwLink;
        merged.styleIndex = first.styleIndex;

        // Neighbours on both sides are relinked to the merged block, so the chain no longer
        // reaches either original.
        merged.nextBlock = second.nextBlock;
        merged.previousBlock = first.previousBlock;
        if (merged.nextBlock != null)
            merged.nextBlock.previousBlock = merged;
        if (merged.previousBlock != null)
            merged.previousBlock.nextBlock = merged;

        // Both originals are handed back through translation.release; callers continue from the
        // returned block.
        translation.release(second);
        translation.release(first);

        return merged;
    }

    // Cuts the block at the given offset; the rest goes into a new block linked after it
    private void splitText(OffsetBlock block, int offset) {
        // A cut at or past the end leaves the block unchanged.
        if (offset < block.length) {
            // The tail becomes block.previousBlock, the block the prepareBlocks walk visits next,
            // so the tail is itself checked and cut again.
            OffsetBlock tail = new OffsetBlock(block, offset);
            block.length = offset;
            block.text = block.text.substring(0, offset);
            if (block.previousBlock != null)
                block.previousBlock.nextBlock = tail;
            tail.previousBlock = block.previousBlock;
            block.previousBlock = tail;
            tail.nextBlock = block;
            // From prepareBlocks the offset is at least 1, because character 0 never differs from
            // itself, so the head keeps at least one character.
            if (block.length > 0)
                block.isTextual = !output.isWordChar(block.text.charAt(0));
        }
    }

    /**
     * Returns the cached style for a list block, or creates one and writes its CSS rules through
     * appendRaw. colspan 0 selects ul and any other value ol. For example, the first decimal ol
     * gets the ids list_ol_ul_0 and item_li_0 and the rule ol#list_ol_ul_0{list-style-type:
     * decimal; ...}.
     */
    private ListStyle getListStyle(TableCellBlock block) {
        ListStyle style = listStyles.get(block);
        // Content that is not a list-style-type keyword gets no style and no CSS, and null is
        // returned on every call for that block.
        if (style == null && listStyleNames.contains(block.content)) {
            style = new ListStyle();
            style.listId = "list_ol_ul_" + listCounter;
            style.itemId = "item_li_" + listCounter;
            listCounter++;

            // For decimal lists the item rules hide nothing themselves; on an ol, li:before shows
            // counter(item) and raises it, while on a ul the before box gets no content.
            // writeListAsList therefore resets that counter instead of writing start.
            if ("decimal".equals(block.content)) {
                final String strList = "TAG_TYPE#TAG_ID{list-style-type: LIST_STYLE_TYPE; margin-left: 0; padding-left: 0; margin-top:0em;}\n".replace("TAG_TYPE", block.colspan == 0 ? "ul" : "ol").replace("LIST_STYLE_TYPE", block.content).replace("TAG_ID", style.listId);
                final String strLi = "TAG_TYPE li#TAG_ID{display: block; margin-left: 2em;margin-top:0.5em;}\n".replace("TAG_TYPE", block.colspan == 0 ? "ul" : "ol").replace("TAG_ID", style.itemId);
                final String strLiBefore = "TAG_TYPE li#TAG_ID:before {display: inline-block; width: 2em; height: 2em; margin-left: -2em; CONTENT_AND_COUNTERINCREMENT}\n".replace("TAG_TYPE", block.colspan == 0 ? "ul" : "ol").replace("CONTENT_AND_COUNTERINCREMENT", block.colspan == 0 ? "" : " content: counter(item) \" \"; counter-increment: item;").replace("TAG_ID", style.itemId);

                output.appendRaw(strList);
                output.appendRaw(strLi);
                output.appendRaw(strLiBefore);

                listStyles.put(block, style);
            } else {
                // Other keywords need only the list rule, so itemId is cleared and list items get
                // no id.
                final String strList = "TAG_TYPE#TAG_ID{list-style-type: LIST_STYLE_TYPE; margin-left: 1em;}\n".replace("TAG_TYPE", block.colspan == 0 ? "ul" : "ol").replace("LIST_STYLE_TYPE", block.content).replace("TAG_ID", style.listId);
                output.appendRaw(strList);
                style.itemId = null;
                listStyles.put(block, style);
            }
        }
        return style;
    }

    /**
     * Adds display:none except for the abbr and gram_skeleton labels, which applyDisplayBlock
     * hides instead; the two helpers are mirror images.
     */
    private ArticleHtmlBuilder applyDisplayNone(ArticleHtmlBuilder output, String controlId) {
        return !isBlockLabel(controlId) ? output.append(" style='display:none;'") : output;
    }

    /**
     * Looks up the switch state recorded by begin for this block and returns null when
     * nothing was recorded. Managed type 1 is keyed by thematic and managed type 0 by name. A
     * control is keyed by order and falls back to the name of its first control value.
     */
    private Integer findSwitchIndex(SwitchBaseBlock block) {
        Integer index = null;
        if (block.type == BlockType.EBlockTypeSwitch) {
            SwitchBlock switchBlock = (SwitchBlock) block;
            if (switchBlock.managedType == 1) {
                int thematic = switchBlock.thematic;
                index = switchIndexById.get(thematic);
            } else if (switchBlock.managedType == 0) {
                String switchName = switchBlock.name;
                index = switchIndexByName.get(switchName);
            }
        } else if (block.type == BlockType.EBlockTypeSwitchControl) {
            SwitchControlBlock switchControl = (SwitchControlBlock) block;
            int order = switchControl.order;
            index = controlIndexById.get(order);
            if (index == null && switchControl.controlValues.size() > 0) {
                String controlValue = switchControl.controlValues.iterator().next();
                index = switchIndexByName.get(controlValue);
            }
        }
        return index;
    }

    /**
     * Maps a table cell's numeric border style to a CSS border-style keyword, so 4 gives solid; 0
     * and unknown codes give an empty string, which writeTableCell takes as no border-style.
     */
    private String borderStyleName(int borderStyle) {
        String name;
        switch (borderStyle) {
            case 1:
                name = "hidden";
                break;
            case 2:
                name = "dotted";
                break;
            case 3:
                name = "dashed";
                break;
            case 4:
                name = "solid";
                break;
            case 5:
                name = "double";
                break;
            case 6:
                name = "groove";
                break;
            case 7:
                name = "ridge";
                break;
            case 8:
                name = "inset";
                break;
            case 9:
                name = "outset";
                break;
            default:
                name = "";
                break;
        }
        return name;
    }

    /**
     * With expand set, the text is escaped character by character through getText and appendChar;
     * without it, block.getText() is returned as is, with no escaping of < or >.
     */
    private String textOf(OffsetBlock block, boolean expand, boolean revertMergeBackSoft) {
        if (!expand) {
            return block.getText();
        }
        else {
            return getText(block);
        }
    }

    /**
     * Writes a td tag from an ExpandableBlock whose fields carry the cell settings. startOffset
     * and endOffset become rowspan and colspan when positive, prefix the width, height a border
     * style code and url the border width. level and width hold the border and background colors,
     * and suffix, caption, description and note hold the top, bottom, left and right border
     * widths.
     */
    private void writeTableCell(ExpandableBlock block) {
        if (block.closeFlag) {
            output.append("</td>");
        } else {
            output.append("<td")
                    .append(classAttribute(block));
            if (block.startOffset > 0) {
                output.append(" rowspan=\"")
                        .append(String.valueOf(block.startOffset))
                        .append("\"");
            }
            if (block.endOffset > 0) {
                output.append(" colspan=\"")
                        .append(String.valueOf(block.endOffset))
                        .append("\"");
            }
            // All style properties go into one double-quoted style attribute, which is closed at
            // the end together with the tag.
            output.append(" style=\"");

            Pair<Float, String> sizeInfo;
            String style;
            if (!TextUtils.isEmpty(block.prefix))
                output.append(" width: ").append(block.prefix).append(";");

            style = borderStyleName(block.height);
            if (!TextUtils.isEmpty(style))
                output.append(" border-style: ").append(style).append(";");
            if (!TextUtils.isEmpty(block.url)) {
                // A width is written only when resolveSize can read it; null leaves the property
                // out.
                sizeInfo = SldStyleInfo.resolveSize(block.url, -1, false);
                if (sizeInfo != null)
                    output.append(" border-width: ").append(SldStyleInfo.formatSize(sizeInfo)).append(";");
            }
            // Border and background colors are written for every opening cell, set or not.
            output.append(" border-color: ").appendColor(block.level).append(";");
            output.append(" background: ").appendColor(block.width).append(";");
            if (!TextUtils.isEmpty(block.suffix)) {
                sizeInfo = SldStyleInfo.resolveSize(block.suffix, -1, false);
                if (sizeInfo != null)
                    output.append(" border-top-width: ").append(SldStyleInfo.formatSize(sizeInfo)).append(";");
            }
            if (!TextUtils.isEmpty(block.caption)) {
                sizeInfo = SldStyleInfo.resolveSize(block.caption, -1, false);
                if (sizeInfo != null)
                    output.append(" border-bottom-width: ").append(SldStyleInfo.formatSize(sizeInfo)).append(";");
            }
            if (!TextUtils.isEmpty(block.description)) {
                sizeInfo = SldStyleInfo.resolveSize(block.description, -1, false);
                if (sizeInfo != null)
                    output.append(" border-left-width: ").append(SldStyleInfo.formatSize(sizeInfo)).append(";");
            }
            if (!TextUtils.isEmpty(block.note)) {
                sizeInfo = SldStyleInfo.resolveSize(block.note, -1, false);
                if (sizeInfo != null)
                    output.append(" border-right-width: ").append(SldStyleInfo.formatSize(sizeInfo)).append(";");
            }

            // expandCount 0, 1 and 2 pick left, center and right; other values write no
            // text-align.
            if (block.expandCount == 0) // left
                output.append(" text-align:left;");
            else if (block.expandCount == 1) // center
                output.append(" text-align:center;");
            else if (block.expandCount == 2) // right
                output.append(" text-align:right;");

            // collapseCount 0 is middle, 1 top and 2 bottom; other values write no vertical-align.
            if (block.collapseCount == 0) // middle
                output.append(" vertical-align:middle;");
            else if (block.collapseCount == 1) // top
                output.append(" vertical-align:top;");
            else if (block.collapseCount == 2) // bottom
                output.append(" vertical-align:bottom;");

            output.append("\">");
        }
    }

    private void writeTableRow(ToggleBlock block) {
        if (block.closeFlag) {
            output.append("</tr>");
        } else {
            output.append("<tr")
                    .append(classAttribute(block))
                    .append(">");
        }
    }

    /**
     * A block with enabled false starts a new test: a fresh SpanList holding block.value as its
     * count, with input numbering restarted at 0. Nothing is written to the output.
     */
    private void writeTestStart(ValueBlock block) {
        if (!block.enabled) {
            testState = new SpanList();
            testState.setCount(block.value);
            inputIndex = 0;
        } else {
            if (testState == null || testState.getCount() != 3)
                return;
        }
    }

    /**
     * Writes the opening of a test input wrapped in a span, or the </span> that closes it, which
     * also ends inTest.
     */
    private void writeTestInput(TestInputBlock block) {
        if (block.closeFlag) {
            inTest = false;
            output.append("</span>");
            return;
        }

        String classes = null;
        // Accepted answers are joined into the class attribute with a trailing bar, so answers a
        // and b give class="a|b|"; a null or empty list adds no class.
        String[] answers = block.answerList;
        if (null != answers && answers.length > 0) {
            StringBuilder builder = new StringBuilder();
            for (String answer : answers)
                builder.append(answer).append("|");
            classes = builder.toString();
        }

        // Types 1 and 2 share the inputIndex numbering and set inTest, and type 0 does neither;
        // any other type writes nothing, though its closing block still writes </span>.
        switch (block.inputType) {
            case 1:
                // The wrapping span's id and the input's value both equal inputIndex, which ties
                // each input to its span for toggleInput().
                output.append("<span")
                        .append(" id=\"")
                        .appendInt(inputIndex)
                        .append("\" ")
                        .append("shdd-onclick=\"")
                        .append("toggleInput()")
                        .append("\">")
                        .append("<input")
                        .append(" type=\"checkbox\"")
                        .append(" name=\"")
                        .append(block.group)
                        .append("\"")
                        .append(" id=\"input_checkbox_id\"")
                        .append(" value=\"")
                        .appendInt(inputIndex)
                        .append("\"");
                writeClassAttribute(classes);
                output.append(">");

                // Advances the numbering for the next checkbox or radio of this test; inTest stays
                // true until the closing block and keeps word links out of the test text.
                inputIndex++;
                inTest = true;
                break;
            case 2:
                output.append("<span")
                        .append(" id=\"")
                        .appendInt(inputIndex)
                        .append("\" ")
                        .append("shdd-onclick=\"")
                        .append("toggleInput()")
                        .append("\">")
                        .append("<input")
                        .append(" type=\"radio\"")
                        .append(" name=\"")
                        .append(block.group)
                        .append("\"")
                        .append(" id=\"input_radio_id\"")
                        .append(" value=\"")
                        .appendInt(inputIndex)
                        .append("\"");
                writeClassAttribute(classes);
                output.append(">");
                inputIndex++;
                inTest = true;
                break;
            case 0:
                output.append("<span>");
                output.append("<input type=\"text\"")
                        .append(" name=\"")
                        .append(block.group)
                        .append("\"")
                        .append(" id=\"input_text_id\"")
                        .append(" value=\"").append(block.initValue).append("\"");
                writeClassAttribute(classes);

                // Text inputs take SearchSettings.getBlockSize() as a font-size percentage.
                int size = SearchSettings.getBlockSize();
                output.append(" style = 'font-size:")
                        .appendInt(size)
                        .append("%;'>");

                break;
        }
    }

    /**
     * Collects opening token blocks into the current test's span list and writes nothing; tokens
     * that arrive before any test has started are dropped.
     */
    private void writeTestToken(TestTokenBlock block) {
        if (testState == null) {
            return;
        }

        if (!block.closeFlag) {
            testState.addSpan(block);
        }
    }

    private void writeClassAttribute(String classes) {
        if (classes != null)
            output.append(" class=\"").append(classes).append("\"");
    }

    /**
     * Writes the control for a UI element block, but nothing for an empty or pinned label, for a
     * hidden word, or when the brand hides the element for this word and app state.
     */
    private void writeUiElement(IdentifiedBlock block) {
        if (TextUtils.isEmpty(block.label) || block.pinned) {
            return;
        }
        if (output.getCurrentWord().isHidden()) {
            return;
        }
        if (!BrandSpecs.getInstance().isUiElementVisible(block, output.getCurrentWord(), output.getAppState())) {
            return;
        }
        // The builder's list of UI elements is read, extended and stored back, so it holds every
        // element that passed the checks above.
        List<IdentifiedBlock> uiElements = output.getBlockBuilder().getUiElementBlocks();
        uiElements.add(block);
        output.getBlockBuilder().setUiElementBlocks(uiElements);

        // The inapp check comes first, so any label that contains inapp in any case gets the demo
        // header, even one that also names a button.
        if (isInApp(block.label)) {
            writeDemoHeader();
        } else if ("sound_button".equals(block.label)) {
            // Writing the inline sound button marks the current word as not speakable.
            output.getCurrentWord().setSpeakable(false);

            // Icon size in pixels, rounded down: a scale of 1.5 and a base text size of 16 give
            // 24.
            final int buttonSize = (int) Math.floor(AppUtils.getDefaultBrandScale() * BrandSpecs.getInstance().getBaseTextSize());
            output.append("<img src='")
                    .append(BrandSpecs.getInstance().getSoundIconUrl(null, buttonSize, output.getContext()))
                    .append("'");
            output.append(" style='vertical-align:text-bottom;margin-left:6px;'");
            output.append(" width='").appendInt(buttonSize).append("'");
            output.append(" height='").appendInt(buttonSize).append("'");
            // stopPropagation keeps the tap from reaching handlers of enclosing elements before
            // the Android.pronounce() call.
            output.append(" shdd-onclick='arguments[0].stopPropagation(); ").append("Android").append(".pronounce();'");
            output.append("/>");

        } else if (block.label.startsWith("wordforms")) {
            // Labels starting with wordforms hide the word's own flag through setVisible(false)
            // and write a morphology icon that calls Android.morpho().
            output.getCurrentWord().setVisible(false);

            final int buttonSize = (int) Math.floor(AppUtils.getDefaultBrandScale() * BrandSpecs.getInstance().getBaseTextSize());
            output.append("<img src='")
                    .append(BrandSpecs.getInstance().getMorphoIconUrl())
                    .append("'");
            output.append(" style='vertical-align:text-bottom;margin-left:6px;'");
            output.append(" width='").appendInt(buttonSize).append("'");
            output.append(" height='").appendInt(buttonSize).append("'");
            output.append(" shdd-onclick='arguments[0].stopPropagation(); ").append("Android").append(".morpho();'");
            output.append("/>");
        } else if ("practical_pronunciation".equals(block.label)) {
            boolean isDisregard = false;
            WordItem currentWord = output.getCurrentWord();
            final int word_id = currentWord.getGlobalId();
            final int dict_id = currentWord.getRealListId();
            final int section_id = block.serial;

            // The recording key joins the dictionary, word and section ids, so 3, 42 and 7 give
            // 3_42_7; Locale.US keeps the digits ASCII.
            final String wordRecKey = String.format(Locale.US, "%d_%d_%d", dict_id, word_id, section_id);
            // The record button starts hidden when the brand disables recording; the play and stop
            // buttons below always start hidden.
            if (!BrandSpecs.getInstance().isRecordingEnabled())
                isDisregard = true;
            final int buttonSize = (int) Math.floor(AppUtils.getDefaultBrandScale() * BrandSpecs.getInstance().getBaseTextSize());
            writeRecordButton(wordRecKey, buttonSize, isDisregard, "startrecord", "record", "img/rec.png");
            writeRecordButton(wordRecKey, buttonSize, true, "startplay", "play", "img/play.png");
            writeRecordButton(wordRecKey, buttonSize, true, "stopplay", "stopplay", "img/stop_playback.png");
            writeRecordButton(wordRecKey, buttonSize, true, "stoprecord", "stoprecord", "img/stop_rec.png");
        }
    }

    public static boolean isInApp(String label) {
        return !TextUtils.isEmpty(label) && label.toLowerCase(Locale.ENGLISH).contains("inapp");
    }

    private void writeRecordButton(final String wordRecKey, int buttonSize, boolean disregard,
                                   String url, String tag, String imagePath) {
        output.append("<a href=\"")
                .append(buildUri(url, wordRecKey).toString());
        output.append("\" ")
                .append("id=\"")
                .append(tag)
                .append(wordRecKey)
                .append("\" ");
        if (disregard) {
            output.append(" style='display:none;'>");
        } else {
            output.append(" style='display:inline;'>");
        }
        output.append("<img style=\"vertical-align:middle;\"")
                .append(" src=\"")
                .append("file:///android_asset/")
                .append(imagePath)
                .append("\"")
                .append(" border=\"0\" ");
        output.append("width=\"").appendInt(buttonSize).append("\" ");
        output.append("height=\"").appendInt(buttonSize).append("\" ");
        output.append(" />");
        output.append("</a>");
    }

    /**
     * anchored marks the closing block; an opening block writes an a tag whose href gets a scheme
     * from ensureScheme when it has none.
     */
    private void writeUrl(AnchorBlock block) {
        String text;
        if (block.anchored) {
            output.append("</a>");
            return;
        }

        text = ensureScheme(block.anchorName);

        output.append("<a href=\"")
                .append(text)
                .append("\">");
    }

    private void writeDiv(DivBlock block) {
        output.append("<");
        if (block.closeFlag)
            output.append("/");
        output.append("div");
        if (!block.closeFlag)
            output.append(classAttribute(block));
        output.append(">");
    }

    private void writeDivider(DividerBlock block) {
        output.append("<hr>");
    }

    /**
     * hidden marks the closing block of a hide body; an opening block writes the body span when it
     * has a control id and is not controllable.
     */
    private void writeHide(HideBlock block) {
        // Unless the brand shows hide blocks inline, closing the body also flags the word as a
        // full match.
        if (block.hidden) {
            output.append("</span>");
            if (!BrandSpecs.getInstance().isHideInline())
                output.getCurrentWord().setFullMatch(true);
            return;
        }

        // With no control id, or for a block that a hide control handles (controllable), no
        // opening span is written.
        if (TextUtils.isEmpty(block.controlId) || block.controllable)
            return;

        // When the brand supports hiding for this dictionary's list type, the per-product hide
        // settings decide. A block they do not hide, or any block of a new word, gets a labelled
        // body span, collapsed when the word is neither editable nor new and the panel state is
        // Close.
        if (BrandSpecs.getInstance().isHideEnabled(output.getDictionary().getListType())) {
            HideSettings hideSettings = HideSettings.forProduct(LaunchApplication.getCurrentProduct());
            boolean isHidden = hideSettings.isHidden(block.controlId);

            if (!isHidden || output.getCurrentWord().isNew)  {
                boolean needCollapse = (!output.getCurrentWord().isEditable() && !(output.getCurrentWord().isNew)) && HideBlock.HideState.Close.equals(SearchSettings.getPanelState());
                output.append("<span shdd-label=\'").append(block.controlId).append("\' id='hide-body-")
                        .append(block.hideLevel + "'")
                        .append(" name='hideblock' ")
                        .append(needCollapse? " style='display:none'>" : ">");
                output.getCurrentWord().setFullMatch(true);
            }
            else {
                // A bare span keeps the closing block's </span> matched.
                output.append("<span>");
            }
        }
        else {
            // Without brand hide support, the shared body opener decides visibility.
            writeHideBlockOpen(block.controlId, block.hideLevel, HideBlock.HideKind.SimpleHblock);
            output.getCurrentWord().setFullMatch(true);
        }
    }

    /**
     * A hide control brackets the clickable head of a hideable section: its opening block writes a
     * marker comment and the head span, and its closing block ends the head and opens the body
     * span.
     */
    private void writeHideControl(InfoBlock block) {
        if (block.closeFlag) {
            final boolean currentWordEditable = output.getCurrentWord().isEditable();
            // The non-short-circuit & evaluates both sides. The head is post-processed only for
            // editable words outside wildcard searches, and only when the brand has footer text.
            final boolean shouldHideAndroid =  !TranslateArgs.SearchType.WILDCARD.equals(output.getCurrentWord().getTranslateArgs().getSearchType()) & currentWordEditable;
            if (shouldHideAndroid && BrandSpecs.getInstance().hasFooterText()) {
                Map<String, String> hideHeadReplacements = BrandSpecs.getInstance().getReplacements();
                // The brand's replacements are passed for the marker written when the head opened,
                // then a second call passes a map from that same marker to an empty string.
                output.addTagWithAttributes(hideHeadReplacements,
                        "<!-- BEGIN-HIDE-HEAD -->");

                Map<String, String> hideHeadReplacements2 = new HashMap<String, String>();
                hideHeadReplacements2.put("<!-- BEGIN-HIDE-HEAD -->", "");
                output.addTagWithAttributes(hideHeadReplacements2, null);
            }

            output.append("</span>");
            // infoText serves as the body's control id; the body gets id hide-body-<level>, the id
            // that the head's MyShowHide call targets when both blocks carry the same level.
            writeHideBlockOpen(block.infoText, block.level, HideBlock.HideKind.ControllableHblock);
        }
        else {
            output.append("<!-- BEGIN-HIDE-HEAD -->"); // hide-head

            final String showHideDuration = String.valueOf(BrandSpecs.getInstance().getShowHideDuration());

            // The head id uses infoType and the body id uses level; MyShowHide receives both ids
            // and the brand's show/hide duration.
            output.append("<span id='hide-head-").appendInt(block.infoType).append("' style='cursor:pointer;' ").
                    append("onclick=\"").
                    append("arguments[0].stopPropagation(); ").
                    append("MyShowHide('hide-head-").appendInt(block.infoType).append("', 'hide-body-").appendInt(block.level).append("',").append(showHideDuration).append(");")
                    .append("\">");
        }
    }

    /**
     * @param image image whose full-size picture the link opens
     * @param sb already generated image tag
     */
    private void writeHrefImage(ImageBlock image, StringBuilder sb) {
        final String imgUrl = getImageUrl(String.valueOf(image.fullImageIndex));
        output.append("<a href=\"")
                .append(imgUrl)
                .append("\">");
        output.append(sb.toString())
                .append("</a>");
    }

    /**
     * Wraps the image tag in a link to the full image by its ext key, under the extimage scheme
     * that getExtImageUrl produces.
     */
    private void writeLinkedImage(ImageBlock image, StringBuilder sb) {
        String imgUrl = getExtImageUrl(image.fullExtKey);
        output.append("<a href=\"").append(imgUrl).append("\">");
        output.append(sb.toString())
                .append("</a>");
    }

    @Override public void end() {
    }

    /**
     * Closing image blocks write nothing. Images with an ext key come from a content source, and
     * others from the dictionary's image data. For the surrounding link, a full-size image index
     * takes precedence over a distinct full ext key.
     */
    private void writeImage(ImageBlock block) {
        StringBuilder sb;
        if (block.closeFlag)
            return;
        if (block.usesExtKey())
            sb = imageTag(block);
        else
            sb = imageHtml(block);

        if (block.hasFullImage())
            writeHrefImage(block, sb);
        else if (block.hasDistinctFullKey())
            writeLinkedImage(block, sb);
        else
            output.append(sb.toString());
    }

    /**
     * Tag for an externally stored image. The src falls back to the brand's stub when the
     * dictionary knows no content source for the key, and the inline style is the brand's
     * empty-html value.
     */
    private StringBuilder imageTag(ImageBlock block) {
        StringBuilder sb = new StringBuilder("<img ");
        sb.append(classAttribute(block));

        String imgUrl = getExtImageOrDefault(block.extKey);

        Uri uri = Uri.parse(imgUrl);
        sb.append(" src=").append("\"").append(uri).append("\"");

        String emptyStyle = BrandSpecs.getInstance().getEmptyHtml();
        sb.append("style='").append(emptyStyle).append("'").append("/>");
        return sb;
    }

    /**
     * Tag for an image stored in the dictionary, sized from explicit strings or from scaled pixel
     * sizes, with a src on the image server rebuilt under the http scheme.
     */
    private StringBuilder imageHtml(ImageBlock block) {
        byte[] bytes = output.getDictionary().getImageData(block.imageIndex, -1);
        String imgWidth = "";
        String imgHeight = "";
        float scale = AppUtils.getBrandScale(false);
        // Explicit width or height strings win over pixel sizes and are used as given.
        if (!TextUtils.isEmpty(block.showWidthStr) || !TextUtils.isEmpty(block.showHeightStr)) {
            imgWidth = block.showWidthStr;
            imgHeight = block.showHeightStr;
        }
        else {
            // With auto-scaling, missing sizes (marked -1) are measured from the image bytes:
            // measure gets null when both are missing, true when only the width is and false when
            // only the height is.
            if (BrandSpecs.getInstance().isAutoScaleImages()) {
                if (block.showWidthPx == -1 && block.showHeightPx == -1)
                    block.measure(bytes, null);
                else if (block.showWidthPx == -1)
                    block.measure(bytes, true);
                else if (block.showHeightPx == -1)
                    block.measure(bytes, false);
            }

            // Pixel sizes are scaled by the brand scale and rounded, so 100 px at a scale of 1.5
            // gives 150px.
            if (block.showWidthPx >= 0) {
                int imgWidth_int = Math.round(block.showWidthPx * scale);
                // Images for which AppUtils.hasMarkupHeader is true get width auto when the brand
                // enables auto-width images.
                if (AppUtils.hasMarkupHeader(bytes) && BrandSpecs.getInstance().isAutoWidthImages())
                    imgWidth = "auto";
                else
                    imgWidth = Integer.toString(imgWidth_int) + "px";
            }

            if (block.showHeightPx >= 0) {
                int imgHeight_int = Math.round(block.showHeightPx * scale);
                imgHeight = Integer.toString(imgHeight_int) + "px";
            }
        }

        StringBuilder sb = new StringBuilder("");
        sb.append("<img ");
        sb.append(classAttribute(block));
        if (!TextUtils.isEmpty(imgWidth) || !TextUtils.isEmpty(imgHeight)) {
            sb.append("width=").append(imgWidth)
                    .append("; height=").append(imgHeight)
                    .append(";");
        } else if (block.showWidthPx < 0 && block.showHeightPx < 0) {
            sb.append("style='max-width: 100% !important; '");
        }
        // The server URL carries the image index and the scaled sizes; a missing size of -1 at
        // scale 1.5 passes Math.round(-1.5), which is -1.
        String urlFormatted = formatText(String.valueOf(block.imageIndex),
                Math.round(block.showWidthPx * scale), Math.round(block.showHeightPx * scale));

        Uri uri = Uri.parse(urlFormatted);

        // The URL is rebuilt with the http scheme and only its authority and path, so any query or
        // fragment from the server is dropped.
        String scheme = "http";
        String authority = uri.getAuthority();
        String path = uri.getPath();
        uri = new Uri.Builder().scheme(scheme).encodedAuthority(authority).encodedPath(path).build();

        sb.append(" src=").append("\"").append(uri).append("\"")
                .append("/>");

        return sb;
    }

    /**
     * Writes a speaker icon for an opening sound block and comments out the block's content up to
     * its closing block.
     */
    private void writeSound(ParagraphBlock block) {
        // For a hidden word both the opening and the closing block write nothing, so no comment is
        // left unbalanced.
        if (output.getCurrentWord().isHidden())
            return;

        if (block.closeFlag) {
            output.append("-->");
        }
        else {
            if (output.getCurrentWord() != null) {
                output.getCurrentWord().setSpeakable(false);
            }

            // A filtered sound writes only "<!--", so its closing block's "-->" still has a
            // matching opener.
            if (!soundFilter.accept(block)) {
                output.append("<!--");
                return;
            }

            // The icon width uses the large text size and the height the base text size, both
            // scaled and rounded down.
            final float scale = AppUtils.getDefaultBrandScale();
            final int buttonSize = (int) Math.floor(BrandSpecs.getInstance().getBaseTextSize() * scale);

            final int hintSize = (int) Math.floor(scale * BrandSpecs.getInstance().getLargeTextSize());
            output.append("<img src='")
                    .append(BrandSpecs.getInstance().getSoundIconUrl(block.paragraphText, buttonSize, output.getContext()))
                    .append("'");
            output.append(BrandSpecs.getInstance().getImageStyle())
                    .append(" border=\"0\"")
                    .append(" width=\"").appendInt(hintSize).append("\"")
                    .append(" height=\"").appendInt(buttonSize).append("\"")
                    .append(" ")
                    .append(" shdd-onclick=\"arguments[0].stopPropagation(); window.location=\'");
            // With both a style and an alt, the sound is external and is linked as extsnd;
            // otherwise it is linked by the current list id and the block's indent under the sound
            // scheme.
            if (!TextUtils.isEmpty(block.style) && block.alt != null) {
                writeExtSoundLink("extsnd", block.spacing, block.style, block.alt);
            } else {
                writeIdLink("sound", output.getDictionary().getCurrentListId(), block.indent);
            }
            output.append("\';\"/>");
            // After the icon an HTML comment opens, so the block's content up to its closing "-->"
            // is not displayed.
            output.append("<!--");
        }
    }

    /**
     * Opens or closes the div of a switch; the states written inside it are shown or hidden by
     * writeSwitchState.
     */
    private void writeSwitch(SwitchBlock block) {
        // bordered marks the closing block of a switch.
        if (!block.bordered) {
            // Starts this switch's count of opened states at 0; writeSwitchState uses the count as
            // each state's position.
            switchStack.push(0);
            // Shaded switches flow inline, others as blocks.
            String display_style = (block.shaded) ? "inline" : "block";
            output.append("<div name='switchblock'")
                    .append(" style=")
                    .append("'")
                    .append("display: ")
                    .append(display_style)
                    .append(";")
                    .append("'");
            if (!TextUtils.isEmpty(block.name))
                output.append(" shdd-label=\'").append(block.name).append("\'");
            output.append(" shdd-thematic=\'")
                    .appendInt(block.thematic)
                    .append("\'")
                    .append(" shdd-managed-by=\'")
                    .appendInt(block.managedType)
                    .append("\'")
                    .append(">");

            // Type 1 switches always flag the word as exact; type 0 switches do so only when the
            // brand manages their thematic.
            if (block.managedType == 1) {
                output.getCurrentWord().setExact(true);
            } else if (block.managedType == 0) {
                boolean managed = BrandSpecs.getInstance().isSwitchManaged(block.thematic);
                if (managed)
                    output.getCurrentWord().setExact(true);
            }
        } else {
            // The size check keeps an unmatched closing block from throwing EmptyStackException.
            output.append("</div>");
            if (switchStack.size() > 0)
                switchStack.pop();
        }
    }

    /**
     * Opens or closes the div of a switch control, which counts its states like a switch and, when
     * grouped by label, acts as a radio button.
     */
    private void writeSwitchControl(SwitchControlBlock block) {
        if (!block.bordered) {
            switchStack.push(0);
            String display_style = (block.shaded) ? "inline" : "block";
            output.append("<div name=\"switchcontrol\"")
                    .append(" style=")
                    .append("'")
                    .append("display: ")
                    .append(display_style)
                    .append(";")
                    .append("'");
            if (block.label != null)
                output.append(" shdd-radio-group=\"")
                        .append(block.label)
                        .append("\"");
            output.append(" shdd-thematic=\"")
                    .appendInt(block.thematic)
                    .append("\"");
            output.append(" onclick=\"arguments[0].stopPropagation(); ");
            if (block.label == null) {
                output.append("OnSwitchControlPressed(this)");
            } else {
                // Radio controls start from the brand's default state wrapped into range: a
                // default of 4 with switchSize 3 gives index 1 and next 2, and a default of 2
                // gives 2 and next 0. switchSize must not be 0.
                int index = BrandSpecs.getInstance().getDefaultSwitchBlockState(block.thematic) % block.switchSize;
                int nextIndex = (index + 1) % block.switchSize;

                output.append("OnRadioButtonPressed(this");
                output.append(",").appendInt(index);
                output.append(",").appendInt(nextIndex);
                output.append(")");
            }

            output.append("\">");

            // One empty marker span per control value carries that value, HTML-encoded, in
            // shdd-label.
            for (String controlValue : block.controlValues) {
                output.append("<span name=\"managedswitch\"")
                        .append(" shdd-label=\"")
                        .append(TextUtils.htmlEncode(controlValue))
                        .append("\"")
                        .append("></span>");
            }
        } else {
            output.append("</div>");
            if (switchStack.size() > 0)
                switchStack.pop();
        }
    }

    /**
     * Opens or closes the span of one switch state, visible only at the position its switch shows.
     */
    private void writeSwitchState(SwitchStateBlock block) {
        // initialState false marks the opening block of a state.
        if (!block.initialState) {

            switchStateStack.push(block);
            SwitchBaseBlock switchBlock = block.switchBlock;
            int switchState = 0;
            // The enclosing switch's count is read as this state's position and raised by one, so
            // a switch's first state is 0 and its second 1; outside any switch the position stays
            // 0.
            if (switchStack.size() > 0) {
                switchState = switchStack.pop();
                switchStack.push(switchState + 1);
            }
            // A state tied to no switch is written without a name and is never hidden.
            if (switchBlock == null) {
                output.append("<span>");
            } else {
                output.append("<span name='switchstate'");
                // Only the state whose position equals switchValue stays visible: with 3 states
                // and a value of 1, states 0 and 2 get display:none.
                int switchValue = switchValue(switchBlock);
                if (switchState != switchValue)
                    output.append(" style='display:none;'");
                output.append(">");
            }
        } else {
            output.append("</span>");
            if (switchStateStack.size() > 0)
                switchStateStack.pop();
        }
    }

    // Index of the state that the switch shows
    private int switchValue(SwitchBaseBlock block) {
        int value;
        // Grouped switches use the value flush computed for their order. The map must
        // contain that order, or unboxing throws.
        if (block.label != null) {
            value = groupIndexById.get(block.order).intValue();
        } else {
            Integer index = findSwitchIndex(block);
            // When nothing was recorded, managed switches fall back to the user's saved state for
            // their thematic. This indexes switchCounts, which flush loads, so the
            // thematic must be inside that array.
            if (index == null) {
                if (block.type == BlockType.EBlockTypeSwitch) {
                    SwitchBlock switchBlock = (SwitchBlock) block;
                    if (switchBlock.managedType == 1 || switchBlock.managedType == 0 && BrandSpecs.getInstance().isSwitchManaged(switchBlock.thematic))
                        index = switchCounts[switchBlock.thematic];
                } else if (block.type == BlockType.EBlockTypeSwitchControl
                        && BrandSpecs.getInstance().isSwitchManaged(block.thematic)) {
                    index = switchCounts[block.thematic];
                }
            }
            // For example, a recorded index of 5 with switchSize 3 gives 2, and with no index the
            // brand's default for the thematic is wrapped the same way.
            value = (index == null ? BrandSpecs.getInstance().getDefaultSwitchBlockState(block.thematic) : index) % block.switchSize;
        }
        return value;
    }

    /**
     * List items follow the brand's list style; a style that is neither table nor list throws
     * UnsupportedOperationException.
     */
    private void writeListItem(ListBlock block) {
        if (AsHtmlTableEquals())
            writeListItemAsTable(block);
        else if (AsHtmlListEquals()) {
            writeListItemAsList(block);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    private boolean AsHtmlListEquals() {
        return BrandSpecs.ListStyle.AsHtmlList.equals(BrandSpecs.getInstance().getListStyle());
    }

    private boolean AsHtmlTableEquals() {
        return BrandSpecs.ListStyle.AsHtmlTable.equals(BrandSpecs.getInstance().getListStyle());
    }

    /**
     * bordered marks the closing block, which ends the anchor; an opening block writes either the
     * boxed button from writeDubbelgangers or a plain link.
     */
    private void writeLink(TableBlock block) {
        String url = "";

        if (!block.bordered) {
            if (!writeDubbelgangers(block))
                writeLinkOpen(block);
            return;
        } else {
            url = "</a>";
        }


        output.append(url);
    }

    /**
     * Writes a bordered, table-shaped button instead of a plain link and returns whether it did.
     * This happens when the block reached through previousBlock, which is written next, is a
     * closing link, and summary is DUBBELGANGERS or WOORDVORMEN.
     */
    private boolean writeDubbelgangers(TableBlock block) {
        boolean dblOpen = false;

        if (block.previousBlock instanceof TableBlock) {
            if (((TableBlock) block.previousBlock).bordered &&
                    (Arrays.asList("DUBBELGANGERS", "WOORDVORMEN").contains(block.summary))) {
                // A line break comes first when the block written just before (nextBlock) is not a
                // link block.
                if (!(block.nextBlock instanceof TableBlock)) {
                    output.append("<br />");
                }
                output.append("<wbr/><a");
                // The font size is the block size as a percentage, and the font family is set only
                // when FontHelper styling is off.
                output.append(String.format(Locale.US, " style=\"color: black;border: solid black 1px;text-decoration: none; padding: 0px 5px 0px 5px; margin: 15px 5px 15px 0px; font-size: %d%%; %s\"", SearchSettings.getBlockSize(), FontHelper.isStyleEnabled() ? "" : "font-family:'" + BrandSpecs.getInstance().getFontInfo(SldStyleInfo.FontName.eFontName_Lyon_Text, false, false, true).familyName + "';"));
                output.append(linkAttributes(block));
                output.append(">");
                output.append("<table border='1' bordercolor='black' cellpadding='5' cellspacing='0' style='border-collapse: collapse; margin: 7px 10px 0px 0px;'>");
                output.append("<tr>");
                output.append("<td>");
                // The label text is 60% of the block size, rounded, so 100 gives 60%; a missing
                // base font falls back to inherit.
                output.append(String.format(Locale.US, "<span style=\"color: black; text-decoration: none; display: inline-block; margin-top: 5px;font-size: %d%%; %s\">", Math.round(SearchSettings.getBlockSize() * 0.6f), FontHelper.isStyleEnabled() ? "" : "font-family:'" + (BrandSpecs.getInstance().getBaseFontInfo(false, false) == null ? "inherit" : BrandSpecs.getInstance().getBaseFontInfo(false, false).familyName) + "';"));
                output.append(block.summary);
                dblOpen = true;
            }
        }
        return dblOpen;
    }

    /**
     * The anchor gets shdd-hl when the text block written next (previousBlock) is highlighted,
     * which marks the link itself.
     */
    private void writeLinkOpen(TableBlock block) {
        final String url;
        if (block.previousBlock instanceof OffsetBlock && block.previousBlock.highlighted) {
            url = "<a" + " shdd-hl" + linkAttributes(block) + ">";
        } else {
            url = "<a" + linkAttributes(block) + ">";
        }

        output.append(url);
    }

    /**
     * Builds a click handler that navigates to a link URI. Its path is rows, query id is columns,
     * type is cellSpacing and self is whether width equals 1, and its fragment is the URL-encoded
     * caption.
     */
    private String linkAttributes(TableBlock block) {
        Uri linkUri = new Uri.Builder()
                .scheme("link")
                .appendPath(String.valueOf(block.rows))
                .appendQueryParameter("id", String.valueOf(block.columns))
                .appendQueryParameter("type", String.valueOf(block.cellSpacing))
                .appendQueryParameter("self", String.valueOf(block.width == 1))
                .fragment(URLEncoder.encode(block.caption))
                .build();

        return new StringBuilder()
                .append(" shdd-onclick=\"window.location=")
                .append("\'").append(linkUri).append("\'")
                .append("\"")
                .toString();
    }

    /**
     * Writes a named anchor for a label, or </a> for its closing block, and opens or closes a
     * highlight div around labelled content.
     */
    private void writeLabel(LinkBlock block) {
        String id;
        if (block.closeFlag) {
            output.append("</a>");
            return;
        }

        // highlightedLabel 1 opens a div tinted with the brand's highlight color and 2 closes it,
        // so the tint covers the blocks between two labels.
        if (block.highlightedLabel == 1)
            output.append("<div style=\"background-color:")
                    .append(BrandSpecs.getInstance().getHighlightColorHex())
                    .append("\">");
        else if (block.highlightedLabel == 2)
            output.append("</div>");

        // URLEncoder turns spaces into + and other reserved characters into %XX escapes, so a url
        // of a b gives the id a+b.
        id = "<a id=\"" + URLEncoder.encode(block.url) + "\">";

        output.append(id);
    }

    /**
     * Writes scheme:/code?id=id, so sound, 5 and 12 give sound:/5?id=12.
     */
    private void writeIdLink(String uriScheme, int code, int id) {
        output.append(uriScheme)
                .append(":/")
                .appendInt(code)
                .append("?id=")
                .appendInt(id);
    }

    /**
     * Writes scheme:/dictIndex?extDixtId=extId#style with style URL-encoded; writeSound passes the
     * block's style as extId and its alt as style.
     */
    private void writeExtSoundLink(String uriScheme, int dictIndex, String extId, String style) {
        style = URLEncoder.encode(style);
        output.append(uriScheme)
                .append(":/")
                .appendInt(dictIndex)
                .append("?extDixtId=")
                .append(extId)
                .append("#")
                .append(style);
    }

    private String ensureScheme(String url) {
        if (!url.contains(":")) {
            Log.e("Evrivo", "Missed URI Scheme in url [" + url + "]. Probably database error.");
            if (url.contains("@"))
                url = String.format("mailto:%s", url);
            else
                url = String.format("http://%s", url);
        }
        return url;
    }

    /**
     * Phonetic text is written raw in its style span, without the escaping that getText applies.
     */
    private void writePhonetic(OffsetBlock block) {
        output.append("<span class=\"S")
                .appendInt(block.styleIndex)
                .append("\">");
        output.append(textOf(block, false, true));
        output.append("</span>");
    }

    /**
     * header false opens and header true closes the table that holds the rows written by
     * writeListItemAsTable.
     */
    private void writeListAsTable(TableCellBlock block) {
        if (!block.header) {
            output.append("<table class=\"list\">");
        } else {
            output.append("</table>");
        }
    }

    /**
     * Opens a DIV for a paragraph with its direction, margins, indent and alignment, or closes it.
     */
    private void writeParagraph(StyledBlock block) {
        if (block.closeFlag) {
            output.append("</DIV>");
            return;
        }

        // RTL paragraphs also get unicode-bidi: embed.
        output.append("<DIV style=\"direction: ")
                .append(block.styleType == SldStyleInfo.TextDirection.eTextDirection_RTL ? "rtl; unicode-bidi: embed;" : "ltr;");

        // first is the start-side margin: margin-right for RTL and margin-left otherwise, so RTL
        // with 1em gives margin-right: 1em.
        if (!TextUtils.isEmpty(block.first))
            output.append(block.styleType == SldStyleInfo.TextDirection.eTextDirection_RTL ? " margin-right: " : " margin-left: ")
                    .append(block.first)
                    .appendChar(';');
        // second, styleName and styleValue carry text-indent, margin-top and margin-bottom.
        if (!TextUtils.isEmpty(block.second))
            output.append(" text-indent: ")
                    .append(block.second)
                    .appendChar(';');
        if (!TextUtils.isEmpty(block.styleName))
            output.append(" margin-top: ")
                    .append(block.styleName)
                    .appendChar(';');
        if (!TextUtils.isEmpty(block.styleValue))
            output.append(" margin-bottom: ")
                    .append(block.styleValue)
                    .appendChar(';');

        // lineHeight 0 to 3 selects left, center, right or justify; other values write no
        // alignment.
        if (block.lineHeight == (int) 0) // left
            output.append(" text-align:left;");
        else if (block.lineHeight == (int) 1) // center
            output.append(" text-align:center;");
        else if (block.lineHeight == (int) 2) // right
            output.append(" text-align:right;");
        else if (block.lineHeight == (int) 3) // justify
            output.append(" text-align:justify;");

        output.append("\">");
    }

    /**
     * Writes the link that opens a popup article, or its closing </a>.
     */
    private void writePopupArticle(MediaBlock block) {
        String html;

        // On tablets, or when the brand disables popup links, the popup opens through
        // Android.showPopup(rows, columns); otherwise the article becomes a regular link through
        // writeLink followed by the popup icon.
        if (DeviceUtils2.isTablet() || !BrandSpecs.getInstance().isPopupLinkEnabled()) {
            if (!block.bordered) {
                html = "<a shdd-onclick=\"" + "Android" + ".showPopup(" + block.rows + "," + block.columns + ")" + "\">" + BrandSpecs.getInstance().getPopupIconHtml();
            } else {
                html = "</a>";
            }
        } else {
            if (!block.bordered) {
                writeLink((TableBlock) block);
                html = BrandSpecs.getInstance().getPopupIconHtml();
            } else {
                html = "</a>";
            }
        }
        output.append(html);
    }

    /**
     * Wraps content in a link to the full image whose index is block.size, under the image scheme
     * that getImageUrl produces.
     */
    private void writePopupImage(SeparatorBlock block) {
        if (block.closeFlag) {
            output.append("</a>");
        } else {
            String url = getImageUrl(String.valueOf(block.size));

            output.append("<a href=\"").append(url).append("\">");
        }
    }

    /**
     * lead is the table width, tail the padding (2% when empty) and sourceText the border-spacing;
     * border-collapse is set on every table.
     */
    private void writeTable(NoBreakBlock block) {
        if (block.closeFlag) {
            output.append("</table>");
        } else {
            output.append("<table")
                    .append(classAttribute(block))
                    .append(" style=\"")
                    .append("border-collapse: collapse;");
            if (!TextUtils.isEmpty(block.lead))
                output.append(" width: ").append(block.lead).append(";");
            output.append(" padding: ");
            if (!TextUtils.isEmpty(block.tail))
                output.append(block.tail);
            else
                output.append("2%");
            output.append(";");
            if (!TextUtils.isEmpty(block.sourceText))
                output.append(" border-spacing: ").append(block.sourceText).append(";");
            output.append("\">");
        }
    }

    /**
     * Lists follow the brand's list style, like their items; a style that is neither table nor
     * list throws UnsupportedOperationException.
     */
    private void writeList(TableCellBlock block) {
        if (AsHtmlTableEquals())
            writeListAsTable(block);
        else if (AsHtmlListEquals()) {
            writeListAsList(block);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * header false opens and header true closes the list. colspan 0 gives ul, 1 ol, 2 a reversed
     * ol and anything else ul, and the closing tag follows the same mapping.
     */
    private void writeListAsList(TableCellBlock block) {
        if (!block.header) {
            final String strOL = "<ol";
            final String strOLReverse = strOL + " reversed";
            String strUL = "<ul";
            if (block.colspan == 0)
                output.append(strUL);
            else if (1 == block.colspan)
                output.append(strOL);
            else if (2 == block.colspan)
                output.append(strOLReverse);
            else
                output.append(strUL);
            // On first sight of this block this also writes the list's CSS rules.
            ListStyle style = getListStyle(block);
            if (style != null) {
                output.append(" id=\"").append(style.listId).append("\"");
            }
            // align is the first number. Decimal styles count through their own counter, which
            // li:before raises before showing it, so the counter is reset to align - 1: align 5
            // gives counter-reset: item 4 and a first item of 5. Other lists use the start
            // attribute.
            if (block.align > 0) {
                if (style != null && style.itemId != null) {
                    output.append(" style=\"").append("counter-reset: item " + (block.align - 1) + ";").append("\"");
                }
                else {
                    output.append(" start=\"").append(String.valueOf(block.align)).append("\"");
                }
            }
            output.append(">");
        } else {
            if (block.colspan == 0)
                output.append("</ul>");
            else if (1 == block.colspan || 2 == block.colspan)
                output.append("</ol>");
            else
                output.append("</ul>");
        }
    }

    /**
     * ordered false opens and ordered true closes an li whose content sits in a div; the li class
     * comes from the item's rowspan style index.
     */
    private void writeListItemAsList(ListBlock block) {
        if (!block.ordered) {
            String strStartOfTag = "<li";
            output.append(strStartOfTag).append(" class=\"S").appendInt(block.item.rowspan).append("\"");

            String divOpenString = "<div";
            ListStyle style = getListStyle(block.item);
            // Items of decimal lists get the li rules' id, and their inner div is pulled up 2em
            // and left 0.5em, offsetting the 2em-high inline-block marker that li:before draws.
            if (style != null && style.itemId != null) {
                output.append(" id=\"").append(style.itemId).append("\"");
                divOpenString += " style=\"margin-top: -2em; margin-left: -0.5em;\"";
            }
            output.append(">");

            output.append(divOpenString).append(">");
        } else {
            output.append("</div>");
            output.append("</li>");
        }
    }

    /**
     * Rows with a label get a bullet cell and an item cell, and without one a single item cell
     * spans both columns. A null item gives an empty label, so item is read only when it is
     * present.
     */
    private void writeListItemAsTable(ListBlock block) {
        String label = "";
        if (block.item != null)
            label = TranslationSession.formatItemLabel(block.item, block.startIndex, block.depth);
        if (!block.ordered) {
            if (!TextUtils.isEmpty(label)) {
                // highlightedLabel 1 tints the whole row with the brand's highlight color.
                if (block.highlightedLabel == 1)
                    output.append("<tr style=\"background-color:" + BrandSpecs.getInstance().getHighlightColorHex() + "\">");
                else
                    output.append("<tr>");
                output.append("<td class=\"bullet\"><span")
                        .append(" class=\"S")
                        .appendInt(block.item.rowspan)
                        .append("\"")
                        .append(">")
                        .append(label)
                        .append("</span></td><td class=\"listitem\">");
            } else {
                output.append("<tr><td class=\"listitem\" colspan=\"2\">");
            }
        } else {
            output.append("</td></tr>");
        }
    }

    /**
     * Writes text that is not linked, escaped through getText, in a span for its style class.
     */
    private void writeTextSpan(OffsetBlock block) {
        output.append("<span")
                .append(" class=\"S")
                .appendInt(block.styleIndex)
                .append("\">");
        output.append(textOf(block, true, false));
        output.append("</span>");
    }

    /**
     * Writes one text block that can take part in a word link. The first block of a run of
     * linkable textual blocks opens an anchor that calls g() with the run's whole text, and the
     * last block closes it.
     */
    private void writeTextLinked(OffsetBlock block) {
        BaseBlock next = block.nextBlock;
        // combineNext means the block written just before (nextBlock) is a linkable textual text
        // block, so an anchor for this run is already open.
        boolean combineNext = (next != null && next.type == BlockType.BlockTypeText && next.allowLink && next.isTextual);

        boolean allSameCase;
        // Only the first block of a run opens the word link, and not for web links or inside a
        // test.
        if (block.allowLink && !combineNext && !block.wwwLink && !inTest) {
            allSameCase = true;
            BaseBlock last = block;
            // Walks the run forward through previousBlock. allSameCase stays true only if every
            // block in it isSameKind as this one; then the style class goes on the anchor and this
            // first block writes no span of its own.
            while (last != null && last.type == BlockType.BlockTypeText && last.allowLink && last.isTextual) {
                allSameCase = last.isSameKind(block) & allSameCase;
                last = last.previousBlock;
            }

            String lint;
            String script;
            // The link word is the joined text of the whole run, URL-encoded, so blocks ab and c
            // give g('abc',<language>).
            String word = getTextRun(block, true);
            if (word != null) {
                script = "g(\'" + URLEncoder.encode(word) + "\'," + block.language + ");";
                lint = "<a" + " shdd-onclick=\"" + script + "\"";
                if (allSameCase)
                    lint += " class=\"S" + block.styleIndex + "\"";
                lint += "/>";
                output.append(lint);
            }
        } else {
            allSameCase = false;
        }

        if (block.wwwLink) {
            String url = "window.location='";
            String title = block.getText().trim();
            if (title.contains("@"))
                url += "mailto:";
            else {
                final String http = "http://";
                if (title.startsWith(http)) {
                    title = title.substring(http.length());
                }
                if (!title.contains("://"))
                    url += http;
            }
            // URLEncoder escapes the text, and : and / are restored so the address keeps its
            // shape; a%2Fb becomes a/b.
            url += URLEncoder.encode(title).replace("%3A", ":").replace("%2F", "/") + "'";
            url = "<a shdd-onclick=\"" + url + "\">";
            output.append(url);
        }
        if (!allSameCase)
            output.append("<span class=\"S").appendInt(block.styleIndex).append("\">");
        if (block.highlighted)
            output.append("<span shdd-hl>");
        // The text itself is written raw, without getText escaping.
        output.append(textOf(block, false, false));
        if (block.highlighted)
            output.append("</span>");
        if (!allSameCase)
            output.append("</span>");
        // taglink means the block written next (previousBlock) does not continue the run, so this
        // block closes the anchor that its run opened.
        boolean taglink = block.previousBlock == null || block.previousBlock.type != BlockType.BlockTypeText
                || !block.previousBlock.allowLink || !block.previousBlock.isTextual;
        if (block.allowLink && taglink && !inTest)
            output.append("</a>");
    }

    /**
     * Returns a class attribute with leading and trailing spaces for blocks whose CSS is visible,
     * or an empty string, so callers can place it between a tag name and other attributes.
     */
    private String classAttribute(BaseBlock block) {
        return block.isVisibleCss() ? " class=\"" + output.cssClassName(block.cssId) + "\" " : "";
    }

    /**
     * Reshapes text and phonetic blocks before rendering and sets which blocks may carry links.
     */
    public void prepareBlocks() {
        // Clears the switch indices that begin records, so running this after begin would lose
        // them.
        switchIndexById.clear();
        switchIndexByName.clear();
        controlIndexById.clear();
        BaseBlock block = translation.getHead();
        // For phonetic-only words, runs of same-kind text blocks are merged instead of split.
        boolean noBreaksLocalized = output.getCurrentWord().isPhoneticOnly();
        while (block != null) {
            if (block.length > 0 && (block.type == BlockType.BlockTypeText || block.type == BlockType.BlockTypePhonetic)) {
                if (noBreaksLocalized && block.type == BlockType.BlockTypeText) {
                    // Merges with the block written just before (nextBlock), which has already
                    // been visited; repeated along a run, the merged block grows one block at a
                    // time.
                    if (block.nextBlock != null && block.nextBlock.length > 0
                            && block.isSameKind(block.nextBlock)) {
                        block = mergeBlocks(block, block.nextBlock);
                    }
                    // A merged text block is textual only if it is a web link. continue skips the
                    // allowLink step below, so it keeps the flag that mergeBlocks copied.
                    block.isTextual = block.wwwLink;
                    block = block.previousBlock;
                    continue;
                }
                // Otherwise the block is cut where word-char status first changes, and the tail is
                // visited next and cut again, so alternating runs result. If isWordChar held for
                // letters only, "ab, c" would become "ab", ", " and "c".
                boolean wordblock = output.isWordChar(block.text.charAt(0));
                block.isTextual = !wordblock;
                for (int i = 0; i < block.text.length(); i++) {
                    if (wordblock != output.isWordChar(block.text.charAt(i))) {
                        splitText((OffsetBlock) block, i);
                        break;
                    }
                }
            }
            // Links are allowed only on offset blocks that the output reports as visible.
            if (block instanceof OffsetBlock)
                block.allowLink = output.isVisibleBlock(block);
            block = block.previousBlock;
        }
    }

    /**
     * Sends a block to the writer for its type. Text and phonetic blocks choose by the isTextual
     * flag set in prepareBlocks, and unknown types write nothing.
     */
    public void writeBlock(BaseBlock block) {
        switch (block.type) {
            case BlockTypeText: {
                if (block.isTextual)
                    writeTextLinked((OffsetBlock) block);
                else
                    writeTextSpan((OffsetBlock) block);
                break;
            }
            case BlockTypePhonetic: {
                if (block.isTextual)
                    writePhonetic((OffsetBlock) block);
                else
                    writeTextSpan((OffsetBlock) block);
                break;
            }
            case EBlockTypeLink: {
                writeLink((TableBlock) block);
                break;
            }
            case EBlockTypeImage: {
                writeImage((ImageBlock) block);
                break;
            }
            case EBlockTypeSound: {
                writeSound((ParagraphBlock) block);
                break;
            }
            case EBlockTypeTable: {
                writeTable((NoBreakBlock) block);
                break;
            }
            case EBlockTypeTableRow: {
                writeTableRow((ToggleBlock) block);
                break;
            }
            case EBlockTypeTableColumn: {
                writeTableCell((ExpandableBlock) block);
                break;
            }
            case EBlockTypeParagraph: {
                writeParagraph((StyledBlock) block);
                break;
            }
            case EBlockTypeDividerHorizontal: {
                writeDivider((DividerBlock) block);
                break;
            }
            case EBlockTypeLabel: {
                writeLabel((LinkBlock) block);
                break;
            }
            case EBlockTypeHide: {
                writeHide((HideBlock) block);
                break;
            }
            case EBlockTypeHideControl: {
                writeHideControl((InfoBlock) block);
                break;
            }
            case EBlockTypeInvisibleSeparator: {
                writeSeparator((PlainBlock) block);
                break;
            }
            case EBlockTypeTest: {
                writeTestStart((ValueBlock) block);
                break;
            }
            case EBlockTypeTestInput: {
                writeTestInput((TestInputBlock) block);
                break;
            }
            case EBlockTypeTestToken: {
                writeTestToken((TestTokenBlock) block);
                break;
            }
            case EBlockPopupImage: {
                writePopupImage((SeparatorBlock) block);
                break;
            }
            case EBlockUrl: {
                writeUrl((AnchorBlock) block);
                break;
            }
            case EUiElement: {
                writeUiElement((IdentifiedBlock) block);
                break;
            }
            case EBlockPopupArticle: {
                writePopupArticle((MediaBlock) block);
                break;
            }
            case EBlockNoBr: {
                writeNoBreak((PopupBlock) block);
                break;
            }
            case EBlockList: {
                writeList((TableCellBlock) block);
                break;
            }
            case EBlockLi: {
                writeListItem((ListBlock) block);
                break;
            }
            case EBlockMediaContainer: {
                writeMediaContainer((MediaContainerBlock) block);
                break;
            }
            case EInfoBlock: {
                writeInfoBlock((AboutBlock) block);
                break;
            }
            case EBlockTypeSwitch: {
                writeSwitch((SwitchBlock) block);
                break;
            }
            case EBlockTypeSwitchState: {
                writeSwitchState((SwitchStateBlock) block);
                break;
            }
            case EBlockTypeSwitchControl: {
                writeSwitchControl((SwitchControlBlock) block);
                break;
            }
            case EBlockTypeDiv: {
                writeDiv((DivBlock) block);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Adds the block to the builder's running-head list; the only output is the demo header, for
     * inapp text.
     */
    private void writeInfoBlock(AboutBlock block) {
        List<AboutBlock> infoBlocks = output.getBlockBuilder().getRunningHeadList();
        infoBlocks.add(block);
        output.getBlockBuilder().setRunningHeadList(infoBlocks);

        if (isInApp(block.aboutText)) {
            writeDemoHeader();
        }
    }

    /**
     * Invisible separators become a span of class fs holding one space.
     */
    private void writeSeparator(PlainBlock block) {
        output.append("<span class=\"fs\"> </span>");
    }

    /**
     * Opens or closes a media container: type 8 as a right-floated table in an absolutely placed
     * 40px column, any other type as an aligned, styled div.
     */
    private void writeMediaContainer(MediaContainerBlock block) {
        String alignment;
        String style;
        if (!block.closeFlag) {
            // A type 8 container opens its own column div unless its parent is a closing block
            // whose own parent is a type 8 container; then the output's last six characters are
            // removed instead.
            if (block.containerType == 8) {
                boolean singleImage = (block.parent == null || !block.parent.closeFlag || !(block.parent.parent != null && block.parent.parent.containerType == 8));
                if (singleImage)
                    output.append("<div style=\"")
                            .append("position: absolute; right: 0; width: 40px; max-width: 40px; margin-bottom:40px;\">");
                else
                    // drops the closing div of the previous image so both share one box
                    output.removeLast(6);
                output.append("<table align=\"right\" ")
                        .append(" cellspacing=\"0\" ")
                        .append(" style=\" ").append("float")
                        .append(": ").append("right")
                        .append("; ").append(mediaStyle(block))
                        .append("\"")
                        .append(">\n" +
                                "<tr max-width=\"40px\">\n" +
                                "<td max-height=\"40px\" max-width=\"40px\">\n");
            } else {
                StringBuilder sb = new StringBuilder("<div");

                alignment = "";
                // align 1 is left, 2 center and 3 right; other values write no align attribute.
                if (block.align == 1) {
                    alignment = "left";
                } else if (block.align == 3) {
                    alignment = "right";
                } else if (block.align == 2) {
                    alignment = "center";
                }
                if (!TextUtils.isEmpty(alignment)) {
                    sb.append(" align=")
                            .append("\"")
                            .append(alignment)
                            .append("\"");
                }

                style = mediaStyle(block);
                if (!TextUtils.isEmpty(style)) {
                    sb.append(" style=\"")
                            .append(style)
                            .append("\"");
                }

                sb.append(">");
                output.append(sb.toString());
            }
        } else {
            // close
            boolean parentIsGreetings = (block.parent != null &&
                    block.parent.containerType == 8 && !block.parent.closeFlag);
            // A closing block inside an open type 8 container also ends the cell, row and table.
            // The output then ends with the six-character </div>, the length that removeLast(6)
            // strips in the type 8 branch above.
            if (parentIsGreetings) {
                output.append("</td>\n" +
                        "</tr>\n" +
                        "</table>" +
                        "</div>");
            } else {
                output.append("</div>");
            }
        }
    }

    /**
     * Tracks nobr nesting in noBreakDepth, which appendChar checks before adding break hints; each
     * closing nobr is followed by <wbr/>, which allows a break there.
     */
    private void writeNoBreak(PopupBlock block) {
        String html;
        if (block.closeFlag) {
            html = "</nobr>";
            output.append(html);

            html = "<wbr/>";
            output.append(html);
            --noBreakDepth;
        } else {
            html = "<nobr>";
            output.append(html);
            ++noBreakDepth;
        }
    }
    boolean hasNoBreak() {
        return noBreakDepth > 0;
    }

    /**
     * Builds the inline style for a media container, with properties separated by spaces.
     */
    private String mediaStyle(MediaContainerBlock block) {
        StringBuilder sb = new StringBuilder();

        // Type 7 containers get no vertical-align, padding or margin.
        if (block.containerType != 7) {
            String style;
            style = "";
            if (block.verticalAlign == 1) {
                style = "top";
            } else if (block.verticalAlign == 2) {
                style = "middle";
            } else if (block.verticalAlign == 3) {
                style = "bottom";
            }
            if (!TextUtils.isEmpty(style))
                sb.append(" vertical-align: ").append(style).append(";");

            // Padding and margin list only their non-empty sides, in top, right, bottom, left
            // order.
            if (!TextUtils.isEmpty(block.paddingTop) || !TextUtils.isEmpty(block.paddingRight)
                || !TextUtils.isEmpty(block.paddingBottom) || !TextUtils.isEmpty(block.paddingLeft))
            {
                sb.append(" padding:");

                if (!TextUtils.isEmpty(block.paddingTop))
                    sb.append(" ").append(block.paddingTop);
                if (!TextUtils.isEmpty(block.paddingRight))
                    sb.append(" ").append(block.paddingRight);
                if (!TextUtils.isEmpty(block.paddingBottom))
                    sb.append(" ").append(block.paddingBottom);
                if (!TextUtils.isEmpty(block.paddingLeft))
                    sb.append(" ").append(block.paddingLeft);

                sb.append(";");
            }

            if (!TextUtils.isEmpty(block.marginTop) || !TextUtils.isEmpty(block.marginRight)
                    || !TextUtils.isEmpty(block.marginBottom) || !TextUtils.isEmpty(block.marginLeft))
            {
                sb.append(" margin:");

                if (!TextUtils.isEmpty(block.marginTop))
                    sb.append(" ").append(block.marginTop);
                if (!TextUtils.isEmpty(block.marginRight))
                    sb.append(" ").append(block.marginRight);
                if (!TextUtils.isEmpty(block.marginBottom))
                    sb.append(" ").append(block.marginBottom);
                if (!TextUtils.isEmpty(block.marginLeft))
                    sb.append(" ").append(block.marginLeft);

                sb.append(";");
            }
        }

        // A color of 0 means unset and is skipped; other colors become rgba() through rgbaColor.
        if (block.backgroundColor != 0)
            sb.append(" background-color: ").append(rgbaColor(block.backgroundColor)).append(";");

        // Gradient codes 1 to 8 choose the direction, other non-zero codes give an empty
        // direction, and stop colors of 0 are left out.
        if (block.gradientType != 0) {
            sb.append(" background: linear-gradient(");
            String direction = "";
            switch (block.gradientType) {
                case 1:
                    direction = "to top";
                    break;
                case 2:
                    direction = "to left";
                    break;
                case 3:
                    direction = "to bottom";
                    break;
                case 4:
                    direction = "to right";
                    break;
                case 5:
                    direction = "to top left";
                    break;
                case 6:
                    direction = "to top right";
                    break;
                case 7:
                    direction = "to bottom left";
                    break;
                case 8:
                    direction = "to bottom right";
                    break;
            }
            sb.append(direction);
            if (block.gradientStart != 0)
                sb.append(", ").append(rgbaColor(block.gradientStart));
            if (block.gradientEnd != 0)
                sb.append(", ").append(rgbaColor(block.gradientEnd));

            sb.append(");");
        }

        // float, flow, clear, width and height are written for every block, so sb is never empty
        // when its first character is deleted below.
        String float_type = "none";
        if (block.floatType == 2) {
            float_type = "right";
        } else if (block.floatType == 1) {
            float_type = "left";
        }
        sb.append(" float: ").append(float_type).append(";");

        String flow_type = "none";
        if (block.flowType == 7) {
            flow_type = "right";
        } else if (block.flowType == 8) {
            flow_type = "left";
        }
        sb.append(" flow: ").append(flow_type).append(";");

        String clear_type = "none";
        if (block.clearType == 1) {
            clear_type = "left";
        } else if (block.clearType == 2) {
            clear_type = "right";
        } else if (block.clearType == 3) {
            clear_type = "both";
        }

        sb.append(" clear: ").append(clear_type).append(";");

        // widthType 1 forces 100%; otherwise widthValue is used, or auto when it is empty.
        if (block.widthType == 1)
            sb.append(" width: 100%;");
        else if (!TextUtils.isEmpty(block.widthValue))
            sb.append(" width: ").append(block.widthValue).append(";");
        else
            sb.append(" width: auto;");

        if (!TextUtils.isEmpty(block.heightValue))
            sb.append(" height: ").append(block.heightValue).append(";");
        else
            sb.append(" height: auto;");

        // A backgroundImage of -1 means none. Otherwise the image URL is rebuilt under the http
        // scheme with only its authority and path, as in imageHtml.
        if (block.backgroundImage != -1) {
            String url = getImageUrl(String.valueOf(block.backgroundImage));
            Uri uri = Uri.parse(url);

            String scheme = "http";
            String authority = uri.getAuthority();
            String path = uri.getPath();
            uri = new Uri.Builder().scheme(scheme).encodedAuthority(authority).encodedPath(path).build();
            sb.append(" background-image: url(").append(uri.toString()).append(");");

            // repeatType 1 gives repeat-x, 2 repeat-y and 3 repeat; anything else gives no-repeat.
            String repeat_type = "no-repeat";
            if (block.repeatType == 1) {
                repeat_type = "repeat-x";
            } else if (block.repeatType == 2) {
                repeat_type = "repeat-y";
            } else if (block.repeatType == 3) {
                repeat_type = "repeat";
            }
            sb.append(" background-repeat: ").append(repeat_type).append(";");
        }

        if (block.widthType == 2)
            sb.append(" margin-left: -20;");
        if (block.displayType == 0)
            sb.append(" display: inline;");
        else if (block.displayType == 1)
            sb.append(" display: block;");

        // Every piece starts with a space, and dropping the first one makes the result start with
        // a property name.
        sb.delete(0, 1);
        return sb.toString();
    }

    /**
     * Simple hide blocks always follow the panel state; controllable ones do only when the brand
     * does not show hide blocks inline.
     */
    private boolean isControllableHide(HideBlock.HideKind hideType) {
        return (hideType.equals(HideBlock.HideKind.ControllableHblock) && !BrandSpecs.getInstance().isHideInline())
            || hideType.equals(HideBlock.HideKind.SimpleHblock);
    }

    /**
     * Opens a hide body span with id hide-body-<level>, labelled by controlId when one is given,
     * and named hideblock when the panel state applies to it.
     */
    private void writeHideBlockOpen(final String controlId, int hideLevel, HideBlock.HideKind hideType) {
        boolean hideByDefault = isControllableHide(hideType);
        output.append("<span");
        if (!TextUtils.isEmpty(controlId))
            output.append(" shdd-label=\'").append(controlId).append("\'");
        output.append(" id=\'hide-body-").appendInt(hideLevel).append("\'");
        if (hideByDefault)
            output.append(" name=\'hideblock\'");

        // Editable words outside wildcard searches, and new words, show the body.
        boolean isNeedDislpay = output.getCurrentWord().isEditable();
        if (TranslateArgs.SearchType.WILDCARD.equals(output.getCurrentWord().getTranslateArgs().getSearchType()))
            isNeedDislpay = false;

        if (isNeedDislpay || output.getCurrentWord().isNew) {
            applyDisplayBlock(output, controlId);
        }
        else if (hideByDefault) {
            // Otherwise panel-driven bodies follow the saved panel state: Open shows them and any
            // other state hides them.
            HideBlock.HideState hideState = SearchSettings.getPanelState();
            boolean hideAtOpen = hideState.equals(HideBlock.HideState.Open);
            if (hideAtOpen) {
                applyDisplayBlock(output, controlId);
            }
            else {
                applyDisplayNone(output, controlId);
            }
        }
        else {
            // Remaining bodies follow the brand's default hide state.
            boolean showAtOpen = BrandSpecs.getInstance().getDefaultHideState().equals(HideBlock.HideState.Open);
            if (showAtOpen) {
                applyDisplayBlock(output, controlId);
            }
            else {
                applyDisplayNone(output, controlId);
            }
        }

        output.append(">");

    }

    /**
     * Hides only abbr and gram_skeleton, while applyDisplayNone hides everything else, so those
     * two labels are shown exactly when other bodies are hidden.
     */
    private ArticleHtmlBuilder applyDisplayBlock(ArticleHtmlBuilder output, String controlId) {
        if (isBlockLabel(controlId))
            output.append(" style=\'").append("display:none;").append("\'");

        return output;
    }

    private static boolean isBlockLabel(String controlId) {
        return "abbr".equals(controlId) || "gram_skeleton".equals(controlId);
    }

    /**
     * Marks highlighted words, then finds which switch state holds each highlight so that state
     * can be shown. It replays the switch nesting that the switch writers keep during rendering
     * and records positions in the three maps that findSwitchIndex reads.
     */
    @Override
    public void begin(List<String> highlightedWords) {
        BaseBlock block = translation.getHead();
        Highlighter highlighter = new Highlighter(output, this);
        highlighter.highlightWords(highlightedWords, block);
        WordItem wordItem = output.getCurrentWord();

        // Favourites with extras also highlight the label pairs stored in their JSON.
        if (!TextUtils.isEmpty(wordItem.getExtras())) {
            FavouriteExtras extras = FavouriteExtras.parseJson(wordItem.getExtras());
            if (extras != null) {
                List<Pair<String, String>> highlightCandidates = extras.getHighlightLabels();
                if (!highlightCandidates.isEmpty()){
                    highlighter.highlightPairs(highlightCandidates, block);
                }
            }
        }
        inTest = false;

        switchIndexById.clear();
        switchIndexByName.clear();
        controlIndexById.clear();
        switchStateStack.clear();
        switchStack.clear();

        // Walks in rendering order, through previousBlock.
        for (; block != null; block = block.previousBlock) {
            switch (block.type) {
                case EBlockTypeSwitch:
                case EBlockTypeSwitchControl: {
                    SwitchBaseBlock switch_ = (SwitchBaseBlock) block;
                    // An opening switch or control starts a state count of 0, and a closing one
                    // drops it.
                    if (!switch_.bordered) {
                        switchStack.push(0);
                    } else if (switchStack.size() > 0)
                        switchStack.pop();
                    break;
                }
                case EBlockTypeSwitchState: {
                    SwitchStateBlock state = (SwitchStateBlock) block;
                    // An opening state is pushed and its switch's count goes up by one, so count -
                    // 1 is the position of the state currently open.
                    if (!state.initialState) {
                        switchStateStack.push(state);
                        if (switchStack.size() > 0)
                            switchStack.push(switchStack.pop() + 1);
                    } else if (switchStateStack.size() > 0)
                        switchStateStack.pop();
                    break;
                }
            }

            // For a highlighted block every enclosing state is unwound pair by pair, innermost
            // first, and its switch is given the position count - 1. The containsKey checks keep
            // the first highlight found per key.
            if (block.highlighted) {
                Stack<SwitchStateBlock> switchStatesBuffer = new Stack<SwitchStateBlock>();
                Stack<Integer> switchStackBuffer = new Stack<Integer>();
                while (switchStateStack.size() > 0 && switchStack.size() > 0) {
                    switchStatesBuffer.push(switchStateStack.pop());
                    switchStackBuffer.push(switchStack.pop());

                    SwitchBaseBlock switch_ = switchStatesBuffer.peek().switchBlock;
                    int switchState = switchStackBuffer.peek() - 1;
                    if (switch_.type == BlockType.EBlockTypeSwitch) {
                        SwitchBlock switchBlock = (SwitchBlock) switch_;
                        if (switchBlock.managedType == 1) {
                            int thematic = switchBlock.thematic;
                            if (!switchIndexById.containsKey(thematic))
                                switchIndexById.put(thematic, switchState);
                        } else if (switchBlock.managedType == 0) {
                            String switchName = switchBlock.name;
                            if (!switchIndexByName.containsKey(switchName))
                                switchIndexByName.put(switchName, switchState);
                        }
                    } else if (switch_.type == BlockType.EBlockTypeSwitchControl) {
                        SwitchControlBlock switchControl = (SwitchControlBlock) switch_;
                        int order = switchControl.order;
                        if (!controlIndexById.containsKey(order))
                            controlIndexById.put(order, switchState);

                        // A control records the same position under its order and under each of
                        // its values.
                        for (String controlValue : switchControl.controlValues)
                            if (!switchIndexByName.containsKey(controlValue))
                                switchIndexByName.put(controlValue, switchState);
                    }
                }
                // Popping the buffers back restores both stacks in their original order for the
                // rest of the walk.
                while (switchStatesBuffer.size() > 0)
                    switchStateStack.push(switchStatesBuffer.pop());
                while (switchStackBuffer.size() > 0)
                    switchStack.push(switchStackBuffer.pop());
            }

            // At a control, a value already recorded by name gives its state. The inner break
            // leaves only the value loop, so with several matches the last one in sorted key order
            // wins. Only highlights met earlier in the walk count.
            if (block.type == BlockType.EBlockTypeSwitchControl) {
                SwitchControlBlock switchControl = (SwitchControlBlock) block;
                Integer switchState = null;

                for (Map.Entry<String, Integer> entry : switchIndexByName.entrySet())
                    for (String controlValue : switchControl.controlValues)
                        if (controlValue.equals(entry.getKey())) {
                            switchState = entry.getValue();
                            break;
                        }
                if (switchState != null) {
                    int order = switchControl.order;
                    // The found state is written under the control's order and all its values,
                    // overwriting earlier entries.
                    controlIndexById.put(order, switchState);
                    for (String controlValue : switchControl.controlValues)
                        switchIndexByName.put(controlValue, switchState);
                }
            }
        }
        // The stacks are emptied, so rendering starts with no open switch or state.
        switchStateStack.clear();
        switchStack.clear();
    }

    /**
     * Loads saved switch states and the sound filter, then resolves each radio group (switches and
     * controls sharing a label) to one state, stored by order in groupIndexById for switchValue. A
     * group takes the state that begin recorded, then the brand's selected control, then its first
     * control.
     */
    @Override
    public void flush() {
        // Saved state per thematic, read by switchValue for managed switches with no recorded
        // index.
        switchCounts = SearchSettings.getSwitchBlockStates();
        soundFilter = BrandSpecs.getInstance().getTranslationStyle();
        switchStack.clear();
        switchStateStack.clear();
        groupIndexById.clear();
        Map<String, Pair<String, Integer>> firstStates = new TreeMap<String, Pair<String, Integer>>();
        Map<String, Pair<SwitchControlBlock, Integer>> groupStates = new TreeMap<String, Pair<SwitchControlBlock, Integer>>();
        List<SwitchBaseBlock> groupedSwitches = new ArrayList<SwitchBaseBlock>();

        // Radio groups: remember the first known state of each group
        for (BaseBlock block = translation.getHead(); block != null; block = block.previousBlock) {
            if (block.type == BlockType.EBlockTypeSwitch || block.type == BlockType.EBlockTypeSwitchControl) {
                SwitchBaseBlock switchBlock = (SwitchBaseBlock) block;
                String group = switchBlock.label;
                // Opening grouped blocks are collected in walk order; for each group, the first
                // one with a recorded index supplies its name (a switch's name or a control's
                // first value) and that index.
                if (group != null && !switchBlock.bordered) {
                    groupedSwitches.add(switchBlock);
                    if (!firstStates.containsKey(group)) {
                        Integer index = findSwitchIndex(switchBlock);
                        if (index != null) {
                            String name;
                            if (switchBlock.type == BlockType.EBlockTypeSwitch) {
                                name = ((SwitchBlock) switchBlock).name;
                            } else if (switchBlock.type == BlockType.EBlockTypeSwitchControl) {
                                SwitchControlBlock switchControl = (SwitchControlBlock) switchBlock;
                                if (!switchControl.controlValues.isEmpty())
                                    name = switchControl.controlValues.iterator().next();
                                else
                                    name = null;
                            } else {
                                name = null;
                            }
                            if (name != null)
                                firstStates.put(group, new Pair<String, Integer>(name, index));
                        }
                    }
                }
            }
        }

        // The first control of a group whose values include that name holds the group's state. A
        // group whose recorded name no control carries stays open for the steps below.
        for (SwitchBaseBlock switchBlock : groupedSwitches) {
            if (switchBlock.type == BlockType.EBlockTypeSwitchControl) {
                SwitchControlBlock switchControl = (SwitchControlBlock) switchBlock;
                String group = switchControl.label;
                if (firstStates.containsKey(group) && !groupStates.containsKey(group)) {
                    String first = firstStates.get(group).first;
                    if (switchControl.controlValues.contains(first))
                        groupStates.put(group, new Pair<SwitchControlBlock, Integer>(switchControl, firstStates.get(group).second));
                }
            }
        }

        // Groups without a known state take the brand's default control, or else the first one
        Map<String, Integer> controlCounts = new TreeMap<String, Integer>();
        // Pass 0 counts each group's controls in walk order and takes the one at the brand's
        // selected index. Pass 1 takes the first control of any group still open, because later
        // ones then see the group in groupStates. With controls C0, C1 and C2, index 1 takes C1,
        // and index 5 leaves pass 1 to take C0.
        for (int pass = 0; pass < 2; pass++) {
            for (SwitchBaseBlock switchBlock : groupedSwitches) {
                if (switchBlock.type == BlockType.EBlockTypeSwitchControl) {
                    SwitchControlBlock switchControl = (SwitchControlBlock) switchBlock;
                    String group = switchControl.label;
                    if (!groupStates.containsKey(group)) {
                        boolean take = pass > 0;
                        if (pass == 0) {
                            int defaultControl = BrandSpecs.getInstance().getSelectedIndex(group, output.getCurrentWord());
                            int count;
                            if (controlCounts.containsKey(group))
                                count = controlCounts.get(group);
                            else
                                count = 0;
                            if (count == defaultControl) {
                                take = true;
                            } else {
                                count++;
                                controlCounts.put(group, count);
                            }
                        }
                        // A group taken here starts from the brand's default state for that
                        // control's thematic.
                        if (take)
                            groupStates.put(group, new Pair<SwitchControlBlock, Integer>(switchControl, BrandSpecs.getInstance().getDefaultSwitchBlockState(switchControl.thematic)));
                    }
                }
            }
        }

        // Each grouped block gets its group's state, plus one for a switch whose name the holding
        // control lacks or for a control other than the holder, modulo its switchSize. With state
        // 0 and switchSize 2, matching blocks show state 0 and the rest state 1. A group made only
        // of switches has no entry, and groupState.second then throws NullPointerException.
        for (SwitchBaseBlock switchBlock : groupedSwitches) {
            String group = switchBlock.label;
            int order = switchBlock.order;
            Pair<SwitchControlBlock, Integer> groupState = groupStates.get(group);
            int state = groupState.second;
            if (switchBlock.type == BlockType.EBlockTypeSwitch) {
                SwitchBlock switch_ = (SwitchBlock) switchBlock;
                state = !groupState.first.controlValues.contains(switch_.name) ? state + 1 : state;
            } else if (switchBlock.type == BlockType.EBlockTypeSwitchControl && (SwitchControlBlock) switchBlock != groupState.first) {
                state++;
            }
            groupIndexById.put(order, state % switchBlock.switchSize);
        }
    }

    /**
     * Runs the base class render, then writes the chain from the given block to its end through
     * previousBlock; resetting inTest ensures that no earlier test input still suppresses word
     * links.
     */
    public void renderFrom(BaseBlock block) {
        super.render();
        inTest = false;
        for (; block != null; block = block.previousBlock) {
            writeBlock(block);
        }
    }

    @Override
    public void render() {
        renderFrom(translation.getHead());
    }

    public Uri buildUri(String scheme, String uniqueId) {
        return new Uri.Builder()
                .scheme(scheme)
                .authority(uniqueId)
                .build();
    }

    /**
     * Walks a run of textual text blocks from block through previousBlock, setting highlighted on
     * each when on is true. It returns the first block after the run, or null at the chain's end;
     * with on false it only skips the run.
     */
    public BaseBlock markHighlight(BaseBlock block, boolean on) {
        BaseBlock decompressedBlock = block;
        while (decompressedBlock != null && decompressedBlock.type == BlockType.BlockTypeText && decompressedBlock.isTextual) {
            if (on)
                decompressedBlock.highlighted = true;
            decompressedBlock = decompressedBlock.previousBlock;
        }
        return decompressedBlock;
    }

    /**
     * Passes the value through DictionaryUtils.swapBytes, reads the result as an Android ARGB int,
     * and formats it as CSS rgba with alpha from 0 to 1 to two decimals. A swapped value of
     * 0x80FF0000 gives rgba(255, 0, 0, 0.50), and Locale.ENGLISH keeps the decimal point a dot.
     */
    private static String rgbaColor(int value) {
        int r;
        int g;
        int b;
        double a;
        int rgb = DictionaryUtils.swapBytes(value);
        r = Color.red(rgb);
        g = Color.green(rgb);
        b = Color.blue(rgb);
        a = ((double) Color.alpha(rgb)) / 255.0;
        return String.format(Locale.ENGLISH, "rgba(%d, %d, %d, %.2f)", r, g, b, a);
    }

    /**
     * Returns the URL of an ext-key image from its content source's server, or the brand's stub
     * image when the dictionary has no source for the key.
     */
    public String getExtImageOrDefault(TMetadataExtKey extKey) {
        ContentSource server = output.getDictionary().findContentSource(extKey);
        if (server == null)
            return BrandSpecs.getInstance().getImageStub();

        return HttpServer.getServer(server).getUriForKey(extKey).toString();
    }

    public String getExtImageUrl(TMetadataExtKey extKey) {
        String uriStr;
        ContentSource server = output.getDictionary().findContentSource(extKey);

        if (server != null)
            uriStr = HttpServer.getServer(server).getUriForKey(extKey).toString().replaceFirst("http", "extimage");
        else
            uriStr = "extimage://localhost/" + extKey.serialize();

        return uriStr;
    }

    /**
     * Escaped text of a block: each character goes through appendChar, whose break hints also
     * depend on the current nobr depth.
     */
    protected String getText(OffsetBlock block) {
        final String text = block.text;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); ++i) {
            char charAt = text.charAt(i);
            appendChar(sb, charAt);
        }

        return sb.toString();
    }

    /**
     * Brand entities win over the built-in rules. Line breaks become <br/>. Some punctuation and
     * zero-width spaces get a break hint, except inside nobr. Wide spaces become runs of &nbsp;.
     */
    private void appendChar(StringBuffer sb, char charAt) {
        // The brand map is checked first, so it can override even the line break and angle bracket
        // cases below.
        if (charEntities.containsKey(charAt)) {
            sb.append(charEntities.get(charAt));
        } else {

            switch (charAt) {
                // Each carriage return and each line feed becomes its own <br/>, so a CRLF pair
                // gives two.
                case '\n':
                case '\r':
                    sb.append("<br/>");
                    return;
                // A slash is kept, with a break hint after it outside nobr.
                case '/':
                    sb.append("/");
                    if (!hasNoBreak()) {
                        sb.append("<wbr/>");
                    }
                    return;
                case '<':
                    sb.append("&lt;");
                    return;
                case '>':
                    sb.append("&gt;");
                    return;
                case '\u060c':
                case '\u061b':
                case '\u061e':
                case '\u061f':
                case '\ue001':
                    sb.append(charAt);
                    if (!hasNoBreak()) {
                        sb.append("<wbr/>");
                    }
                    return;
                // En quad and en space become three non-breaking spaces; em quad and em space
                // become four.
                case '\u2000':
                case '\u2002':
                    sb.append("&nbsp;&nbsp;&nbsp;");
                    return;
                case '\u2001':
                case '\u2003':
                    sb.append("&nbsp;&nbsp;&nbsp;&nbsp;");
                    return;
                case '\u2004':
                    // Replaced only on devices that need the workaround; elsewhere it is written as it is.
                    if (DeviceUtils.needsKeyWorkaround()) {
                        sb.append("&nbsp;");
                        return;
                    }
                    break;
                // A four-per-em space becomes one non-breaking space.
                case '\u2005':
                    sb.append("&nbsp;");
                    return;
                // A thin space becomes the narrow no-break space U+202F.
                case '\u2009':
                    sb.append("\u202f");
                    return;
                // A zero-width space is kept and followed by a break hint, which, unlike the cases
                // above, is added inside nobr as well.
                case '\u200b':
                    sb.append("\u200b").append("<wbr/>");
                    return;
                default:
                    break;
            }
            sb.append(charAt);
        }
    }

    /**
     * Image server URI for the dictionary's image loader, built from urlArgs and the two sizes
     * through getUriForRange.
     */
    public String formatText(String urlArgs, int left, int top) {
        return HttpServer.getServer(output.getDictionary().getImageLoader()).getUriForRange(new SpannableStringBuilder(urlArgs), left, top).toString();
    }
    /**
     * The same URI with both sizes 0 and the first http replaced by image, so image links use the
     * image scheme.
     */
    public String getImageUrl(String urlArgs) {
        String url = formatText(urlArgs, 0, 0);
        url = url.replaceFirst("http", "image");
        return url;
    }

    /**
     * Joins the text of the run that starts at block, following previousBlock while blocks are
     * textual text blocks and, for links, allow links. Returns null when a link run is asked for a
     * block that disallows links, and an empty string when block itself is not part of a run.
     */
    public String getTextRun(OffsetBlock block, boolean isLink) {
        BaseBlock b = block;
        String text;
        if (isLink && !block.allowLink) {
            text = null;
        } else {
            StringBuilder textSB = new StringBuilder();
            while (b != null && b.type == BlockType.BlockTypeText && b.isTextual && (!isLink || b.allowLink))
            {
                textSB.append(b.getText());
                b = b.previousBlock;
            }
            text = textSB.toString();
        }
        return text;
    }

    /**
     * Locked words get nothing. Others are flagged approximate, and when the output is disabled, a
     * rounded banner with the two buy-info strings and resource colors is written.
     */
    private void writeDemoHeader() {
        WordItem wordItem = output.getCurrentWord();

        if (wordItem.isLocked())
            return;

        output.getContext().getResources();
        wordItem.setApproximate(true);

        if (!output.isDisabled())
            return;

        output.append("<div style='background:#").appendColor(R.color.header_demo_bg_color)
                .append("; text-align:center; padding-top:6px;padding-bottom:6px;padding-left:10px;padding-right:10px; border:1px solid #").appendColor(R.color.header_demo_border_color)
                .append("; border-radius:10px;'>").append(output.getContext().getString(R.string.demo_entry_buy_info_part1)).append("<br/>")
                .append(output.getContext().getString(R.string.demo_entry_buy_info_part2)).append("</div>");
    }

}
